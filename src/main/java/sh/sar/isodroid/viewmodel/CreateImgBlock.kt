/*
 * Builds a zero-filled image of the requested size in the directory currently shown, running dd as
 * root. One dd call sets the file's length, then repeated 64 MiB writes fill it, with a progress
 * event after each write. The file name and initial progress state are set on the view model
 * before any event is emitted, and the run ends by emitting a completion event.
 */
package sh.sar.isodroid.viewmodel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import sh.sar.isodroid.isodrive.CreateImgEventBus
import sh.sar.isodroid.root.RootManager
import sh.sar.isodroid.ui.components.CreateImgOptions
import sh.sar.isodroid.ui.components.CreateImgProgress
import sh.sar.isodroid.ui.components.SizeUnit

/**
 * Creates a zero-filled image file in the current directory using root dd commands,
 * reporting progress and completion through [CreateImgEventBus].
 */
internal class CreateImgBlock(
    private val options: CreateImgOptions,
    private val viewModel: MainViewModel
) {
    suspend operator fun invoke() {
        val fileName = options.fileName + ".img"
        // Stored before any progress event so CreateImgEventCollector can label progress and
        // notifications with it.
        viewModel.currentCreateImgFileName = fileName

        val filePath = "${viewModel._uiState.value.currentPath}/$fileName"
        val totalBytes = options.totalBytes

        // Initialize progress state
        viewModel._uiState.update { it.copy(
            createImgProgress = CreateImgProgress(
                isCreating = true,
                fileName = fileName,
                progress = 0f,
                bytesWritten = 0,
                totalBytes = totalBytes
            )
        )}

        // Reset cancellation flag
        CreateImgEventBus.resetCancel()

        // Sizes are counted in 1 MiB blocks
        val blockSize = SizeUnit.MB.bytes
        // Integer division drops any remainder below 1 MiB. For exactly 150 MiB this gives 150
        // blocks, written below as chunks of 64, 64 and 22.
        val totalBlocks = totalBytes / blockSize
        var blocksWritten = 0L
        val escapedPath = RootManager.shellEscape(filePath)

        val success = withContext(Dispatchers.IO) {
            try {
                // Create sparse file first
                val result = RootManager.executeCommand("dd if=/dev/zero of=$escapedPath bs=1M count=0 seek=$totalBlocks 2>/dev/null")
                // With count=0 and seek, dd only sets the file length and writes no data. If this
                // step fails, nothing is filled and the run returns false.
                if (!result.success) return@withContext false

                // Write in chunks for progress tracking
                while (blocksWritten < totalBlocks) {
                    // Cancellation is checked only between chunks, so a request waits for the
                    // current dd call to finish; the partial file is then removed.
                    if (CreateImgEventBus.isCancelRequested) {
                        RootManager.executeCommand("rm -f $escapedPath")
                        return@withContext false
                    }
                    val chunkSize = minOf(64L, totalBlocks - blocksWritten)
                    // conv=notrunc stops each chunk write from cutting the already sized file back
                    // to the end of that chunk.
                    val chunkResult = RootManager.executeCommand(
                        "dd if=/dev/zero of=$escapedPath bs=1M count=$chunkSize seek=$blocksWritten conv=notrunc 2>/dev/null"
                    )
                    if (!chunkResult.success) {
                        RootManager.executeCommand("rm -f $escapedPath")
                        return@withContext false
                    }
                    blocksWritten += chunkSize
                    // Progress counts whole blocks only, so it reaches totalBytes only when the
                    // size is a whole number of MiB.
                    CreateImgEventBus.emitProgress(blocksWritten * blockSize, totalBytes)
                }
                true
            } catch (e: Exception) {
                // Clean up on any error
                RootManager.executeCommand("rm -f $escapedPath")
                // Any exception also deletes the file and yields false.
                false
            }
        }

        // A cancelled run is always reported as failed
        val wasCancelled = CreateImgEventBus.isCancelRequested
        // The flag is read again after the work is done. A request made after the last chunk
        // therefore still turns a finished run into a failed completion with no path, and no
        // Cancelled event is emitted here.
        if (wasCancelled) {
            CreateImgEventBus.emitComplete(false, null)
        } else {
            CreateImgEventBus.emitComplete(success, if (success) filePath else null)
        }
    }
}
