/*
 * Two payload-free signals, mounted or unmounted, carried by MountEventBus.
 */
package sh.sar.isodroid.isodrive

sealed class MountEvent {
    data object Mounted   : MountEvent()
    data object Unmounted : MountEvent()
}
