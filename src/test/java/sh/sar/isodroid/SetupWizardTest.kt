/*
 * Walks the first-run setup wizard through its root and notification steps.
 * freshInstall(setupComplete = false) starts each test there, and the stub su either grants or
 * refuses. Robolectric shows no permission dialog, so answerPermission gives the answer by hand.
 * The first test also relaunches without a reset to check the wizard is skipped.
 */
package sh.sar.isodroid

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Job 2: the setup wizard, its root and notification steps, shown on the first start only. */
@RunWith(AndroidJUnit4::class)
class SetupWizardTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun tearDown() = closeApps()

    private fun tap(text: String) {
        // Steps appear only after earlier work finishes, so this waits up to 20 s for the exact
        // text before clicking.
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(text).performClick()
    }

    /** Answers the notification permission request as the system dialog would. */
    private fun answerPermission(scenario: ActivityScenario<MainActivity>, grant: Boolean) {
        // Lets the tap on Allow Notifications make its request before it is read.
        compose.waitForIdle()
        scenario.onActivity {
            val request = shadowOf(it).lastRequestedPermission
            // Fails with IllegalStateException unless the last request asked for
            // POST_NOTIFICATIONS alone.
            check(request.requestedPermissions.contentEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS)))
            // Granting in the shadow first keeps later permission checks in line with the result
            // passed below.
            if (grant) shadowOf(app as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        }
    }

    @Test
    fun grantedRootAndRefusedNotificationsThenMainOnNextStart() {
        freshInstall(setupComplete = false)
        val scenario = launchApp()
        tap("Get Started")
        tap("Grant Root Access")
        // Continue is tapped only once the granted status shows.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Root access granted").fetchSemanticsNodes().isNotEmpty() }
        tap("Continue")
        tap("Allow Notifications")
        answerPermission(scenario, grant = false)
        tap("Continue Without Notifications")
        tap("Start Using ISO Droid")
        compose.onNodeWithContentDescription("Download").assertExists()
        scenario.close()

        // There is no freshInstall before this launch, so what the wizard stored is kept. The
        // Download button with no "Get Started" shows the wizard is not shown again.
        launchApp()
        compose.waitForIdle()
        compose.onNodeWithContentDescription("Download").assertExists()
        compose.onNodeWithText("Get Started").assertDoesNotExist()
    }

    @Test
    fun refusedRootAndGrantedNotifications() {
        freshInstall(setupComplete = false, denyRoot = true)
        val scenario = launchApp()
        tap("Get Started")
        tap("Grant Root Access")
        // With su-deny present the grant fails, so the wizard offers to go on without root.
        tap("Continue Without Root")
        tap("Allow Notifications")
        answerPermission(scenario, grant = true)
        tap("Continue")
        tap("Start Using ISO Droid")
        // The denied root state is carried from the wizard to the main screen.
        compose.onNodeWithText("Root access denied").assertExists()
    }
}
