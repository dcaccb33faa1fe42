/*
 * Callers emit mount changes here, and only collectors already subscribed to events receive them.
 */
package sh.sar.isodroid.isodrive

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Simple singleton event bus to signal mount/unmount state changes.
 */
object MountEventBus {

    private val _events = MutableSharedFlow<MountEvent>(
        replay = 0,
        extraBufferCapacity = 1
    )
    val events: SharedFlow<MountEvent> = _events.asSharedFlow()

    /**
     * tryEmit never suspends; if the single buffer slot is full, the event is lost.
     */
    fun emitUnmounted() { _events.tryEmit(MountEvent.Unmounted) }
    fun emitMounted()   { _events.tryEmit(MountEvent.Mounted) }
}
