/*
 * Builds the settings screen from a top app bar and a content body, plus the small composables
 * that body is made of: section headers, clickable rows, permission status rows, and the USB
 * warning, about and credits cards. The screen keeps four remembered pieces of state: the
 * directory dialog flag, the notification grant, the preferences handle and the USB warning
 * switch. It passes them, with the collected UI state, to the content. A lifecycle observer
 * rereads the notification permission and root status on each resume, so changes made in system
 * settings or the root manager appear when the user returns. Choosing a directory in the dialog
 * saves it through the view model and then closes the dialog.
 */
package sh.sar.isodroid.ui.screens

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import sh.sar.isodroid.BuildConfig
import sh.sar.isodroid.viewmodel.MainViewModel

/**
 * Settings screen: ISO directory, permission status, warnings, about and credits.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(viewModel: MainViewModel, onNavigateBack: () -> Unit) {
    val context = LocalContext.current
    // The cast throws ClassCastException unless the screen's context is a ComponentActivity; the
    // activity supplies the lifecycle observed below.
    val activity = context as ComponentActivity
    val uiState = viewModel.uiState.collectAsState()
    val showPathDialog = remember { mutableStateOf(false) }
    // Read once on first composition; after that only the resume observer below updates it.
    val hasNotificationPermission = remember { mutableStateOf(notificationsGranted(context)) }
    // The setup wizard writes "setup_complete" to this same preferences file. Remembering it means
    // the handle is looked up once and not on every recomposition.
    val prefs = remember { context.getSharedPreferences("iso_drive_prefs", Context.MODE_PRIVATE) }
    // The switch shows the inverse of the stored flag: with nothing stored, skip_usb_warning reads
    // false and the warning shows as on.
    val showUsbWarning = remember { mutableStateOf(!prefs.getBoolean("skip_usb_warning", false)) }

    // Permissions may change in system settings or the root manager while the app is paused.
    DisposableEffect(activity) {
        // Only ON_RESUME is handled; every other lifecycle event is ignored.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                hasNotificationPermission.value = notificationsGranted(context)
                viewModel.refreshRootStatus()
            }
        }
        activity.lifecycle.addObserver(observer)
        // As the effect's last expression, this supplies the dispose result, which Compose runs
        // when activity changes or the screen leaves composition.
        SettingsScreenOnDispose(activity, observer)
    }

    // SettingsScreenContent is called with the state objects, and the value it returns is then
    // invoked with the scaffold's padding values.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings") },
                navigationIcon = { SettingsScreenBackButton(onNavigateBack) }
            )
        }
    ) { paddingValues ->
        SettingsScreenContent(
            viewModel, uiState, showPathDialog, context, hasNotificationPermission, prefs, showUsbWarning
        )(paddingValues)
    }

    // The dialog opens at the current ISO directory. Picking a path saves it through the view
    // model before the flag is cleared, and dismissing only clears the flag.
    if (showPathDialog.value) {
        DirectoryBrowserDialog(
            initialPath = uiState.value.isoDirectory,
            onDismiss = { showPathDialog.value = false },
            onSelect = { path ->
                viewModel.setIsoDirectory(path)
                showPathDialog.value = false
            }
        )
    }
}

/** POST_NOTIFICATIONS is a runtime permission only from API 33; below it is always granted. */
private fun notificationsGranted(context: Context): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
        PackageManager.PERMISSION_GRANTED

@Composable
internal fun navigateBackIcon() {
    // The auto-mirrored variant flips the arrow in right-to-left layouts.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
}

@Composable
internal fun SectionHeader(title: String) {
    // Primary colour and 16dp top with 8dp bottom padding set the header apart from the content
    // under it.
    Text(
        text = title,
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 8.dp)
    )
}

/**
 * Clickable settings row. A disabled row is dimmed but stays clickable, so a tap can ask for
 * what it lacks; actionHint says so.
 */
@Composable
internal fun SettingsItem(
    icon: ImageVector,
    title: String,
    subtitle: String,
    enabled: Boolean,
    actionHint: String?,
    onClick: () -> Unit
) {
    // A disabled row draws its icon, title and subtitle at half alpha. The hint below keeps full
    // primary colour, so a dimmed row still shows what a tap will do.
    val alpha = if (enabled) 1f else 0.5f
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = alpha))
        Spacer(Modifier.width(16.dp))
        Column {
            Text(title, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurface.copy(alpha = alpha))
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = alpha))
            // The hint appears only on a disabled row that has one; an enabled row never shows it.
            if (!enabled && actionHint != null) {
                Text(actionHint, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
            }
        }
    }
}

/** Permission row showing grantedText or deniedText; clickable only when onPrimaryAction is set. */
@Composable
internal fun PermissionStatusItem(
    icon: ImageVector,
    title: String,
    isGranted: Boolean,
    grantedText: String,
    deniedText: String,
    onPrimaryAction: (() -> Unit)?
) {
    // With no action, an empty Modifier is chained in place of clickable, so the row gets no
    // ripple and no click semantics.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onPrimaryAction != null) Modifier.clickable(onClick = onPrimaryAction) else Modifier),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.width(16.dp))
        Column {
            Text(title, style = MaterialTheme.typography.bodyLarge)
            // Granted uses the primary colour and not granted the error colour, for both the text
            // and its state.
            Text(
                text = if (isGranted) grantedText else deniedText,
                style = MaterialTheme.typography.bodySmall,
                color = if (isGranted) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error
            )
        }
    }
}

/** USB warning toggle; the pref stores the inverse ("skip_usb_warning"). */
@Composable
internal fun WarningsCardContent(prefs: SharedPreferences, showUsbWarning: MutableState<Boolean>) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Filled.Warning, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.width(16.dp))
        // weight(1f) gives the text column the leftover width, which pushes the switch to the
        // row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text("USB connection warning", style = MaterialTheme.typography.bodyLarge)
            Text(
                "Warn before mounting that the USB connection will switch",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // A change writes the inverse before updating the state, so switching off stores
        // skip_usb_warning = true. apply() updates the in-memory preferences at once and writes to
        // disk in the background.
        Switch(
            checked = showUsbWarning.value,
            onCheckedChange = { checked ->
                prefs.edit().putBoolean("skip_usb_warning", !checked).apply()
                showUsbWarning.value = checked
            }
        )
    }
}

@Composable
internal fun AboutCardContent(context: Context) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text("ISO Droid", style = MaterialTheme.typography.titleMedium)
        // VERSION_NAME comes from the BuildConfig generated for this build.
        Text(
            "Version ${BuildConfig.VERSION_NAME}",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

@Composable
internal fun CreditsCardContent(context: Context) {
    Text(
        text = "Mounting uses the isodrive tool.",
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.padding(16.dp)
    )
}
