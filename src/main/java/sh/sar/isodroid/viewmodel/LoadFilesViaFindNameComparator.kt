package sh.sar.isodroid.viewmodel

import sh.sar.isodroid.data.IsoFile

/**
 * Comparator for sorting IsoFiles by name (for the find method).
 */
internal class LoadFilesViaFindNameComparator : Comparator<IsoFile> {
    override fun compare(a: IsoFile, b: IsoFile): Int {
        // Names differing only in case compare as equal (0).
        return compareValues(a.name.lowercase(), b.name.lowercase())
    }
}
