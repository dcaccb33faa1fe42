/*
 * Binds one IsoFile from the list to a FileItemCard and turns taps into writes on MutableState
 * holders that the caller owns: a tap picks the file for mounting, and a long press marks it for
 * the context menu.
 */
package sh.sar.isodroid.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import sh.sar.isodroid.data.IsoFile
import sh.sar.isodroid.ui.components.FileItemCard

/**
 * Content of each file row in the lazy list. */
class FileItemContent(
    private val items: List<IsoFile>,
    private val hapticFeedback: HapticFeedback,
    private val selectedFile: MutableState<IsoFile?>,
    private val showMountDialog: MutableState<Boolean>,
    private val contextMenuFile: MutableState<IsoFile?>,
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val file = items[index]
        // Suffixes are checked after lowercasing, so "DISK.ISO" counts as ISO. The tap sets
        // selectedFile before it raises showMountDialog, so the file is already in place when the
        // flag turns true.
        FileItemCard(
            name = file.name,
            subtitle = file.formattedSize,
            isIso = file.name.lowercase().endsWith(".iso"),
            isImg = file.name.lowercase().endsWith(".img"),
            onLongClick = {
                hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                contextMenuFile.value = file
            },
            onClick = {
                selectedFile.value = file
                showMountDialog.value = true
            }
        )
    }
}
