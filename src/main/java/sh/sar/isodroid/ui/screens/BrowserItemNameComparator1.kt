/*
 * Orders BrowserItem values by name, ignoring case, by comparing their lowercased names.
 */
package sh.sar.isodroid.ui.screens

import java.util.Comparator
import kotlin.comparisons.compareValues

private class BrowserItemNameComparator1<T> : Comparator<BrowserItem> {
    override fun compare(
        a: BrowserItem,
        b: BrowserItem,
    ): Int = compareValues(a.name.lowercase(), b.name.lowercase())
}
