/*
 * Drives the app's create-image dialog with Compose UI test actions and checks each outcome three
 * ways: the file on disk, the texts on screen, and the notifications posted as read from
 * Robolectric's shadow notification manager. openDialog grants the notification permission,
 * creates any listed files in isoDir, launches the app and taps the dialog's button. start then
 * fills the name and size fields, picks a unit and confirms. Each test waits for asynchronous work
 * with idleUntil or waitUntil before it asserts, and closeApps runs after every test.
 */
package sh.sar.isodroid

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Job 7: creating a blank image from the main screen's "+" dialog. */
@RunWith(AndroidJUnit4::class)
class CreateImgTest {
    /**
     * An empty rule starts no activity itself; the app is launched separately, and the rule finds
     * and drives its composition.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun tearDown() = closeApps()

    /**
     * A getter, so each read returns the notifications posted at that moment, not an earlier
     * snapshot.
     */
    private val notes get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private fun Notification.title() = extras.getString(Notification.EXTRA_TITLE)
    /**
     * Checks for matches instead of asserting, so it can be polled inside waitUntil without
     * throwing.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Opens the dialog with "+", the top bar's first action (it has no content description). */
    private fun openDialog(files: List<String> = emptyList()) {
        freshInstall(rootGranted = true)
        shadowOf(app as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        isoDir.mkdirs()
        files.forEach { File(isoDir, it).createNewFile() }
        launchApp()
        // Waits for the list to load: the first created file name, or the empty-list message when
        // no files were created.
        compose.waitUntil(20_000) { shown(files.firstOrNull() ?: "No ISO/IMG files found") }
        compose.onNode(hasClickAction() and hasAnySibling(hasContentDescription("Download")) and
            hasAnySibling(hasContentDescription("Settings"))).performClick()
    }

    /**
     * Text fields in tree order: index 0 is the name and index 1 is the size.
     */
    private fun field(i: Int) = compose.onAllNodes(hasSetTextAction())[i]

    private fun start(name: String, size: String, unit: String) {
        field(0).performTextInput(name)
        field(1).performTextInput(size)
        compose.onNodeWithText(unit).performClick()
        compose.onNodeWithText("OK").performClick()
    }

    /** "disk", 130 MB: a progress notification, then the zeroed file is listed. */
    @Test
    fun createsBlankImage() {
        openDialog()
        start("disk", "130", "MB")
        var progress = false
        // The progress notification can be replaced before the final one appears, so seeing it on
        // any poll is latched into progress.
        idleUntil {
            progress = progress || notes.any { it.title() == "Creating disk.img" }
            notes.any { it.title() == "Image created" }
        }
        assertTrue(progress)
        compose.waitUntil(20_000) { shown("Image created successfully") }
        val img = File(isoDir, "disk.img")
        // 130 MB is 130 × 1,048,576 = 136,314,880 bytes, so MB here counts 1,048,576 bytes.
        assertEquals(136314880L, img.length())
        // 1 shl 20 gives a 1,048,576-byte buffer; every byte read from the file must be zero.
        val buf = ByteArray(1 shl 20)
        img.inputStream().use { s ->
            while (true) { val n = s.read(buf); if (n < 0) break; assertTrue((0 until n).all { buf[it] == 0.toByte() }) }
        }
        compose.waitUntil(20_000) { shown("disk.img") }
        // Only the final notification is left, which shows the progress notification was removed.
        assertEquals(listOf("Image created"), notes.map { it.title() })
    }

    /** A "/" in the name, a taken name or a size of 0 keep OK disabled. */
    @Test
    fun badInputKeepsOkDisabled() {
        openDialog(listOf("taken.img"))
        val ok = compose.onNodeWithText("OK")
        field(0).performTextInput("a/b")
        field(1).performTextInput("1")
        compose.onNodeWithText("Invalid file name").assertExists()
        ok.assertIsNotEnabled()
        // "taken" clashes with the existing taken.img, and the dialog must report that it already
        // exists.
        field(0).performTextReplacement("taken")
        compose.onNodeWithText("already exists", substring = true).assertExists()
        ok.assertIsNotEnabled()
        field(0).performTextReplacement("new")
        ok.assertIsEnabled()
        field(1).performTextReplacement("0")
        ok.assertIsNotEnabled()
    }

    /**
     * 2 GB: the dialog shows the progress; Cancel stops the writing, hides the progress
     * notification and removes the file, and CreateImgBlock then reports the run as failed.
     */
    @Test
    fun cancelRemovesPartialFile() {
        openDialog()
        start("big", "2", "GB")
        idleUntil { notes.any { it.title() == "Creating big.img" } }
        // 2 GB is shown as 2048 MB. Excluding "0 MB / 2048 MB" proves some data was written before
        // Cancel is tapped.
        compose.onNode(hasText("MB / 2048 MB", substring = true) and !hasText("0 MB / 2048 MB")).assertExists()
        compose.onNodeWithText("Cancel").performClick()
        compose.waitUntil(20_000) { shown("Image creation cancelled") }
        compose.waitUntil(20_000) { shown("Failed to create image") }
        assertFalse(File(isoDir, "big.img").exists())
        // After the cancel, only the failure notification is left, and the progress notification
        // is gone.
        assertEquals(listOf("Image creation failed"), notes.map { it.title() })
    }
}
