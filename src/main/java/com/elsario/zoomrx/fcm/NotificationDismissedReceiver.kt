/*
 * Handles the delete intent that NotificationHandler.showNotification attaches to its
 * notifications, and reports the swipe-away to the server as a dismissed status.
 */
package com.elsario.zoomrx.fcm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.elsario.zoomrx.ZoomRxApp
import com.elsario.zoomrx.log.ZLog

class NotificationDismissedReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.extras?.getBoolean("from_notification", false) == true) {
            val serverData = intent.extras?.getString("notificationData")
            val appContext = context.applicationContext as ZoomRxApp
            updateNotificationDeliveryStatus(appContext, serverData)
        }
    }

    /**
     * Nothing is sent when the notification carried no server metadata, so dismissals of such
     * notifications are not reported.
     */
    fun updateNotificationDeliveryStatus(appContext: ZoomRxApp, serverData: String?) {
        if (serverData == null || serverData.isEmpty())
            return
        val notificationHandler = appContext.appContainer.notificationHandler
        // Status 5: dismissed
        notificationHandler.sendNotificationStatus(5, serverData)
        ZLog.debug("Push Notification DISMISSED")
    }
}
