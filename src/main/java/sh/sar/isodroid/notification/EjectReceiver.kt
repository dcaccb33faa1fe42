package sh.sar.isodroid.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import sh.sar.isodroid.isodrive.IsoDriveManager
import sh.sar.isodroid.isodrive.MountEventBus

/**
 * The mounted notification's eject action: unmounts the image, then tells the app through
 * MountEventBus, whose collector refreshes the status and the notification.
 */
class EjectReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val pending = goAsync()
        CoroutineScope(Dispatchers.Main).launch {
            val manager = IsoDriveManager.getInstance(context)
            manager.initialize()
            if (manager.unmount().success) {
                MountEventBus.emitUnmounted()
            }
            pending.finish()
        }
    }
}
