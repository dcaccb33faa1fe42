/*
 * Renders the two permission rows of a settings card: root access and notifications. Both rows
 * come from the same status-item composable, and each row's tap action exists only while the
 * permission is still missing. Root status is read from the view model's UI state. Notification
 * status comes from a mutable state that this code reads but never writes. The root row asks the
 * view model for access, while the notification row sends the user to system settings.
 */
package sh.sar.isodroid.ui.screens

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sh.sar.isodroid.viewmodel.MainUiState
import sh.sar.isodroid.viewmodel.MainViewModel

/**
 * Content of the permissions card on the settings screen: root access and notification status.
 */
@Composable
internal fun ColumnScope.PermissionsCardContent(
    viewModel: MainViewModel,
    context: Context,
    uiStateDelegate: State<MainUiState>,
    hasNotificationPermissionDelegate: MutableState<Boolean>,
) {
    // Reading through `by` delegates makes this composable recompose whenever the UI state or the
    // notification flag changes.
    val uiState by uiStateDelegate
    val hasNotificationPermission by hasNotificationPermissionDelegate

                Column(modifier = Modifier.padding(16.dp)) {
                    // A null `hasRoot` (status not yet known) counts as not granted, so the row
                    // shows the deniedText chosen below.
                    val rootGranted = uiState.hasRoot ?: false
                    val rootDenied = uiState.rootDenied
                    val rootStatusText = if (rootDenied) {
                        "Denied. Open your root manager (Magisk/KernelSU) to grant access."
                    } else {
                        "Not granted. Tap to request root access."
                    }

                    PermissionStatusItem(
                        icon = Icons.Default.Security,
                        title = "Root Access",
                        isGranted = rootGranted,
                        grantedText = "Granted",
                        deniedText = rootStatusText,
                        onPrimaryAction = if (rootGranted || rootDenied) {
                            // A tap action is offered only while root is neither granted nor
                            // denied. For example, hasRoot null and rootDenied false leaves the
                            // row tappable, but rootDenied true makes it inert.
                            null
                        } else {
                            // Keying `remember` on the view model keeps one lambda instance across
                            // recompositions, and a new one is built only if the view model
                            // changes.
                            remember(viewModel) {
                                { viewModel.requestRootAccess() }
                            }
                        }
                    )

                    HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp))

                    PermissionStatusItem(
                        icon = Icons.Default.Notifications,
                        title = "Notifications",
                        isGranted = hasNotificationPermission,
                        grantedText = "Enabled",
                        deniedText =
                            "Disabled. Tap to open system settings and enable notifications.",
                        onPrimaryAction =
                            if (hasNotificationPermission) {
                                // Once notifications are enabled, the row has no tap action.
                                null
                            } else {
                                remember(context) {
                                    {
                                        // EXTRA_APP_PACKAGE set to this app's package opens its
                                        // own notification settings page, not the general list.
                                        val intent =
                                            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                                                putExtra(
                                                    Settings.EXTRA_APP_PACKAGE,
                                                    context.packageName,
                                                )
                                            }
                                        // The notification flag is not updated here, so the row
                                        // keeps showing "Disabled" until that state is set
                                        // elsewhere.
                                        context.startActivity(intent)
                                    }
                                }
                            },
                    )
                }
}
