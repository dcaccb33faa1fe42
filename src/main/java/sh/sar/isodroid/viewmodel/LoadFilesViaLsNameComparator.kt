package sh.sar.isodroid.viewmodel

import sh.sar.isodroid.data.IsoFile

/**
 * Comparator for sorting IsoFiles by name (for the ls method).
 */
internal class LoadFilesViaLsNameComparator : Comparator<IsoFile> {
    override fun compare(a: IsoFile, b: IsoFile): Int {
        // Lowercasing both names puts "a.iso" before "B.iso".
        return compareValues(a.name.lowercase(), b.name.lowercase())
    }
}
