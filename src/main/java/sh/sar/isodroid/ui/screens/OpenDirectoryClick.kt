/*
 * Opens a tapped directory by making its full path the current path; files are ignored.
 */
package sh.sar.isodroid.ui.screens

import androidx.compose.runtime.MutableState

internal class OpenDirectoryClick(
	private val item: BrowserItem,
	private val currentPath: MutableState<String>
) : () -> Unit {
	override fun invoke() {
		if (item.isDirectory) {
			currentPath.value = item.fullPath
		}
	}
}
