package sh.sar.isodroid.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sh.sar.isodroid.data.MountType
import sh.sar.isodroid.viewmodel.MainUiState
import sh.sar.isodroid.viewmodel.MainViewModel

/**
 * Status card at the top of the file list: root access, USB gadget support and the mounted image.
 */
@Composable
fun MainScreenHeader(viewModel: MainViewModel, uiState: State<MainUiState>) {
    val state = uiState.value

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            when (state.hasRoot) {
                null -> Text(
                    text = "Checking root access...",
                    style = MaterialTheme.typography.bodyLarge
                )
                false -> {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            imageVector = Icons.Default.Security,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.error
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = if (state.rootDenied) "Root access denied" else "Root access required",
                            style = MaterialTheme.typography.titleMedium
                        )
                    }
                    if (state.rootDenied) {
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            text = "Grant root access in your root manager (Magisk/KernelSU), then try again.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                    Button(onClick = { viewModel.requestRootAccess() }) {
                        Text(if (state.rootDenied) "Request Root Access" else "Grant Root Access")
                    }
                }
                true -> {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            imageVector = Icons.Default.Security,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.primary
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = "Root access granted",
                            style = MaterialTheme.typography.titleMedium
                        )
                    }
                    // Nothing more is shown while support is still unknown (null).
                    when (state.isSupported) {
                        false -> {
                            Spacer(modifier = Modifier.height(8.dp))
                            Text(
                                text = "USB gadget not supported on this device",
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.error
                            )
                        }
                        true -> {
                            Spacer(modifier = Modifier.height(8.dp))
                            val status = state.mountStatus
                            if (status.mounted) {
                                Text(
                                    text = "Mounted: ${status.path.orEmpty().substringAfterLast('/')}",
                                    style = MaterialTheme.typography.bodyMedium
                                )
                                Text(
                                    text = (if (status.type == MountType.CDROM) "CD-ROM" else "Mass storage") +
                                            ", " + (if (status.readOnly) "read-only" else "read-write"),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            } else {
                                Text(
                                    text = "No image mounted",
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                        }
                        null -> {}
                    }
                }
            }
        }
    }
}
