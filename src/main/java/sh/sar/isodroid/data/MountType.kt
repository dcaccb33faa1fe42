/*
 * Kind of mounted image; UNKNOWN is MountStatus's default when unspecified.
 */
package sh.sar.isodroid.data

enum class MountType {
    MASS_STORAGE,
    CDROM,
    UNKNOWN
}
