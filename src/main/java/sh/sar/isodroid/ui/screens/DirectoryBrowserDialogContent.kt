/*
 * Shows a root-backed folder picker in an alert dialog, listing folders before files and returning
 * the shown folder when Select is pressed. DirectoryBrowserDialog owns four state holders (current
 * path, loading flag, items, pending delete path) and passes them to DirectoryBrowserDialogContent
 * and to the row and delete-button builders, so all of them share the same state. Whenever the
 * current path changes, the content reloads the listing through listDirectory, which runs a shell
 * loop via RootManager and parses its output. A non-null pending delete path opens a second
 * confirmation dialog, and deleteFolder removes a folder recursively before reloading the current
 * listing.
 */
package sh.sar.isodroid.ui.screens

import android.content.Context
import android.os.Environment
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sh.sar.isodroid.R
import sh.sar.isodroid.root.RootManager

/**
 * Draws the path header, then either a spinner while isLoading is true or the listing; it owns no
 * state itself and only reads and writes the holders it is given.
 */
@Composable
private fun DirectoryBrowserDialogContent(
    storageRoot: String,
    context: Context,
    hapticFeedback: HapticFeedback,
    initialPath: String,
    currentPath: MutableState<String>,
    isLoading: MutableState<Boolean>,
    items: MutableState<List<BrowserItem>>,
    showDeleteDialog: MutableState<String?>,
) {
    // Started inside the dialog's own composition: from the caller's, a listing that arrived off the
    // main thread while the dialog was first composed was lost and the spinner stayed.
    LaunchedEffect(currentPath.value) {
        // The effect is keyed on currentPath.value, so a path change cancels the running block and
        // starts a new load for the new path.
        isLoading.value = true
        items.value = listDirectory(currentPath.value)
        isLoading.value = false
    }

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Current path display
        Text(
            text = currentPath.value,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.primary,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )

        Spacer(modifier = Modifier.height(8.dp))
        HorizontalDivider()

        // Directory listing
        if (isLoading.value) {
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 200.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                CircularProgressIndicator(modifier = Modifier.size(32.dp))
            }
        } else {
            LazyColumn(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 200.dp, max = 300.dp),
            ) {
                // Parent directory entry
                if (currentPath.value != "/" && currentPath.value != storageRoot) {
                    // The parent row is hidden only on an exact string match, so at
                    // "/storage/emulated/0" it is hidden, but at "/storage/emulated/0/" or
                    // "/storage/emulated/0/ISO" it shows.
                    item {
                        // ParentDirectoryEntry returns a composable function, which is invoked
                        // immediately inside the item.
                        ParentDirectoryEntry(currentPath)()
                    }
                }

                // Every row gets initialPath, not currentPath.value, as its initialPath. currentPath
                // is passed separately as state.
                items(items.value.size) { index ->
                    DirectoryBrowserItemContent(items.value, context, hapticFeedback, initialPath, showDeleteDialog, currentPath)(this, index)
                }

                // An empty listing shows a single folder icon in place of rows; the parent row,
                // when present, still appears above it.
                if (items.value.isEmpty()) {
                    item {
                        Icon(
                            painter = painterResource(id = R.drawable.ic_folder),
                            contentDescription = "Empty Directory",
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Dialog for picking the ISO directory. Browsing starts at initialPath; "Select" returns the
 * folder currently shown.
 */
@Composable
fun DirectoryBrowserDialog(
    initialPath: String,
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit,
) {
    val context = LocalContext.current
    val hapticFeedback = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // remember has no key, so a later change to initialPath does not reset the path being browsed.
    val currentPath = remember { mutableStateOf(initialPath) }
    // Starts true so the spinner shows until the first listing finishes.
    val isLoading = remember { mutableStateOf(true) }
    val items = remember { mutableStateOf<List<BrowserItem>>(emptyList()) }
    val showDeleteDialog = remember { mutableStateOf<String?>(null) }
    // Computed once and used only to hide the parent row at the storage root.
    val storageRoot = remember { Environment.getExternalStorageDirectory().absolutePath }

    // Select reads currentPath.value at click time, so it returns whichever folder is shown then,
    // not initialPath.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Select ISO Directory") },
        text = {
            DirectoryBrowserDialogContent(
                storageRoot, context, hapticFeedback, initialPath,
                currentPath, isLoading, items, showDeleteDialog,
            )
        },
        confirmButton = { TextButton(onClick = { onSelect(currentPath.value) }) { Text("Select") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )

    // The confirmation is composed after the main dialog while a path is pending; both dismissing
    // it and Cancel clear the pending path, which closes it.
    showDeleteDialog.value?.let { path ->
        AlertDialog(
            onDismissRequest = { showDeleteDialog.value = null },
            title = { Text("Delete folder?") },
            text = { Text("$path and everything in it will be deleted.") },
            confirmButton = {
                DirectoryBrowserDialogDeleteButton(scope, path, currentPath, isLoading, items, showDeleteDialog)()
            },
            dismissButton = { TextButton(onClick = { showDeleteDialog.value = null }) { Text("Cancel") } },
        )
    }
}

/**
 * Lists path as root, skipping hidden entries. Each output line is "<D|F><1|0>/<name>", where 1
 * marks a folder holding the .isodroiddir marker (made by the app, so deletable).
 */
private suspend fun listDirectory(path: String): List<BrowserItem> {
    // If cd fails, && skips the loop. The glob * does not match dot-entries, which keeps hidden
    // ones out. In an empty folder * stays literal and the -e test skips it. A marked folder
    // prints as, for example, "D1/ISO".
    val cmd = "cd ${RootManager.shellEscape(path)} && for f in *; do [ -e \"\$f\" ] || continue; " +
        "if [ -d \"\$f\" ]; then if [ -e \"\$f/.isodroiddir\" ]; then t=D1; else t=D0; fi; else t=F0; fi; " +
        "printf '%s/%s\\n' \"\$t\" \"\$f\"; done"
    // Trimming stops the root from doubling the slash: "/" becomes "", so child "sdcard" gets
    // "/sdcard" rather than "//sdcard".
    val base = path.trimEnd('/')
    // The length filter drops blank lines and any line holding only the three-character prefix;
    // "F0/a.iso" yields the name "a.iso", a file and not a marked folder.
    return RootManager.executeCommand(cmd).output.lines()
        .filter { it.length > 3 }
        .map { line ->
            val name = line.substring(3)
            BrowserItem(name, line[0] == 'D', "$base/$name", line[1] == '1')
        }
        .sortedWith(compareBy<BrowserItem>({ !it.isDirectory }, { it.name.lowercase() }))
}

/**
 * Deletes folderPath recursively as root, then reloads the listing of currentPath.
 */
internal fun deleteFolder(
    scope: CoroutineScope,
    currentPath: MutableState<String>,
    isLoading: MutableState<Boolean>,
    items: MutableState<List<BrowserItem>>,
    folderPath: String,
) {
    scope.launch {
        isLoading.value = true
        // The command's result is not checked; the listing is reloaded either way.
        RootManager.executeCommand("rm -rf ${RootManager.shellEscape(folderPath)}")
        // currentPath.value is read after the removal, so the reload lists whatever folder is
        // shown at that moment.
        items.value = listDirectory(currentPath.value)
        isLoading.value = false
    }
}
