/*
 * Handles a tap on a browser entry and acts only on directories, giving long-press haptic
 * feedback. It refuses the directory equal to initialPath or one not marked deletable with a short
 * toast; otherwise it puts the path in showDeleteDialog.
 */
package sh.sar.isodroid.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

internal class DeleteItemClick(
	private val item: BrowserItem,
	private val hapticFeedback: HapticFeedback,
	private val initialPath: String,
	private val context: Context,
	private val showDeleteDialog: MutableState<String?>
) : () -> Unit {
	override fun invoke() {
		if (item.isDirectory) {
			hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
			if (item.fullPath == initialPath) {
				Toast.makeText(
					context,
					"Can't delete your current ISO directory. Change it first, then try again.",
					Toast.LENGTH_SHORT
				).show()
			} else if (item.isDeletable) {
				// A non-null value here asks for the delete dialog; the dialog's delete button
				// sets it back to null.
				showDeleteDialog.value = item.fullPath
			} else {
				Toast.makeText(context, "Can't delete this directory — it wasn't created by ISO Droid", Toast.LENGTH_SHORT).show()
			}
		}
	}
}
