package sh.sar.isodroid

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import sh.sar.isodroid.ui.screens.DownloadsScreen
import sh.sar.isodroid.ui.screens.MainScreen
import sh.sar.isodroid.ui.screens.SettingsScreen
import sh.sar.isodroid.ui.screens.SetupWizardScreen
import sh.sar.isodroid.viewmodel.MainViewModel

/**
 * The launcher Activity: the setup wizard on the first run, then the main screen, from which
 * Settings and Downloads open; back returns to the main screen.
 */
class MainActivity : ComponentActivity() {

    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        viewModel.initialize()
        val prefs = getSharedPreferences("iso_drive_prefs", Context.MODE_PRIVATE)
        setContent {
            MaterialTheme(colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme()) {
                Surface {
                    var screen by rememberSaveable {
                        mutableStateOf(if (prefs.getBoolean("setup_complete", false)) "main" else "setup")
                    }
                    BackHandler(enabled = screen == "settings" || screen == "downloads") { screen = "main" }
                    when (screen) {
                        "setup" -> SetupWizardScreen(viewModel = viewModel, onFinish = { screen = "main" })
                        "settings" -> SettingsScreen(viewModel = viewModel, onNavigateBack = { screen = "main" })
                        "downloads" -> DownloadsScreen(onNavigateBack = { screen = "main" })
                        else -> MainScreen(
                            viewModel = viewModel,
                            onNavigateToDownloads = { screen = "downloads" },
                            onNavigateToSettings = { screen = "settings" }
                        )
                    }
                }
            }
        }
    }
}
