package sh.sar.isodroid.notification

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.io.File
import sh.sar.isodroid.MainActivity
import sh.sar.isodroid.R
import sh.sar.isodroid.data.MountStatus
import sh.sar.isodroid.data.MountType
import sh.sar.isodroid.ui.components.CreateImgProgress

/**
 * Posts the mounted notification (with its eject action) and the image creation notifications.
 */
class NotificationHelper private constructor(private val context: Context) {

    companion object {
        private const val CHANNEL_MOUNT = "mount_status"
        private const val CHANNEL_CREATE = "create_img"
        const val MOUNTED_NOTIFICATION_ID = 1
        const val PROGRESS_NOTIFICATION_ID = 2
        const val COMPLETE_NOTIFICATION_ID = 3

        @Volatile
        private var INSTANCE: NotificationHelper? = null

        fun getInstance(context: Context): NotificationHelper {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: NotificationHelper(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    private val manager = NotificationManagerCompat.from(context)

    init {
        manager.createNotificationChannels(
            listOf(
                NotificationChannel(CHANNEL_MOUNT, "Mount status", NotificationManager.IMPORTANCE_LOW),
                NotificationChannel(CHANNEL_CREATE, "Image creation", NotificationManager.IMPORTANCE_LOW)
            )
        )
    }

    fun showMountedNotification(status: MountStatus) {
        val eject = PendingIntent.getBroadcast(
            context, 0, Intent(context, EjectReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val mode = if (status.type == MountType.CDROM) "CD-ROM" else "Mass storage"
        val access = if (status.readOnly) "read-only" else "read-write"
        notify(
            MOUNTED_NOTIFICATION_ID,
            builder(CHANNEL_MOUNT)
                .setContentTitle("Mounted: ${File(status.path.orEmpty()).name}")
                .setContentText("$mode, $access")
                .setOngoing(true)
                .addAction(R.drawable.ic_eject, "Eject", eject)
        )
    }

    fun hideNotification() = manager.cancel(MOUNTED_NOTIFICATION_ID)

    fun showCreateProgressNotification(fileName: String, progress: Int, current: Long, total: Long) {
        notify(
            PROGRESS_NOTIFICATION_ID,
            builder(CHANNEL_CREATE)
                .setContentTitle("Creating $fileName")
                .setContentText(CreateImgProgress(bytesWritten = current, totalBytes = total).progressText)
                .setProgress(100, progress, false)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
        )
    }

    fun showCreateCompleteNotification(fileName: String, success: Boolean) {
        hideProgressNotification()
        notify(
            COMPLETE_NOTIFICATION_ID,
            builder(CHANNEL_CREATE)
                .setContentTitle(if (success) "Image created" else "Image creation failed")
                .setContentText(fileName)
                .setAutoCancel(true)
        )
    }

    fun hideProgressNotification() = manager.cancel(PROGRESS_NOTIFICATION_ID)

    private fun builder(channel: String): NotificationCompat.Builder {
        val open = PendingIntent.getActivity(
            context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        return NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(open)
    }

    // Without the notification permission nothing is posted; the app works on without it.
    private fun notify(id: Int, builder: NotificationCompat.Builder) {
        if (Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            manager.notify(id, builder.build())
        }
    }
}
