/*
 * Turns image-creation events into view-model state and notification updates. Progress events
 * refresh the progress bar and the progress notification. A completion clears progress, sets a
 * message and refreshes the file list on success. A cancellation clears progress and hides the
 * notification. File names for progress come from the name CreateImgBlock stored on the view
 * model.
 */
package sh.sar.isodroid.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import sh.sar.isodroid.isodrive.CreateImgEvent
import sh.sar.isodroid.ui.components.CreateImgProgress

/**
 * Collects create-image events and updates UI state accordingly.
 */
internal class CreateImgEventCollector(
    private val viewModel: MainViewModel
) : FlowCollector<CreateImgEvent> {
    override suspend fun emit(event: CreateImgEvent) {
        when (event) {
            is CreateImgEvent.Progress -> {
                // A fraction from 0 to 1. For 64 MiB written of 150 MiB it is about 0.43, shown as
                // 42 in the notification after conversion to an int.
                val progress = event.bytesWritten.toFloat() / event.totalBytes
                viewModel._uiState.update {
                    it.copy(createImgProgress = CreateImgProgress(
                        isCreating = true,
                        fileName = viewModel.currentCreateImgFileName,
                        progress = progress,
                        bytesWritten = event.bytesWritten,
                        totalBytes = event.totalBytes
                    ))
                }
                // Update notification
                viewModel.notificationHelper.showCreateProgressNotification(
                    fileName = viewModel.currentCreateImgFileName,
                    progress = (progress * 100).toInt(),
                    current = event.bytesWritten,
                    total = event.totalBytes
                )
            }
            is CreateImgEvent.Complete -> {
                // An empty CreateImgProgress resets the progress display. On failure the previous
                // success message is kept; on success any error message is cleared.
                viewModel._uiState.update {
                    it.copy(
                        createImgProgress = CreateImgProgress(),
                        successMessage = if (event.success) "Image created successfully" else it.successMessage,
                        errorMessage = if (event.success) null else "Failed to create image"
                    )
                }
                // Show completion notification
                viewModel.notificationHelper.showCreateCompleteNotification(
                    fileName = event.filePath?.substringAfterLast("/") ?: "image.img",
                    success = event.success
                )
                // Failed runs carry no path, so their notification uses the name "image.img". Only
                // a success reloads the listing, so the new file appears.
                if (event.success) {
                    viewModel.loadFiles()
                }
            }
            is CreateImgEvent.Cancelled -> {
                // Unlike a completion, a cancellation leaves errorMessage unchanged and removes
                // the progress notification instead of posting a result.
                viewModel._uiState.update {
                    it.copy(
                        createImgProgress = CreateImgProgress(),
                        successMessage = "Image creation cancelled"
                    )
                }
                viewModel.notificationHelper.hideProgressNotification()
            }
        }
    }
}
