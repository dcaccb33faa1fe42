/*
 * Draws the ".." row of a directory listing, and a tap on it calls navigateUp on the view model.
 */
package sh.sar.isodroid.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import sh.sar.isodroid.ui.components.FileItemCard
import sh.sar.isodroid.viewmodel.MainViewModel

class ParentDirectoryItem(private val viewModel: MainViewModel) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
        // A null onLongClick gives this row no long-press action, unlike file rows.
        FileItemCard(
            name = "..",
            subtitle = "",
            isDirectory = true,
            onClick = { viewModel.navigateUp() },
            onLongClick = null
        )
    }

}
