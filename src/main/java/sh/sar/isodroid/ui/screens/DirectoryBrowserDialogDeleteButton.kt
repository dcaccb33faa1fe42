/*
 * Renders the delete dialog's confirm button, with its label in the theme's error color. A press
 * calls deleteFolder with the shared path, loading and item states and the path fixed at
 * construction. Then it sets showDeleteDialog to null so the dialog is dismissed.
 */
package sh.sar.isodroid.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import sh.sar.isodroid.R

internal class DirectoryBrowserDialogDeleteButton(
	private val scope: CoroutineScope,
	private val pathToDelete: String,
	private val currentPath: MutableState<String>,
	private val isLoading: MutableState<Boolean>,
	private val items: MutableState<List<BrowserItem>>,
	private val showDeleteDialog: MutableState<String?>
) {
	@Composable
	operator fun invoke() {
		// showDeleteDialog is cleared in the same click, right after deleteFolder returns.
		TextButton(
			onClick = {
				deleteFolder(
					scope = scope,
					currentPath = currentPath,
					isLoading = isLoading,
					items = items,
					folderPath = pathToDelete
				)
				showDeleteDialog.value = null
			}
		) {
			Text(
				text = stringResource(R.string.delete),
				color = MaterialTheme.colorScheme.error
			)
		}
	}
}
