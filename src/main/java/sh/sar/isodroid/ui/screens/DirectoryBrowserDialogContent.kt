package sh.sar.isodroid.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import sh.sar.isodroid.R

/**
 * The caller owns these state holders. Long-pressing a row writes that row's path into
 * showDeleteDialog.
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
    // The path text is capped at two lines, and a deep path is ellipsized at the end.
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
            // Uses the same 200dp minimum as the list below, so the dialog keeps its height when
            // loading ends.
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
            // Capped at 300dp so that long listings scroll inside the dialog rather than growing
            // it.
            LazyColumn(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 200.dp, max = 300.dp),
            ) {
                // Parent directory entry
                if (currentPath.value != "/" && currentPath.value != storageRoot) {
                    // No parent row is offered at "/" or at storageRoot, so browsing stops at
                    // either.
                    item {
                        ParentDirectoryEntry(currentPath)
                    }
                }

                // Every row gets initialPath, not currentPath.value, as navigatePath. currentPath
                // is passed separately as state.
                items(items.value) { item ->
                    BrowserItemRow(
                        item = item,
                        context = context,
                        hapticFeedback = hapticFeedback,
                        navigatePath = initialPath,
                        onLongClick = { path: String -> showDeleteDialog.value = path },
                        currentPath = currentPath,
                    )
                }

                if (items.value.isEmpty()) {
                    // An empty listing shows a folder icon. The parent row, if any, still renders
                    // above it.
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
