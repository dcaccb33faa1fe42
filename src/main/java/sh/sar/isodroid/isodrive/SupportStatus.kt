/*
 * Support check result: configfs, sysfs, unsupported, or binary missing.
 */
package sh.sar.isodroid.isodrive

enum class SupportStatus {
    CONFIGFS_SUPPORTED,
    SYSFS_SUPPORTED,
    NOT_SUPPORTED,
    NO_BINARY
}
