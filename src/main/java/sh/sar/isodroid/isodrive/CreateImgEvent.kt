package sh.sar.isodroid.isodrive

/**
 * Events describing the progress and outcome of image creation.
 */
sealed class CreateImgEvent {
    data class Progress(val bytesWritten: Long, val totalBytes: Long) : CreateImgEvent()
    data class Complete(val success: Boolean, val filePath: String?) : CreateImgEvent()
    /**
     * Emitted when cancellation is requested, separately from any later Complete.
     */
    object Cancelled : CreateImgEvent()
}
