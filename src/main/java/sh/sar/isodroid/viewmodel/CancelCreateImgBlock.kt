package sh.sar.isodroid.viewmodel

import sh.sar.isodroid.isodrive.CreateImgEventBus

/**
 * Requests cancellation of an in-flight image creation.
 */
internal class CancelCreateImgBlock {
    /**
     * This only sets the bus flag. The creation loop checks it before each chunk.
     */
    suspend operator fun invoke() {
        CreateImgEventBus.cancel()
    }
}
