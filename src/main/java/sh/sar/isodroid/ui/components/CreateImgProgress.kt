/*
 * Holds a snapshot of image-creation progress; the default values describe the idle state with
 * nothing written.
 */
package sh.sar.isodroid.ui.components

data class CreateImgProgress(
    val isCreating: Boolean = false,
    val fileName: String = "",
    val progress: Float = 0f,
    val bytesWritten: Long = 0,
    val totalBytes: Long = 0,
) {
    val progressText: String
        get() {
            val mb = SizeUnit.MB.bytes
            // Integer division truncates, so 1572864 bytes written shows as 1 MB.
            return "${bytesWritten / mb} MB / ${totalBytes / mb} MB"
        }
}
