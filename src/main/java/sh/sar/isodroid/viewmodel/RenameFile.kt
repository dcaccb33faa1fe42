/*
 * Renames a file within its own directory through a root shell, escaping both old and new paths.
 * If anything already exists at the new path, the rename stops with an error. Otherwise mv runs,
 * and success posts a message and reloads the listing.
 */
package sh.sar.isodroid.viewmodel

import kotlinx.coroutines.flow.update
import sh.sar.isodroid.data.IsoFile
import sh.sar.isodroid.root.RootManager

internal suspend fun MainViewModel.renameFileTo(file: IsoFile, newName: String) {
    val oldPath = file.path
    // For example, /x/a.iso gives dir /x, and with newName b.iso the new path is /x/b.iso.
    val dir = oldPath.substringBeforeLast("/")
    val newPath = "$dir/$newName"
    val escapedOldPath = RootManager.shellEscape(oldPath)
    val escapedNewPath = RootManager.shellEscape(newPath)
    // mv silently replaces an existing file and moves into an existing directory, so anything at
    // the new path cancels the rename.
    val fileExistsResult = RootManager.executeCommand("test -e $escapedNewPath && echo exists")
    if (fileExistsResult.output.trim() == "exists") {
        _uiState.update {
            it.copy(errorMessage = "File already exists: $newName")
        }
        return
    }
    val result = RootManager.executeCommand("mv $escapedOldPath $escapedNewPath")

    if (!result.success) {
        _uiState.update {
            it.copy(errorMessage = "Failed to rename file")
        }
    } else {
        _uiState.update {
            it.copy(successMessage = "Renamed to $newName")
        }
        loadFiles()
    }
}
