package sh.sar.isodroid

import android.content.Context
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import sh.sar.isodroid.isodrive.IsoDriveManager
import sh.sar.isodroid.notification.NotificationHelper
import sh.sar.isodroid.root.RootManager
import sh.sar.isodroid.viewmodel.MainViewModel
import sh.sar.isodroid.viewmodel.dataStore

/** The stand-in device of stubs/su and stubs/isodrive, in the folder that the build sets. */
object StubDevice {
    val dir = File(System.getenv("ISODROID_STUB_DIR"))

    fun lun(name: String) = File(dir, "sys/kernel/config/usb_gadget/g1/functions/mass_storage.0/lun.0/$name")

    /** Fresh device; with [denyRoot] su refuses as a denied grant does. */
    fun reset(denyRoot: Boolean = false) {
        dir.deleteRecursively()
        dir.mkdirs()
        if (denyRoot) File(dir, "su-deny").createNewFile()
    }

    fun denyRoot(deny: Boolean) {
        File(dir, "su-deny").let { if (deny) it.createNewFile() else it.delete() }
    }
}

val app: Context get() = ApplicationProvider.getApplicationContext()

/**
 * The default ISO folder of MainViewModel. Its companion fixes the path on first use, in the first
 * test of the JVM, so later tests' own external storage folders are not it.
 */
val isoDir: File get() = File(MainViewModel.DEFAULT_ISO_DIRECTORY)

/**
 * Each test starts as a new install: the process-wide singletons and the settings DataStore
 * would otherwise carry the previous test's application along.
 */
fun freshInstall(setupComplete: Boolean = true, rootGranted: Boolean = false, denyRoot: Boolean = false) {
    StubDevice.reset(denyRoot)
    isoDir.deleteRecursively()
    for (owner in listOf(IsoDriveManager::class.java, NotificationHelper::class.java)) {
        owner.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }
    RootManager::class.java.getDeclaredField("rootGranted").apply { isAccessible = true }.set(RootManager, null)
    // The view model factory keeps the first test's Application, and with it that test's files.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
    runBlocking { (app as android.app.Application).dataStore.edit { it.clear() } }
    app.getSharedPreferences("iso_drive_prefs", Context.MODE_PRIVATE).edit()
        .putBoolean("setup_complete", setupComplete)
        .putBoolean("root_granted", rootGranted)
        .commit()
}

/** Runs the main looper until [done] holds; the app's shell work runs on other threads meanwhile. */
fun idleUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

private val launched = mutableListOf<ActivityScenario<MainActivity>>()

/** Starts the launcher Activity as the user does; [closeApps] ends it after the test. */
fun launchApp(): ActivityScenario<MainActivity> =
    ActivityScenario.launch(MainActivity::class.java).also { launched += it }

/** An Activity left open would keep its composition running into the next test. */
fun closeApps() {
    launched.forEach { it.close() }
    launched.clear()
}
