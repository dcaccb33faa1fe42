/*
 * Shows a dialog that gathers a name and a size for a new blank image file, or shows that file's
 * creation progress. Which view appears depends only on the caller's progress.isCreating flag. The
 * form keeps three remembered values (name, size text, unit) and recomputes the validation flags
 * from them on every recomposition. OK passes the raw inputs to onConfirm, and the caller is then
 * expected to start the work and feed back progress. While creating, the caller's onCancel
 * replaces OK, and dismissal from outside the dialog is ignored.
 */
package sh.sar.isodroid.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

@Composable
fun CreateImgDialog(
    progress: CreateImgProgress,
    existingIsoNames: List<String> = emptyList(),
    onDismiss: () -> Unit,
    onConfirm: (CreateImgOptions) -> Unit,
    onCancel: () -> Unit
) {
    // Holds the bare name without the extension. The ".img" suffix is only shown in the field and
    // added in filename below.
    var name by remember { mutableStateOf("") }
    var sizeStr by remember { mutableStateOf("") }
    var sizeUnit by remember { mutableStateOf(SizeUnit.GB) }

    // Builds the name used for the duplicate check, so typing "disk" is compared against
    // "disk.img" in existingIsoNames. A blank name gives an empty string, which never counts as a
    // duplicate.
    val filename = if (name.isNotBlank()) "$name.img" else ""
    val nameExists = filename.isNotEmpty() && existingIsoNames.contains(filename)
    // Returns true for an empty name, so no error shows before typing. Spaces are allowed, so "
    // " passes this check but fails isNotBlank in isValid, leaving OK disabled without an error
    // message.
    val validNameChars = name.all { it.isLetterOrDigit() || it in "-_. ()[]+," }
    val sizeValue = sizeStr.toLongOrNull()
    // Gates the OK button. The name must be non-blank, use only allowed characters and not clash
    // with an existing file, and the size must parse to a number above zero.
    val isValid = name.isNotBlank() && validNameChars && sizeValue != null && sizeValue > 0 && !nameExists

    // Prevent dismiss during creation.
    val handleDismiss = remember(progress, onDismiss) {
        {
            // Reading progress here is current because the lambda is re-remembered whenever
            // progress or onDismiss changes. A back press or outside tap during creation does
            // nothing.
            if (!progress.isCreating) onDismiss()
        }
    }

    AlertDialog(
        onDismissRequest = handleDismiss,
        title = {
            Text(
                text = if (progress.isCreating) "Creating Image" else "Create IMG File",
                style = MaterialTheme.typography.headlineSmall
            )
        },
        text = {
            Column {
                // Switches the whole body on the caller's flag. The form values stay remembered
                // while hidden, so they reappear if creation stops and the dialog is still shown.
                if (progress.isCreating) {
                    // Progress state
                    Text(
                        text = progress.fileName,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )

                    Spacer(modifier = Modifier.height(16.dp))

                    // Passes progress as a lambda, so the indicator reads the value when it draws.
                    LinearProgressIndicator(
                        progress = { progress.progress },
                        modifier = Modifier.fillMaxWidth()
                    )

                    Spacer(modifier = Modifier.height(8.dp))

                    Text(
                        text = progress.progressText,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // Truncates toward zero, so a progress of 0.456 shows "45%".
                    Text(
                        text = "${(progress.progress * 100).toInt()}%",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.primary
                    )
                } else {
                    // Input form
                    Text(
                        text = "Create a blank IMG file that can be mounted as a writable USB drive.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )

                    Spacer(modifier = Modifier.height(16.dp))

                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("File name") },
                        suffix = { Text(".img") },
                        singleLine = true,
                        isError = nameExists || !validNameChars
                    )

                    // The duplicate and character errors are independent, so both messages can
                    // appear together.
                    if (nameExists) {
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            text = "A file with this name already exists. Please choose a different name.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.error
                        )
                    }
                    if (!validNameChars) {
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            text = "Invalid file name",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.error
                        )
                    }

                    Spacer(modifier = Modifier.height(16.dp))

                    Text(
                        text = "Size",
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.primary
                    )

                    Spacer(modifier = Modifier.height(8.dp))

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Accepts the new text only if it is empty or parses as a Long. Letters, a
                        // lone "-" and numbers beyond the Long range are rejected and the field
                        // keeps its old value. A value such as "-5" still parses and is accepted,
                        // and isValid then rejects it because it is not above zero.
                        OutlinedTextField(
                            value = sizeStr,
                            onValueChange = { newValue ->
                                if (newValue.isEmpty() || newValue.toLongOrNull() != null) {
                                    sizeStr = newValue
                                }
                            },
                            modifier = Modifier.weight(1f),
                            label = { Text("Size") },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                        )

                        Spacer(modifier = Modifier.width(16.dp))

                        // Builds one selectable row per SizeUnit entry, so the radio options
                        // follow the enum's entries and their order.
                        Column(modifier = Modifier.selectableGroup()) {
                            SizeUnit.entries.forEach { unit ->
                                Row(
                                    modifier = Modifier
                                        .selectable(
                                            selected = sizeUnit == unit,
                                            onClick = { sizeUnit = unit },
                                            role = Role.RadioButton
                                        )
                                        .padding(vertical = 4.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // The click is handled by the row's selectable modifier rather
                                    // than the button, so tapping the label also selects the unit.
                                    RadioButton(
                                        selected = sizeUnit == unit,
                                        onClick = null
                                    )
                                    Text(
                                        text = unit.label,
                                        style = MaterialTheme.typography.bodyMedium,
                                        modifier = Modifier.padding(start = 4.dp)
                                    )
                                }
                            }
                        }
                    }

                    // An empty size counts as zero here. For example, "5" with GB gives 5 ×
                    // GB.bytes, which exceeds 4 × GB.bytes and shows the warning, while "4" with
                    // GB does not, because the check is strictly greater.
                    val totalSize = (sizeStr.toLongOrNull() ?: 0L) * sizeUnit.bytes
                    if (totalSize > 4 * SizeUnit.GB.bytes) {
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            text = "Large files may take a while to create.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.error
                        )
                    }
                }
            }
        },
        confirmButton = {
            if (progress.isCreating) {
                // While creating, this is the only button. It calls onCancel, and it is up to the
                // caller to stop the work and clear isCreating.
                TextButton(onClick = onCancel) {
                    Text("Cancel")
                }
            } else {
                // Sends the name without ".img" and the size as number plus unit, leaving byte
                // conversion and file naming to the receiver. The 0L fallback cannot be reached
                // through this button, because it is enabled only when isValid holds.
                TextButton(
                    onClick = {
                        onConfirm(
                            CreateImgOptions(
                                fileName = name,
                                sizeValue = sizeStr.toLongOrNull() ?: 0L,
                                sizeUnit = sizeUnit
                            )
                        )
                    },
                    enabled = isValid
                ) {
                    Text("OK")
                }
            }
        },
        dismissButton = {
            if (!progress.isCreating) {
                // Leaves the dialog without calling onConfirm. It is hidden during creation, so
                // the only exit then is onCancel.
                TextButton(onClick = onDismiss) {
                    Text("Cancel")
                }
            }
        }
    )
}
