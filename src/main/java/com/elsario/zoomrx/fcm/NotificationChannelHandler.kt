/*
 * Sets up the app's three notification channels and, on Android 13 and later, asks for the
 * notification permission. createNotificationChannels requests POST_NOTIFICATIONS through the
 * activity, then registers each channel through createChannel. createChannel adds vibration,
 * lights and lockscreen visibility according to importance and id. The channel ids must match the
 * ids the notification builders use, such as "ZoomRx-Updates" and "ZoomRx-Service" in
 * NotificationHandler.
 */
package com.elsario.zoomrx.fcm

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.activity.result.contract.ActivityResultContracts
import com.elsario.zoomrx.MainActivity
import com.elsario.zoomrx.R
import com.elsario.zoomrx.ZoomRxApp
import com.elsario.zoomrx.log.ZLog

class NotificationChannelHandler {

    companion object {

        fun createNotificationChannels(activity : MainActivity) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // AndroidX only allows registerForActivityResult before the activity is started,
                // so this must run while MainActivity is being created; the result is only logged.
                val resultLauncher = activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
                    ZLog.debug("Notification Permission ${if (isGranted) "granted" else "denied"}")
                }
                resultLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }

            val appContext = activity.applicationContext as ZoomRxApp

            val desc = appContext.getString(R.string.default_notification_channel_description)
            createChannel(appContext, "ZoomRx-Updates", "Updates", desc, NotificationManager.IMPORTANCE_HIGH)

            val desc2 = appContext.getString(R.string.service_notification_channel_description)
            createChannel(appContext, "ZoomRx-Service", "Unclassified", desc2, NotificationManager.IMPORTANCE_LOW)

            val desc3 = appContext.getString(R.string.alert_notification_channel_description)
            createChannel(appContext, "ZoomRx-Alerts", "Important Alerts", desc3, NotificationManager.IMPORTANCE_HIGH)
        }

        private fun createChannel(appContext:ZoomRxApp, channelId: String, channelName: String, desc : String, importance: Int) {
            val notificationChannel = NotificationChannel(channelId, channelName, importance).apply {
                description = desc
                setShowBadge(false)
            }

            // Vibration follows importance, so "ZoomRx-Updates" and "ZoomRx-Alerts" vibrate while
            // the low-importance "ZoomRx-Service" does not.
            if(importance == NotificationManager.IMPORTANCE_HIGH)
                notificationChannel.enableVibration(true)

            // Only the alerts channel shows full content on the lock screen and turns on lights.
            if (channelId == "ZoomRx-Alerts") {
                notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                notificationChannel.enableLights(true)
            }

            val notificationManager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(notificationChannel)
        }
    }

}
