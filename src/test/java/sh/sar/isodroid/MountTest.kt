package sh.sar.isodroid

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Mount (job 5) and eject (job 6) from the main screen with root granted. */
@RunWith(AndroidJUnit4::class)
class MountTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var scenario: ActivityScenario<MainActivity>
    private val b get() = File(isoDir, "b.iso")
    private fun lun(name: String) = StubDevice.lun(name).takeIf { it.exists() }?.readText()?.trim().orEmpty()
    private val notifications
        get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** A recomposer left by an open Activity keeps later tests' Compose from idling. */
    @After
    fun close() = scenario.close()

    /**
     * Starts the main screen over b.iso; with [mounted] the device already has it mounted, with
     * [staleBinary] an earlier extraction left a broken isodrive behind.
     */
    private fun launch(mounted: Boolean = false, staleBinary: Boolean = false) {
        freshInstall(rootGranted = true)
        if (staleBinary) File(app.filesDir, "bin").apply { mkdirs() }.resolve("isodrive").writeText("#!/bin/sh\n")
        isoDir.mkdirs()
        b.writeText("iso")
        if (mounted) StubDevice.lun("file").apply { parentFile!!.mkdirs() }.writeText(b.path)
        shadowOf(app as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor("b.iso")
    }

    private fun waitFor(text: String, present: Boolean = true) = compose.waitUntil(timeoutMillis = 20_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == present
    }

    private fun mountB(cdromOn: Boolean = false, readOnlyOff: Boolean = false, dontWarn: Boolean = false) {
        compose.onNodeWithText("b.iso").performClick()
        if (readOnlyOff) compose.onNodeWithText("Read-only").performClick()
        if (cdromOn) compose.onNodeWithText("CD-ROM mode").performClick()
        compose.onNodeWithText("Mount").performClick()
        if (dontWarn) compose.onNodeWithText("Don't warn again").performClick()
        compose.onNodeWithText("Continue").performClick()
    }

    /** Job 5: tap, keep read-only, pass the warning: LUN, header, Eject, notification, message. */
    @Test
    fun mountReadOnly() {
        launch()
        mountB()
        waitFor("Mounted successfully")
        assertEquals(b.path, lun("file"))
        assertEquals("1", lun("ro"))
        compose.onNodeWithText("Mounted: b.iso").assertExists()
        compose.onNodeWithText("Eject").assertExists()
        assertTrue(notifications.any { it.extras.getString("android.title") == "Mounted: b.iso" })
    }

    /** Job 5: a stale or truncated isodrive left from an earlier extraction is replaced. */
    @Test
    fun staleBinaryReplaced() {
        launch(staleBinary = true)
        mountB()
        waitFor("Mounted successfully")
        assertEquals(b.path, lun("file"))
    }

    /** Job 5's refusal: CD-ROM with read-only off mounts nothing. */
    @Test
    fun cdromNeedsReadOnly() {
        launch()
        mountB(cdromOn = true, readOnlyOff = true)
        waitFor("CD-ROM mode requires read-only")
        assertEquals("", lun("file"))
        compose.onNodeWithText("No image mounted").assertExists()
    }

    /** Jobs 5 and 6: "Don't warn again" holds for later mounts and ejects, also after a restart. */
    @Test
    fun dontWarnAgainSkipsWarning() {
        launch()
        mountB(dontWarn = true)
        waitFor("Mounted successfully")
        scenario.recreate()
        waitFor("Eject")
        compose.onNodeWithText("Eject").performClick()
        waitFor("Unmounted successfully")
        compose.onNodeWithText("USB Warning").assertDoesNotExist()
        compose.onNodeWithText("b.iso").performClick()
        compose.onNodeWithText("Mount").performClick()
        waitFor("Mounted: b.iso")
        compose.onNodeWithText("USB Warning").assertDoesNotExist()
    }

    /** Job 6: Eject after its warning clears the LUN; the button and the notification go. */
    @Test
    fun ejectButton() {
        launch(mounted = true)
        assertEquals(1, notifications.size)
        compose.onNodeWithText("Eject").performClick()
        compose.onNodeWithText("Continue").performClick()
        waitFor("Unmounted successfully")
        assertEquals("", lun("file"))
        compose.onNodeWithText("Eject").assertDoesNotExist()
        assertTrue(notifications.isEmpty())
    }

    /** Job 6: the mounted notification's eject action unmounts and the screen says so. */
    @Test
    fun notificationEject() {
        launch(mounted = true)
        notifications.single().actions[0].actionIntent.send()
        waitFor("Unmounted successfully")
        assertEquals("", lun("file"))
        waitFor("Eject", present = false)
        assertTrue(notifications.isEmpty())
    }
}
