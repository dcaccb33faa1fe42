/*
 * Checks the downloads screen end to end: after a fresh install it taps the Download button,
 * checks two category headings, taps an entry and reads the Intent that Robolectric recorded
 * instead of opening a browser. It then presses back and checks the main screen is shown again.
 */
package sh.sar.isodroid

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Job 10: the downloads list by category; a tap opens the entry's link; back returns. */
@RunWith(AndroidJUnit4::class)
class DownloadsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun tearDown() = closeApps()

    @Test
    fun downloadsOpenLinkAndGoBack() {
        freshInstall()
        val scenario = launchApp()
        compose.onNodeWithContentDescription("Download").performClick()
        compose.onNodeWithText("Linux").assertExists()
        compose.onNodeWithText("Desktop").assertExists()
        compose.onNodeWithText("Debian").performClick()
        // The shadow Application queues started Activities instead of running them, so the link's
        // Intent is read from there.
        val intent = shadowOf(app as Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://www.debian.org/distrib/"), intent.data)

        // Back goes through the Activity's OnBackPressedDispatcher, as a system back would, inside
        // onActivity on the main thread.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithContentDescription("Download").assertExists()
        compose.onNodeWithText("Debian").assertDoesNotExist()
    }
}
