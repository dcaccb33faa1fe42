/*
 * Orders BrowserItem values alphabetically by name, case-insensitively, by comparing the
 * lowercased names.
 */
package sh.sar.isodroid.ui.screens

import java.util.Comparator
import kotlin.comparisons.compareValues

private class BrowserItemNameComparator2<T> : Comparator<BrowserItem> {
    override fun compare(
        a: BrowserItem,
        b: BrowserItem,
    ): Int = compareValues(a.name.lowercase(), b.name.lowercase())
}
