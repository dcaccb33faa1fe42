package sh.sar.isodroid

import android.Manifest
import android.app.Application
import android.provider.Settings
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Job 9: the settings screen and its ISO folder browser (tall enough to show all of Settings). */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h1000dp")
class SettingsTest {
    // The browser's listing then resumes on the main thread as on a phone; the default test
    // dispatcher resumes it on the shell's IO thread, where its state writes may never show.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    @After
    fun tearDown() = closeApps()

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun await(text: String) = compose.waitUntil(20_000) { shown(text) }
    private fun tap(text: String) = compose.onNodeWithText(text).performClick()

    /** Launches the main screen, waits for [ready] and opens Settings. */
    private fun openSettings(ready: String) = launchApp().also {
        await(ready)
        compose.onNodeWithContentDescription("Settings").performClick()
    }

    /** Settings shows the folder, root and notification status, the warning switch and the version. */
    @Test
    fun showsSettingsAndGoesBack() {
        freshInstall(rootGranted = true)
        shadowOf(app as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val scenario = openSettings("No ISO/IMG files found")
        for (text in listOf(isoDir.path, "Granted", "Enabled", "USB connection warning", "Version 1.7")) {
            compose.onNodeWithText(text).assertExists()
        }
        compose.onNodeWithContentDescription("Back").performClick()
        await("No ISO/IMG files found")
        compose.onNodeWithContentDescription("Settings").performClick()
        await("Version 1.7")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        await("No ISO/IMG files found")
    }

    /** The browser starts at the ISO folder; the chosen folder is listed and kept after a restart. */
    @Test
    fun picksIsoFolder() {
        freshInstall(rootGranted = true)
        val sub = File(isoDir, "sub").apply { mkdirs() }
        File(sub, "other.iso").createNewFile()
        File(isoDir, "a.iso").createNewFile()
        openSettings("a.iso")
        tap("ISO Directory")
        await("sub")
        compose.onNodeWithText("a.iso").assertExists()
        tap("..")
        await("isodroid")
        tap("isodroid")
        await("sub")
        tap("sub")
        await("other.iso")
        tap("Select")
        await(sub.path)
        compose.onNodeWithContentDescription("Back").performClick()
        await("other.iso")
        compose.onNodeWithText("a.iso").assertDoesNotExist()
        closeApps()
        launchApp()
        await("other.iso")
    }

    /** A long press deletes a folder the app made; other folders and the ISO folder are refused. */
    @Test
    fun deletesOnlyAppFolders() {
        freshInstall(rootGranted = true)
        val made = File(isoDir.parentFile, "made").apply { mkdirs() }
        File(made, ".isodroiddir").createNewFile()
        File(isoDir.parentFile, "other").mkdirs()
        openSettings("No ISO/IMG files found")
        tap("ISO Directory")
        await("..")
        tap("..")
        await("made")
        for ((name, toast) in listOf(
            "other" to "Can't delete this directory — it wasn't created by ISO Droid",
            "isodroid" to "Can't delete your current ISO directory. Change it first, then try again."
        )) {
            compose.onNodeWithText(name).performTouchInput { longClick() }
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }
        assertFalse(shown("Delete folder?"))
        compose.onNodeWithText("made").performTouchInput { longClick() }
        tap("Delete")
        compose.waitUntil(20_000) { shown("other") && !shown("made") }
        assertFalse(made.exists())
        assertTrue(File(isoDir.parentFile, "other").exists() && isoDir.exists())
    }

    /** Turning the USB warning back on makes the next mount warn again. */
    @Test
    fun usbWarningBackOn() {
        freshInstall(rootGranted = true)
        app.getSharedPreferences("iso_drive_prefs", 0).edit().putBoolean("skip_usb_warning", true).commit()
        isoDir.mkdirs()
        File(isoDir, "a.iso").createNewFile()
        openSettings("a.iso")
        compose.onNode(isToggleable()).assertIsOff().performClick()
        compose.onNodeWithContentDescription("Back").performClick()
        await("a.iso")
        tap("a.iso")
        tap("Mount")
        compose.onNodeWithText("USB Warning").assertExists()
    }

    /** Without the permission the notification row opens the app's notification settings; without root the folder row asks for root. */
    @Test
    fun rowsAskForWhatIsMissing() {
        freshInstall()
        openSettings("Root access required")
        tap("Disabled. Tap to open system settings and enable notifications.")
        val intent = shadowOf(app as Application).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.action)
        assertEquals(app.packageName, intent.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        tap("ISO Directory")
        await("Granted")
        assertFalse(shown("Select ISO Directory"))
    }
}
