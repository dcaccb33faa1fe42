package sh.sar.isodroid.viewmodel

import sh.sar.isodroid.data.IsoFile

/**
 * Comparator for sorting IsoFiles by name (for the direct method).
 */
internal class LoadFilesDirectNameComparator : Comparator<IsoFile> {
    override fun compare(a: IsoFile, b: IsoFile): Int {
        // Case-insensitive, so "b.iso" sorts before "C.iso".
        return compareValues(a.name.lowercase(), b.name.lowercase())
    }
}
