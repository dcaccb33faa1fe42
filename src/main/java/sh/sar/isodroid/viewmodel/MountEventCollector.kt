/*
 * Reacts to mount events by having the view model re-check mount status; an unmount also sets a
 * success message for the user.
 */
package sh.sar.isodroid.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import sh.sar.isodroid.isodrive.MountEvent

/**
 * Collects mount events and updates UI state accordingly.
 */
internal class MountEventCollector(
    private val viewModel: MainViewModel
) : FlowCollector<MountEvent> {
    override suspend fun emit(event: MountEvent) {
        when (event) {
            is MountEvent.Mounted -> {
                viewModel.checkMountStatus()
            }
            is MountEvent.Unmounted -> {
                viewModel.checkMountStatus()
                // Mounting sets no message here; only unmounting does.
                viewModel._uiState.update { it.copy(successMessage = "Unmounted successfully") }
            }
        }
    }
}
