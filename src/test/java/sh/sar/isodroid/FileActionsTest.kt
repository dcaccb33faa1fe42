/*
 * Tests rename and delete from a file's long-press menu. Each test first calls longPressB, which
 * sets up the scenario field that close needs. longPressB seeds .iso files with root marked
 * granted and can fake a mount by writing b.iso's path into the stub LUN. Each test then checks
 * both the on-screen message and the files left on disk.
 */
package sh.sar.isodroid

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Job 8: rename and delete a file from its long-press menu, with root granted. */
@RunWith(AndroidJUnit4::class)
class FileActionsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var scenario: ActivityScenario<MainActivity>

    @After
    fun close() = scenario.close()

    /**
     * Only .iso names, sorted, so results compare with fixed ordered lists whatever order list()
     * returns.
     */
    private fun onDisk() = isoDir.list()!!.filter { it.endsWith(".iso") }.sorted()

    /**
     * Polls for up to 20 s until the text's presence equals present, so present = false waits for
     * a node to disappear.
     */
    private fun waitFor(text: String, present: Boolean = true) = compose.waitUntil(timeoutMillis = 20_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == present
    }

    /** Lists [names] (b.iso mounted with [mounted]) and long-presses b.iso. */
    private fun longPressB(vararg names: String, mounted: Boolean = false) {
        freshInstall(rootGranted = true)
        isoDir.mkdirs()
        names.forEach { File(isoDir, it).writeText("iso") }
        // A mount is faked by writing the image path into the LUN's file entry; its parent folders
        // are made because reset leaves the stub folder empty.
        if (mounted) StubDevice.lun("file").apply { parentFile!!.mkdirs() }.writeText(File(isoDir, "b.iso").path)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // When mounted, the header's "Mounted: b.iso" is waited for instead.
        waitFor(if (mounted) "Mounted: b.iso" else "b.iso")
        compose.onAllNodesWithText("b.iso").onFirst().performTouchInput { longClick() }
    }

    private fun renameTo(name: String) {
        compose.onNodeWithText("Rename").performClick()
        // The dialog's field is found by its set-text action and cleared first, so the typed name
        // replaces b.iso instead of being added to it.
        compose.onNode(hasSetTextAction()).run { performTextClearance(); performTextInput(name) }
        // The second Rename is the dialog's confirm button; the first opened the dialog from the
        // menu.
        compose.onNodeWithText("Rename").performClick()
    }

    /** Rename b.iso to c.iso: renamed on disk and in the list. */
    @Test
    fun rename() {
        longPressB("b.iso")
        renameTo("c.iso")
        waitFor("Renamed to c.iso")
        assertEquals(listOf("c.iso"), onDisk())
        waitFor("c.iso")
        waitFor("b.iso", present = false)
    }

    /** A taken name is refused and both files stay. */
    @Test
    fun renameToTakenName() {
        longPressB("b.iso", "c.iso")
        renameTo("c.iso")
        waitFor("File already exists: c.iso")
        assertEquals(listOf("b.iso", "c.iso"), onDisk())
    }

    /** Delete removes the file from disk and from the list. */
    @Test
    fun delete() {
        longPressB("a.iso", "b.iso")
        compose.onNodeWithText("Delete").performClick()
        // Same pattern as rename: the menu item, then the confirm button.
        compose.onNodeWithText("Delete").performClick()
        waitFor("Deleted b.iso")
        assertEquals(listOf("a.iso"), onDisk())
        waitFor("b.iso", present = false)
    }

    /** The mounted image's menu offers neither rename nor delete. */
    @Test
    fun mountedFileHasNoActions() {
        longPressB("b.iso", mounted = true)
        compose.onNodeWithText("Close").assertExists()
        compose.onNodeWithText("Rename").assertDoesNotExist()
        compose.onNodeWithText("Delete").assertDoesNotExist()
    }
}
