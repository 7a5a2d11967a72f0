/*
 * Posts an ongoing notification with a custom layout that shows the launcher icon and app label;
 * tapping it opens StartActivity. onCreate fetches the notification manager, and showNotification
 * uses it on every start command. The service cannot be bound.
 */
package com.pelrizo.happlaylet.service

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.photomohen.shijie.R
import com.pelrizo.happlaylet.activity.StartActivity

class NotifyService : Service() {
    override fun onBind(intent: Intent?): IBinder? {
        // Returning null refuses binding, so the service is used only through start commands.
        return null
    }

    private var notificationManager: NotificationManager? = null

    override fun onCreate() {
        super.onCreate()
        // The cast is nullable, so later calls go through ?. and are skipped if no manager is
        // returned.
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        showNotification()
        return super.onStartCommand(intent, flags, startId)
    }

    @SuppressLint("WrongConstant")
    private fun showNotification() {
        // Any failure while building or posting the notification is swallowed, so onStartCommand
        // still returns normally.
        try {
            val channelId = "wzr_ccpsh"
            // Notification channels exist only from API 26 (O); on older versions the builder
            // ignores the channel id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationChannel = NotificationChannel(
                    channelId, "wzrcch",
                    NotificationManager.IMPORTANCE_DEFAULT
                )
                // The channel has no sound. Creating a channel whose id already exists only
                // updates its name, so repeating this on every start is harmless.
                notificationChannel.setSound(null, null)
                notificationManager?.createNotificationChannel(notificationChannel)
            }
            @SuppressLint("RemoteViewLayout") val notification_view =
                RemoteViews(packageName, R.layout.layout_notify)
            notification_view.setImageViewResource(R.id.img_logo, R.mipmap.ic_launcher)
            notification_view.setTextViewText(R.id.tv_pname, getAppLabel())
            val targetIntent = Intent(this, StartActivity::class.java)
            // Request code 1 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on each call
            // and updates its intent.
            val pendingIntent = PendingIntent.getActivity(
                this, 1, targetIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
            val notification: Notification = NotificationCompat.Builder(this, channelId)
                .setCustomContentView(notification_view)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(false)
                .setContentIntent(pendingIntent)
                .build()
            // Keep the notification from being swiped away
            notification.flags = Notification.FLAG_ONGOING_EVENT
            // The id is always 1, so each start replaces the earlier notification instead of
            // adding a new one.
            notificationManager?.notify(1, notification)
        } catch (ignore: Throwable) {
        }
    }

    /**
     * Returns the label the package manager reports for this app, or an empty string if the
     * package lookup throws NameNotFoundException.
     */
    fun getAppLabel(): String {
        val pm: PackageManager = packageManager
        var ai: ApplicationInfo? = null
        var applicationName: String? = null
        try {
            ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            applicationName = pm.getApplicationLabel(ai).toString()
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return applicationName ?: ""
    }
}
