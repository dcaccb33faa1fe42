/*
 * Draws the placeholder that fills the list when no ISO or IMG files are shown: a dimmed icon, a
 * heading, the directory being searched, and a hint line. It holds a Compose State instead of a
 * plain MainUiState, so reading uiState.value during composition makes the item recompose when the
 * current path changes. Callers pass their LazyItemScope into invoke because the sizing that fills
 * the parent only exists on that scope.
 */
package sh.sar.isodroid.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Album
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import sh.sar.isodroid.viewmodel.MainUiState

class EmptyStateItem(
    private val uiState: State<MainUiState>
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
        Column(
            modifier = with(lazyItemScope) {
                Modifier
                    .fillParentMaxSize()
                    .padding(32.dp)
            },
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                imageVector = Icons.Default.Album,
                contentDescription = null,
                modifier = Modifier.size(64.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)
            )
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = "No ISO/IMG files found",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge
            )
            Spacer(modifier = Modifier.height(8.dp))
            // The path follows a line break, so a currentPath of "/storage/isos" shows as two
            // centred lines: "Place ISO or IMG files in:" and then "/storage/isos".
            Text(
                text = "Place ISO or IMG files in:\n${uiState.value.currentPath}",
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = "Tap + to create an empty IMG file\nChange directory in Settings",
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
