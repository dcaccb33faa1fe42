package sh.sar.isodroid.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import sh.sar.isodroid.data.IsoFile

/**
 * Long-press menu for a file: rename or delete it. A mounted file can be neither renamed nor
 * deleted, so only a notice is shown for it.
 */
@Composable
fun FileContextMenu(
    file: IsoFile,
    isMounted: Boolean,
    onDismiss: () -> Unit,
    onRename: (String) -> Unit,
    onDelete: () -> Unit
) {
    // "menu", "rename" or "delete"
    var mode by remember { mutableStateOf("menu") }
    var newName by remember { mutableStateOf(file.name) }
    val canRename = newName.isNotBlank() && !newName.contains("/") && newName != file.name

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = file.name,
                style = MaterialTheme.typography.headlineSmall
            )
        },
        text = {
            when {
                isMounted -> Text("This image is mounted. Eject it before renaming or deleting.")
                mode == "rename" -> OutlinedTextField(
                    value = newName,
                    onValueChange = { newName = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("New name") },
                    singleLine = true
                )
                mode == "delete" -> Text("Delete ${file.name}? This cannot be undone.")
                else -> Column {
                    TextButton(onClick = { mode = "rename" }) {
                        Text("Rename")
                    }
                    TextButton(onClick = { mode = "delete" }) {
                        Text("Delete", color = MaterialTheme.colorScheme.error)
                    }
                }
            }
        },
        confirmButton = {
            when {
                isMounted -> TextButton(onClick = onDismiss) {
                    Text("Close")
                }
                mode == "rename" -> TextButton(
                    onClick = {
                        onRename(newName)
                        onDismiss()
                    },
                    enabled = canRename
                ) {
                    Text("Rename")
                }
                mode == "delete" -> TextButton(
                    onClick = {
                        onDelete()
                        onDismiss()
                    }
                ) {
                    Text("Delete", color = MaterialTheme.colorScheme.error)
                }
                else -> TextButton(onClick = onDismiss) {
                    Text("Cancel")
                }
            }
        },
        dismissButton = {
            // The menu and the mounted notice have a single button in the confirm slot.
            if (!isMounted && mode != "menu") {
                TextButton(onClick = onDismiss) {
                    Text("Cancel")
                }
            }
        }
    )
}
