/*
 * Turns mount choices into command flags: the defaults yield just -configfs, and read-write CD-ROM
 * prepends -rw and -cdrom.
 */
package sh.sar.isodroid.data

data class MountOptions(
    val readOnly: Boolean = true,
    val cdrom: Boolean = false,
    val useConfigfs: Boolean = true
) {
    fun toCommandArgs(): List<String> = buildList {
        if (!readOnly) add("-rw")
        if (cdrom) add("-cdrom")
        if (useConfigfs) add("-configfs") else add("-usbgadget")
    }
}
