/*
 * Lists the size units for an image, each paired with its byte multiplier.
 */
package sh.sar.isodroid.ui.components

enum class SizeUnit(val label: String, val bytes: Long) {
    MB("MB", 1024 * 1024L),
    GB("GB", 1024 * 1024 * 1024L),
}
