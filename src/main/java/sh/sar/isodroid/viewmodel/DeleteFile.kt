/*
 * Deletes an image file through a root shell with rm -f on the escaped path, then posts an error
 * or success message and, on success, reloads the current listing.
 */
package sh.sar.isodroid.viewmodel

import kotlinx.coroutines.flow.update
import sh.sar.isodroid.data.IsoFile
import sh.sar.isodroid.root.RootManager

internal suspend fun MainViewModel.deleteFileAndReload(file: IsoFile) {
    val escapedPath = RootManager.shellEscape(file.path)
    val result = RootManager.executeCommand("rm -f $escapedPath")

    if (!result.success) {
        _uiState.update {
            it.copy(errorMessage = "Failed to delete file")
        }
    } else {
        _uiState.update {
            it.copy(successMessage = "Deleted ${file.name}")
        }
        loadFiles()
    }
}
