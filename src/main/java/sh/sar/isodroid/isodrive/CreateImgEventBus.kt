package sh.sar.isodroid.isodrive

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Singleton event bus for createimg progress and lifecycle events.
 */
object CreateImgEventBus {

    /**
     * No replay or buffer: emit suspends until every subscriber takes the event, and events sent
     * with no subscribers are lost.
     */
    private val _events = MutableSharedFlow<CreateImgEvent>()
    val events: SharedFlow<CreateImgEvent> = _events.asSharedFlow()

    // Set to true when cancellation is requested; cleared on completion or reset.
    var isCancelRequested = false
        private set

    suspend fun emitProgress(bytesWritten: Long, totalBytes: Long) {
        _events.emit(CreateImgEvent.Progress(bytesWritten, totalBytes))
    }

    suspend fun emitComplete(success: Boolean, filePath: String?) {
        // Cleared before emitting, so collectors reacting to Complete see no pending cancel.
        isCancelRequested = false
        _events.emit(CreateImgEvent.Complete(success, filePath))
    }

    suspend fun cancel() {
        // Set before emitting so the flag holds even while emit waits on slow collectors.
        isCancelRequested = true
        _events.emit(CreateImgEvent.Cancelled)
    }

    fun resetCancel() { isCancelRequested = false }
}
