/*
 * Receives Firebase Cloud Messaging callbacks and passes them to the app's shared notification
 * handler. A refreshed token is saved to the "appInfo" preferences and then pushed to the server.
 * Each incoming message's data map goes to processNotificationData.
 */
package com.elsario.zoomrx.fcm

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.elsario.zoomrx.Constants
import com.elsario.zoomrx.ZoomRxApp
import com.elsario.zoomrx.log.ZLog

open class FCMEventListener : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        val appContext = (applicationContext as ZoomRxApp)

        val sharedPref = appContext.getSharedPreferences("appInfo", MODE_PRIVATE)
        with (sharedPref.edit()) {
            putString(Constants.FCM_TOKEN_KEY, token)
            apply()
        }
        // The token is saved first so that it is kept even when updateTokenOnServer sends nothing
        // because no credential is saved.
        val notificationHandler = appContext.appContainer.notificationHandler
        notificationHandler.updateTokenOnServer()

        ZLog.debug("FCM Token refreshed")

    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        val appContext = applicationContext as ZoomRxApp
        val notificationHandler = appContext.appContainer.notificationHandler
        notificationHandler.processNotificationData(remoteMessage.data)
    }

}
