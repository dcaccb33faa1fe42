/*
 * Snapshot of mount state; UNMOUNTED means not mounted, no path, UNKNOWN type, read-only.
 */
package sh.sar.isodroid.data

data class MountStatus(
    val mounted: Boolean,
    val path: String? = null,
    val type: MountType = MountType.UNKNOWN,
    val readOnly: Boolean = true
) {
    companion object {
        val UNMOUNTED = MountStatus(mounted = false)
    }
}
