/*
 * Walks a first-run user through four pages chosen by an integer counter: a welcome text, a root
 * access request, the notification permission and a finish page. Each page draws its text with
 * StepText and offers buttons. Every continue, skip or "without" button calls the same next
 * lambda, so the pages advance strictly one at a time. Root state comes from the view model's UI
 * state, while notification state is kept locally and fed by the system permission request. The
 * last page writes "setup_complete" to the shared preferences before handing control to onFinish.
 */
package sh.sar.isodroid.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import sh.sar.isodroid.viewmodel.MainViewModel

/**
 * First-run wizard: welcome, root access, notification permission, finish. Finishing stores
 * "setup_complete" and calls onFinish.
 */
@Composable
fun SetupWizardScreen(viewModel: MainViewModel, onFinish: () -> Unit) {
    val context = LocalContext.current
    val uiState by viewModel.uiState.collectAsState()
    // rememberSaveable keeps the step across configuration changes, so a rotation does not restart
    // the wizard.
    var step by rememberSaveable { mutableIntStateOf(0) }
    // Every button that moves on uses this lambda. Any value above 2 falls to the final page.
    val next: () -> Unit = { step++ }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        when (step) {
            0 -> {
                StepText(
                    "Welcome to ISO Droid",
                    "ISO Droid mounts ISO and IMG files from your phone as a USB drive, so a computer " +
                        "can boot from them or read them. It needs root access to do this."
                )
                Button(onClick = next, content = getStartedLabel)
            }
            1 -> {
                StepText(
                    "Root Access",
                    "Mounting images as a USB drive requires root. Grant root access when your root " +
                        "manager asks."
                )
                // Pending from the tap until the view model reports a result.
                var requesting by remember { mutableStateOf(false) }
                // Keyed on both root fields, so the effect reruns whenever either one changes. It
                // clears the pending flag once root is granted or denied.
                LaunchedEffect(uiState.hasRoot, uiState.rootDenied) {
                    if (uiState.hasRoot == true || uiState.rootDenied) requesting = false
                }
                // hasRoot is nullable, so the check compares against true. Both null (not yet
                // known) and false fall to the request branch.
                if (uiState.hasRoot == true) {
                    Text("Root access granted", color = MaterialTheme.colorScheme.primary)
                    Button(onClick = next, content = rootGrantedContinueLabel)
                } else {
                    // The button is disabled while a request is pending, so repeated taps do not
                    // send more requests.
                    Button(
                        onClick = {
                            requesting = true
                            viewModel.requestRootAccess()
                        },
                        enabled = !requesting
                    ) {
                        // While a request is pending, an 18dp spinner and an 8dp gap come before
                        // the label inside the button.
                        if (requesting) {
                            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                            Spacer(Modifier.width(8.dp))
                        }
                        Text("Grant Root Access")
                    }
                    // After a denial, the way forward is an outlined "Continue Without Root";
                    // before any answer it is a low-emphasis "Skip for now". Both call next.
                    if (uiState.rootDenied) {
                        Text("Root access was denied", color = MaterialTheme.colorScheme.error)
                        OutlinedButton(onClick = next, content = continueWithoutRootLabel)
                    } else {
                        TextButton(onClick = next, content = skipRootLabel)
                    }
                }
            }
            2 -> {
                StepText(
                    "Notifications",
                    "ISO Droid uses notifications to show progress and the state of a mounted image."
                )
                // 33 is the same cut-off as TIRAMISU, which the settings screen uses for the same
                // permission check.
                if (Build.VERSION.SDK_INT < 33) {
                    // No runtime permission before Android 13.
                    Button(onClick = next, content = notificationsContinueLabel)
                } else {
                    // Checked once when this page first composes; after that, only the launcher
                    // result changes it.
                    var granted by remember {
                        mutableStateOf(
                            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                                PackageManager.PERMISSION_GRANTED
                        )
                    }
                    // Set only after the user refuses the system dialog, so the option to continue
                    // without notifications appears only once they have been asked.
                    var denied by remember { mutableStateOf(false) }
                    // The contract's result is true when permission is granted, so granted and
                    // denied always hold opposite values after an answer.
                    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
                        granted = it
                        denied = !it
                    }
                    // Once permission is granted, only the continue button is shown, and the
                    // request button disappears.
                    if (granted) {
                        Button(onClick = next, content = notificationsGrantedContinueLabel)
                    } else {
                        Button(onClick = { launcher.launch(Manifest.permission.POST_NOTIFICATIONS) }) {
                            Text("Allow Notifications")
                        }
                        if (denied) {
                            OutlinedButton(onClick = next, content = continueWithoutNotificationsLabel)
                        }
                    }
                }
            }
            else -> {
                StepText("All Set", "You're ready to mount your first image.")
                // apply() updates the in-memory preferences before returning, so code run by
                // onFinish already reads setup_complete as true.
                Button(
                    onClick = {
                        context.getSharedPreferences("iso_drive_prefs", Context.MODE_PRIVATE)
                            .edit().putBoolean("setup_complete", true).apply()
                        onFinish()
                    },
                    content = startUsingLabel
                )
            }
        }
    }
}

/** Title and body text of one wizard step. */
@Composable
private fun StepText(title: String, body: String) {
    // The three children go straight into the caller's Column, so its 16dp spacing applies between
    // them too. Body, spacer and the next button end up 16 + 8 + 16 = 40dp apart.
    Text(title, style = MaterialTheme.typography.headlineMedium)
    Text(body, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.fillMaxWidth())
    Spacer(Modifier.height(8.dp))
}
