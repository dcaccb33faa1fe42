package sh.sar.isodroid

import android.content.Context
import android.os.Environment
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import sh.sar.isodroid.isodrive.IsoDriveManager
import sh.sar.isodroid.notification.NotificationHelper
import sh.sar.isodroid.root.RootManager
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

/** The default ISO folder of MainViewModel. */
val isoDir: File get() = File(Environment.getExternalStorageDirectory(), "isodroid")

/**
 * Each test starts as a new install: the process-wide singletons and the settings DataStore
 * would otherwise carry the previous test's application along.
 */
fun freshInstall(setupComplete: Boolean = true, rootGranted: Boolean = false, denyRoot: Boolean = false) {
    StubDevice.reset(denyRoot)
    for (owner in listOf(IsoDriveManager::class.java, NotificationHelper::class.java)) {
        owner.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }
    RootManager::class.java.getDeclaredField("rootGranted").apply { isAccessible = true }.set(RootManager, null)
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
