/*
 * Draws a clickable ".." row with a folder icon that moves currentPath up one level. currentPath
 * is the same state that OpenDirectoryClick sets when going down, so the two handlers together
 * drive navigation.
 */
package sh.sar.isodroid.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ParentDirectoryEntry(
	private val currentPath: MutableState<String>
) {
	@Composable
	operator fun invoke() {
		Row(
			modifier = Modifier
				.fillMaxWidth()
				.clickable {
					// Go up one level; an empty parent means the root
					val parent = currentPath.value
						.substringBeforeLast("/")
					// For "/storage/iso" the parent is "/storage". For "/storage" the part before
					// the last slash is empty, so "/" is used. At "/" itself the result is empty
					// again, so the path stays "/".
					currentPath.value = if (parent.isEmpty()) "/" else parent
				}
				.padding(
					horizontal = 4.dp,
					vertical = 12.dp
				),
			horizontalArrangement = Arrangement.Start,
			verticalAlignment = Alignment.CenterVertically
		) {
			// With a null contentDescription, accessibility services skip the icon and the ".."
			// text carries the meaning.
			Icon(
				imageVector = Icons.Default.Folder,
				contentDescription = null,
				modifier = Modifier.size(24.dp),
				tint = MaterialTheme.colorScheme.primary
			)
			Spacer(modifier = Modifier.width(12.dp))
			Text(
				text = "..",
				style = MaterialTheme.typography.bodyLarge
			)
		}
	}
}
