package sh.sar.isodroid

import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Jobs 3 and 4: root access from the header and Settings, and the file list of the ISO folder. */
@RunWith(AndroidJUnit4::class)
class FileListTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun tearDown() = closeApps()

    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** Job 3: a refused request says so in the header and Settings; a granted one probes and lists. */
    @Test
    fun rootDeniedThenGranted() {
        freshInstall(denyRoot = true)
        isoDir.mkdirs()
        File(isoDir, "x.iso").writeBytes(ByteArray(10))
        launchApp()
        waitFor("Grant Root Access")
        compose.onNodeWithText("Grant Root Access").performClick()
        waitFor("Root access denied")
        compose.onNodeWithContentDescription("Settings").performClick()
        waitFor("Denied. Open your root manager", substring = true)
        compose.onNodeWithContentDescription("Back").performClick()

        StubDevice.denyRoot(false)
        waitFor("Request Root Access")
        compose.onNodeWithText("Request Root Access").performClick()
        waitFor("x.iso")
        // The header's line, not the snackbar that may say the same at this moment.
        compose.onNode(hasText("Root access granted") and hasAnySibling(hasText("No image mounted"))).assertExists()
    }

    /** Job 4: a missing folder is made and shown empty; images are listed by name with sizes; pull reloads. */
    @Test
    fun missingFolderThenListAndPullToRefresh() {
        freshInstall(rootGranted = true)
        launchApp()
        waitFor("No ISO/IMG files found")
        compose.onNodeWithText(isoDir.absolutePath, substring = true).assertExists()
        assertTrue(File(isoDir, ".isodroiddir").exists())

        File(isoDir, "b.iso").writeBytes(ByteArray(3 shl 20))
        File(isoDir, "A.img").writeBytes(ByteArray(1536))
        File(isoDir, "notes.txt").writeText("x")
        compose.onNode(hasScrollAction()).performTouchInput { swipeDown() }
        waitFor("b.iso")
        compose.onNodeWithText("1.50 KB").assertExists()
        compose.onNodeWithText("3.00 MB").assertExists()
        compose.onNodeWithText("notes.txt").assertDoesNotExist()
        assertTrue(
            compose.onNodeWithText("A.img").getUnclippedBoundsInRoot().top <
                compose.onNodeWithText("b.iso").getUnclippedBoundsInRoot().top
        )
    }
}
