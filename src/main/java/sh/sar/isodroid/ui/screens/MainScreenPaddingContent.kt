/*
 * Renders the main screen body inside the given padding. While a load is running that no pull
 * started, it shows a centred spinner. Otherwise it shows a lazy list with a header, and, once
 * root and support are both confirmed, a parent-directory row and then either an empty-state row
 * or one row per ISO file. The constructor holds shared state, and the three mutable states are
 * handed to each file row so a row can set the selected file, the mount dialog flag and the
 * context-menu target.
 */
package sh.sar.isodroid.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshContainer
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import sh.sar.isodroid.data.IsoFile
import sh.sar.isodroid.viewmodel.MainUiState
import sh.sar.isodroid.viewmodel.MainViewModel

/**
 * The opt-in covers the experimental pull-to-refresh types used in the constructor and the body.
 */
@OptIn(ExperimentalMaterial3Api::class)
class MainScreenPaddingContent(
    private val pullToRefreshState: PullToRefreshState,
    private val uiState: State<MainUiState>,
    private val viewModel: MainViewModel,
    private val selectedFile: MutableState<IsoFile?>,
    private val showMountDialog: MutableState<Boolean>,
    private val contextMenuFile: MutableState<IsoFile?>
) {
    @Composable
     operator fun invoke(paddingValues: PaddingValues) {
        // Read once per composition and shared by every file row.
        val hapticFeedback = LocalHapticFeedback.current

        // The nested scroll connection lets drags on the list drive the pull-to-refresh gesture,
        // and the container drawn last sits over the top centre in both branches.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .navigationBarsPadding()
                .nestedScroll(pullToRefreshState.nestedScrollConnection)
        ) {
            // A refresh started by pulling keeps the list visible and lets the top indicator show
            // progress, so the full-screen spinner only covers other loads.
            if (uiState.value.isLoading && !pullToRefreshState.isRefreshing) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Header section
                    item {
                        MainScreenHeader(viewModel = viewModel, uiState = uiState)
                    }

                    // Comparing with true treats null like false, so until both checks report true
                    // the list holds only the header.
                    if (uiState.value.hasRoot == true && uiState.value.isSupported == true) {
                        // Navigate up, shown in an empty folder too so that it is never a dead end.
                        if (viewModel.canNavigateUp()) {
                            item {
                                // Passing this hands the row the LazyItemScope it renders in.
                                ParentDirectoryItem(viewModel = viewModel)(this)
                            }
                        }

                        if (uiState.value.isoFiles.isEmpty()) {
                            // Empty state
                            item {
                                EmptyStateItem(uiState = uiState)(this)
                            }
                        } else {
                            // ISO files
                            val isoFiles = uiState.value.isoFiles
                            // Row indices come from the same captured list that each row reads, so
                            // size and contents match; with three files, rows 0 to 2 are built.
                            items(isoFiles.size) { index ->
                                FileItemContent(
                                    items = isoFiles,
                                    hapticFeedback = hapticFeedback,
                                    selectedFile = selectedFile,
                                    showMountDialog = showMountDialog,
                                    contextMenuFile = contextMenuFile
                                )(this, index)
                            }
                        }
                    }
                }
            }

            // Pull to refresh indicator
            PullToRefreshContainer(
                state = pullToRefreshState,
                modifier = Modifier.align(Alignment.TopCenter)
            )
        }
    }
}
