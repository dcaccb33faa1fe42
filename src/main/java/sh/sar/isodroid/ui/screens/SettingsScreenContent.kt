/*
 * Builds the settings screen as one scrolling column: a storage row, then cards for permissions,
 * warnings, about and credits. The class creates no state of its own. It reads the view model's UI
 * state on each composition and writes to the MutableState flags it was handed, so the caller that
 * owns those flags reacts, for example by showing the path dialog. Each card body is drawn by a
 * separate composable that receives the same context, prefs or state holders.
 */
package sh.sar.isodroid.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sh.sar.isodroid.viewmodel.MainUiState
import sh.sar.isodroid.viewmodel.MainViewModel

/**
 * The caller must pass the very state holders its own screen observes, or writes made here will go
 * unseen.
 */
internal class SettingsScreenContent(
    private val viewModel: MainViewModel,
    private val uiState: State<MainUiState>,
    private val showPathDialog: MutableState<Boolean>,
    private val context: android.content.Context,
    private val hasNotificationPermission: MutableState<Boolean>,
    private val prefs: android.content.SharedPreferences,
    private val showUsbWarning: MutableState<Boolean>
) {
    /**
     * As an operator, invoke lets an instance be called like a composable, e.g.
     * content(paddingValues).
     */
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        // The scaffold padding and the navigation bar insets are applied before verticalScroll, so
        // the scrolling area sits inside both.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .navigationBarsPadding() // Handle system navigation bar insets
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            SectionHeader("Storage")

            // hasRoot is nullable, and null counts as no root, so the row starts disabled until
            // root is confirmed.
            val hasRoot = uiState.value.hasRoot ?: false
            val isoDirectory = uiState.value.isoDirectory
            val rootDenied = uiState.value.rootDenied

            // The row is passed enabled = hasRoot but keeps an onClick, so without root a tap asks
            // the view model for root access instead of opening the path dialog.
            SettingsItem(
                icon = Icons.Filled.Folder,
                title = "ISO Directory",
                subtitle = isoDirectory,
                enabled = hasRoot,
                actionHint = if (!rootDenied) "Tap to grant root access" else null,
                onClick = {
                    if (hasRoot) {
                        // Only the flag is set here; whoever owns showPathDialog renders the
                        // dialog.
                        showPathDialog.value = true
                    } else {
                        viewModel.requestRootAccess()
                    }
                }
            )

            HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))

            SectionHeader("Permissions")

            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant
                )
            ) {
                // The holders themselves are passed rather than their current values, so the card
                // can read fresh state and update the notification flag.
                PermissionsCardContent(
                    viewModel = viewModel,
                    context = context,
                    uiStateDelegate = uiState,
                    hasNotificationPermissionDelegate = hasNotificationPermission
                )
            }

            HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))

            SectionHeader("Warnings")

            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant
                )
            ) {
                // The card gets the preference store and the shared showUsbWarning holder, so the
                // flag's owner sees any change it makes.
                WarningsCardContent(prefs = prefs, showUsbWarning = showUsbWarning)
            }

            HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))

            SectionHeader("About")

            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant
                )
            ) {
                AboutCardContent(context = context)
            }

            SectionHeader("Credits")

            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant
                )
            ) {
                CreditsCardContent(context = context)
            }
        }
    }

}
