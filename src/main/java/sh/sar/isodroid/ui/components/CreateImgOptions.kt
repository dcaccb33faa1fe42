/*
 * Describes a requested image file by its name and a size in a chosen unit.
 */
package sh.sar.isodroid.ui.components

data class CreateImgOptions(
    val fileName: String,
    val sizeValue: Long,
    val sizeUnit: SizeUnit,
) {
    /**
     * For example, 2 with GB gives 2 × 1073741824 = 2147483648 bytes.
     */
    val totalBytes: Long get() = sizeValue * sizeUnit.bytes
}
