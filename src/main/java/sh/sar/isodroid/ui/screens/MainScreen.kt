/*
 * Builds the main screen: a top bar, the file list with pull-to-refresh, an eject button, and
 * dialogs for mounting, creating an image, renaming or deleting a file, and a USB warning. Screen
 * data comes from the view model's uiState flow, collected as Compose state. Taps set remembered
 * local flags, and those flags decide which dialog is drawn after the Scaffold. Confirmed actions
 * go to the view model through the remembered coroutine scope. Mount and unmount requests pass
 * through showUsbWarningOrProceed, which either runs them at once or stores them until the warning
 * dialog is confirmed.
 */
package sh.sar.isodroid.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Eject
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.collectAsState
import kotlinx.coroutines.launch
import sh.sar.isodroid.R
import sh.sar.isodroid.data.IsoFile
import sh.sar.isodroid.data.MountOptions
import sh.sar.isodroid.ui.components.CreateImgDialog
import sh.sar.isodroid.ui.components.FileContextMenu
import sh.sar.isodroid.ui.components.MountDialog
import sh.sar.isodroid.ui.components.UsbWarningDialog
import sh.sar.isodroid.viewmodel.MainViewModel

/**
 * Error and success messages in the state are shown once as snackbars and then cleared in the view
 * model, so the same message is not shown twice.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(
    viewModel: MainViewModel,
    onNavigateToDownloads: () -> Unit,
    onNavigateToSettings: () -> Unit
) {
    // The State holder is kept as well as the delegated value, because the content composable is
    // given the holder and reads the current state itself.
    val uiStateHolder = viewModel.uiState.collectAsState()
    val uiState by uiStateHolder
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The selection, mount-dialog flag and context-menu file are kept as State objects, not only
    // as delegates, so the list content can write them and the dialogs below react.
    val selectedIsoState = remember { mutableStateOf<IsoFile?>(null) }
    var selectedIso by selectedIsoState
    val showMountDialogState = remember { mutableStateOf(false) }
    var showMountDialog by showMountDialogState
    var showCreateImgDialog by remember { mutableStateOf(false) }
    val contextMenuFileState = remember { mutableStateOf<IsoFile?>(null) }
    var contextMenuFile by contextMenuFileState

    // USB warning state
    var showUsbWarning by remember { mutableStateOf(false) }
    // These hold a mount request while the warning is open. The confirm handler rebuilds the work
    // from them, because the action lambda is not stored.
    var pendingMountPath by remember { mutableStateOf<String?>(null) }
    var pendingMountOptions by remember { mutableStateOf<MountOptions?>(null) }
    var usbWarningIsSwitch by remember { mutableStateOf(false) }

    // SharedPreferences for "don't warn again"
    val prefs = remember { context.getSharedPreferences("iso_drive_prefs", android.content.Context.MODE_PRIVATE) }
    var skipUsbWarning by remember { mutableStateOf(prefs.getBoolean("skip_usb_warning", false)) }

    // Runs the action right away when the warning is skipped, otherwise remembers it and shows the warning
    fun showUsbWarningOrProceed(
        isSwitch: Boolean,
        path: String? = null,
        options: MountOptions? = null,
        action: () -> Unit
    ) {
        // When the warning is skipped, the pending fields are left as they are and only the action
        // runs.
        if (skipUsbWarning) {
            action()
            return
        }
        // Example: the eject button stores isSwitch = true with no path, so confirming only
        // unmounts. A mount stores isSwitch = false with a path and options, so confirming only
        // mounts.
        usbWarningIsSwitch = isSwitch
        pendingMountPath = path
        pendingMountOptions = options
        showUsbWarning = true
    }

    // Pull-to-refresh: refresh when pulled, end the refresh once loading finishes
    val pullToRefreshState = rememberPullToRefreshState()
    if (pullToRefreshState.isRefreshing) {
        // The constant key starts the refresh once each time this branch enters composition. When
        // isRefreshing turns false, the effect leaves composition and is cancelled.
        LaunchedEffect(true) {
            viewModel.refresh()
        }
    }
    // The key is the loading flag, so this runs on the first composition and on every change.
    // endRefresh is called whenever loading is false.
    LaunchedEffect(uiState.isLoading) {
        if (!uiState.isLoading) {
            pullToRefreshState.endRefresh()
        }
    }

    // Snackbar effects
    LaunchedEffect(uiState.errorMessage) {
        // showSnackbar suspends until the snackbar is dismissed, so clearError runs afterwards. If
        // the message changes first, the effect restarts and this run is cancelled before
        // clearing.
        uiState.errorMessage?.let { error ->
            showCreateImgDialog = false
            snackbarHostState.showSnackbar(error)
            viewModel.clearError()
        }
    }

    // Same flow as for errors: close the create dialog, show the message, then clear it.
    LaunchedEffect(uiState.successMessage) {
        uiState.successMessage?.let { message ->
            showCreateImgDialog = false
            snackbarHostState.showSnackbar(message)
            viewModel.clearSuccess()
        }
    }

    // Dialogs are drawn after the Scaffold, so they appear as separate windows over it and not
    // inside its content slot.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.app_name)) },
                actions = {
                    IconButton(
                        onClick = { showCreateImgDialog = true },
                        enabled = !uiState.createImgProgress.isCreating
                    ) {
                        Icon(
                            imageVector = Icons.Default.Add,
                            contentDescription = null
                        )
                    }
                    IconButton(onClick = onNavigateToDownloads) {
                        @Suppress("DEPRECATION")
                        Icon(
                            imageVector = Icons.Default.Download,
                            contentDescription = stringResource(R.string.menu_download)
                        )
                    }
                    IconButton(onClick = onNavigateToSettings) {
                        Icon(
                            imageVector = Icons.Default.Settings,
                            contentDescription = stringResource(R.string.menu_settings)
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer,
                    titleContentColor = MaterialTheme.colorScheme.onPrimaryContainer,
                    actionIconContentColor = MaterialTheme.colorScheme.onPrimaryContainer
                )
            )
        },
        contentWindowInsets = WindowInsets(0), // Handle all insets manually
        snackbarHost = { SnackbarHost(snackbarHostState) },
        floatingActionButton = {
            // Unmount FAB while an image is mounted
            if (uiState.mountStatus.mounted) {
                // Ejecting counts as a switch, so it goes through the warning check with no path
                // or options.
                ExtendedFloatingActionButton(
                    onClick = {
                        showUsbWarningOrProceed(isSwitch = true) {
                            // unmount is launched in the screen's scope rather than called
                            // directly from the click handler.
                            scope.launch { viewModel.unmount() }
                        }
                    },
                    containerColor = MaterialTheme.colorScheme.errorContainer,
                    contentColor = MaterialTheme.colorScheme.onErrorContainer
                ) {
                    Icon(
                        imageVector = Icons.Default.Eject,
                        contentDescription = null
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(stringResource(R.string.menu_eject))
                }
            }
        }
    ) { innerPadding ->
        // The content applies the padding and the pull-to-refresh nested scroll itself; a tap
        // selects a file and opens the mount dialog, a long press opens its context menu.
        MainScreenPaddingContent(
            pullToRefreshState,
            uiStateHolder,
            viewModel,
            selectedIsoState,
            showMountDialogState,
            contextMenuFileState
        )(innerPadding)
    }

    // Mount Dialog
    selectedIso?.let { iso ->
        if (showMountDialog) {
            // The dialog needs both a selected file and the flag. Dismissing clears both.
            MountDialog(
                iso = iso,
                onDismiss = {
                    showMountDialog = false
                    selectedIso = null
                },
                onMount = { options ->
                    val mountPath = iso.path
                    showMountDialog = false
                    selectedIso = null

                    // Handle USB warning or direct mount
                    showUsbWarningOrProceed(false, mountPath, options) {
                        // The path is copied into mountPath before selectedIso is cleared, so the
                        // deferred action still has it.
                        scope.launch { MountFileAction(viewModel, mountPath, options)() }
                    }
                }
            )
        }
    }

    // Create IMG Dialog
    if (showCreateImgDialog || uiState.createImgProgress.isCreating) {
        // The dialog stays open while creation is running, even after onDismiss clears the local
        // flag. It closes only when isCreating is false and the flag is off.
        CreateImgDialog(
            progress = uiState.createImgProgress,
            existingIsoNames = uiState.isoFiles.map { it.name },
            onDismiss = { showCreateImgDialog = false },
            onConfirm = { options -> viewModel.createImg(options) },
            onCancel = {
                viewModel.cancelCreateImg()
                showCreateImgDialog = false
            }
        )
    }

    // File Context Menu (rename/delete)
    contextMenuFile?.let { iso ->
        val isIsoMounted = uiState.mountStatus.mounted &&
                uiState.mountStatus.path == iso.path
        // isMounted is true only when the mounted path equals this file's path. A different
        // mounted file leaves it false.
        FileContextMenu(
            file = iso,
            isMounted = isIsoMounted,
            onDismiss = { contextMenuFile = null },
            onRename = { newName ->
                viewModel.renameFile(iso, newName)
            },
            onDelete = {
                viewModel.deleteFile(iso)
            }
        )
    }

    // USB Warning Dialog
    if (showUsbWarning) {
        // Dismissing drops the pending request, so nothing is mounted or unmounted.
        UsbWarningDialog(
            isSwitching = usbWarningIsSwitch,
            onDismiss = {
                showUsbWarning = false
                pendingMountPath = null
                pendingMountOptions = null
            },
            onConfirm = { dontWarnAgain ->
                // Save preference if checked
                if (dontWarnAgain) {
                    // apply writes the preference in the background. Setting skipUsbWarning right
                    // away makes later requests skip the warning in this composition.
                    prefs.edit().putBoolean("skip_usb_warning", true).apply()
                    skipUsbWarning = true
                }

                val isSwitch = usbWarningIsSwitch
                val path = pendingMountPath
                val opts = pendingMountOptions
                showUsbWarning = false
                pendingMountPath = null
                pendingMountOptions = null

                scope.launch {
                    // The pending values are copied into locals and the state is reset before
                    // launching. The coroutine uses the locals, so resetting the state cannot
                    // affect it. Unmount and mount run one after the other in the same coroutine.
                    if (isSwitch) {
                        viewModel.unmount()
                    }
                    // A mount runs only when both the path and the options were stored, so an
                    // eject request, which has neither, never reaches it.
                    if (path != null && opts != null) {
                        MountFileAction(viewModel, path, opts)()
                    }
                }
            }
        )
    }
}
