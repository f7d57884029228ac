/*
 * Turns push-message data into server status reports, background actions or a visible
 * notification, and keeps a file-backed backlog of status events. Incoming data enters at
 * processNotificationData, which reports "received" and then starts zip downloads or log uploads.
 * Any other message goes through shouldShowNotification before showNotification posts it on the
 * "ZoomRx-Updates" channel. Every status report passes through sendNotificationStatus and
 * updatePushStatus, whose request callback clears the "notification_events" file, and
 * hasNotificationEventBacklog mirrors whether that file has content. buildStickyNotification
 * separately builds the ongoing service notification.
 */
package com.elsario.zoomrx.fcm

import android.Manifest
import android.app.ActivityOptions
import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.databind.JsonNode
import com.elsario.zoomrx.AppContainerInterface
import com.elsario.zoomrx.Constants
import com.elsario.zoomrx.MainActivity
import com.elsario.zoomrx.R
import com.elsario.zoomrx.ZoomRxApp
import com.elsario.zoomrx.hybridZip.ZipDownloadUtil
import com.elsario.zoomrx.log.ZLog
import com.elsario.zoomrx.type.NativeWebRequest

open class NotificationHandler(private val appContext: ZoomRxApp) {

    /**
     * When true, shouldShowNotification drops every displayable message and reports it as
     * discarded; this class only reads the flag and never sets it.
     */
    var discardPushNotifications = false
    /**
     * Declared before hasNotificationEventBacklog because that initializer reads the backlog file
     * through appContainer during construction; swapping the two would reach an uninitialized
     * field.
     */
    private val appContainer: AppContainerInterface = appContext.appContainer

    // Initially true when backlog event data is already stored.
    var hasNotificationEventBacklog : Boolean = fetchNotificationEventBackLogData().isNotEmpty()

    /**
     * Below Android 13 there is no runtime notification permission, so this returns true there and
     * only areNotificationsEnabled can block posting.
     */
    private fun canPostNotifications(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ActivityCompat.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    }

    private fun areNotificationsEnabled() : Boolean {
        return NotificationManagerCompat.from(appContext).areNotificationsEnabled()
    }

    /**
     * Builds the ongoing notification for a running service on the low-importance "ZoomRx-Service"
     * channel. Tapping it opens MainActivity with the service type and the
     * from_service_notification extra. It uses the appContext parameter, not the field.
     */
    fun buildStickyNotification(appContext: ZoomRxApp, serviceType: Constants.ServiceType, messageResId: Int, iconId: Int, iconColor: Int?): Notification {
        val notificationIntent = Intent(appContext, MainActivity::class.java).apply {
            putExtra("service", serviceType)
            putExtra("from_service_notification", true)
        }

        val builder = NotificationCompat.Builder(appContext, "ZoomRx-Service")
        val launchPendingIntent: PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val options = ActivityOptions.makeBasic().apply {
                pendingIntentBackgroundActivityStartMode = ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
            }
            // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent and
            // rewrite its extras. If two service notifications exist, tapping either one delivers
            // the service type from the latest build.
            PendingIntent.getActivity(appContext, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT, options.toBundle())
        } else {
            PendingIntent.getActivity(appContext, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }

        builder.setOngoing(true)
            .setSmallIcon(iconId)
            .setContentTitle(appContext.getString(R.string.app_name))
            .setContentText(appContext.getText(messageResId))
            .setContentIntent(launchPendingIntent)

        // With a null color the platform's default tint is kept and the notification is not
        // colorized.
        if(iconColor != null) {
            builder.setColor(iconColor)
            builder.setColorized(true)
        }

        return builder.build()
    }

    open fun updateTokenOnServer() {
        // If user credential is saved, then it means user is already logged-in and has token. Let's update the new FCM token on server.
        if (appContainer.userManager.isCredentialSaved) {
            val nwReq = NativeWebRequest().apply {
                url = "clients/updateDeviceInformation"
            }
            // The request is finished inside the getLoginJson callback, so it is sent only once
            // the login JSON is produced, with that JSON as its body.
            appContainer.zrxJsonGenerator.getLoginJson(null) { loginJSON ->
                nwReq.apply {
                    postData = loginJSON
                    sendLater = true
                    overwrite = true
                }
                appContainer.requestHandler.sendWsRequest(nwReq, false)
            }
        }
    }

    /**
     * Only the data payload is read: "notificationData" holds the text to display, and
     * "notificationMetaData" holds the server JSON that is passed along in each status report.
     */
    fun processNotificationData(remoteMsgData: MutableMap<String, String>?) {
        val notification = remoteMsgData?.get("notificationData")
        val serverData = remoteMsgData?.get("notificationMetaData")
        try {
            // Unparsable metadata throws here and lands in the catch, which only logs, so no
            // received status is sent either.
            val serverDataJson = appContainer.objectMapper.readValue(serverData, JsonNode::class.java)
            // Status 3: received
            sendNotificationStatus(3, serverData)
            ZLog.debug("Push Notification RECEIVED")
            // path().asText() yields "" for a missing action, so messages without one fall through
            // to the display branch.
            if(serverDataJson.path("action").asText() == "zips") {
                val zipDownloadUtil = ZipDownloadUtil(appContext)
                zipDownloadUtil.startDownload(serverDataJson)
            } else if(serverDataJson.path("action").asText() == "uploadLogs") {
                ZLog.uploadLogFilesToServer(appContext)
            } else if (notification != null && notification.isNotEmpty() && shouldShowNotification(serverDataJson)) {
                showNotification(notification, serverData, appContext)
            }
        } catch (e: Exception) {
            ZLog.exception("$notification, $serverData - ${e.message}")
        }
    }

    /**
     * Both checks must pass: the app-level notification switch and, on Android 13 and later, the
     * POST_NOTIFICATIONS grant.
     */
    fun canShowNotification(): Boolean {
        return (areNotificationsEnabled() && canPostNotifications())
    }

    /**
     * Checks run in a fixed order: OS permission, then the discard flag, then the login
     * requirement. A permission failure returns before any discard status is sent.
     */
    open fun shouldShowNotification(serverData: JsonNode?): Boolean {

        if(!canShowNotification())
            return false

        ZLog.debug("Notifications are permitted")

        if (discardPushNotifications) {
            // Discard notification if discardPushNotifications is true, i.e. no need to display when app is active
            val pnId : Int? = serverData?.path("pnId")?.asInt()
            // Status 7: discarded
            serverData?.run {
                // toString re-serializes the parsed JSON, so the status carries the node's JSON
                // text rather than the original string.
                sendNotificationStatus(7, toString())
            }


            ZLog.debug("Discarding push notification as app is active. PNID : $pnId")
            return false
        }

        // A missing require_login reads as false, so the notification shows regardless of login.
        // Only an explicit true, for example {"require_login":true} with no saved credential,
        // leads to the discard below. Null metadata also reaches the credential check.
        if (serverData != null && !serverData.path("require_login").asBoolean()) {
            return true
        }

        if(!appContainer.userManager.isCredentialSaved) {
            ZLog.debug("Discarding notification as user is LOGGED OUT")
            return false
        }

        return true
    }

    open fun showNotification(notification: String, serverData: String?,
                              appContext: ZoomRxApp)
    {
        var title : String = appContext.getString(R.string.default_notification_title)

        var notificationBody : String = notification
        try {
            val notificationJson = appContainer.objectMapper.readValue(notification, JsonNode::class.java)
            // If parsing succeeds but "body" is missing, the body becomes "" and the notification
            // shows no text. The raw string is kept as the body only when parsing throws.
            notificationBody = notificationJson.path("body").asText()
            title = notificationJson.path("title").asText()

        } catch (exception : Exception) {
            // Non-JSON notification text is used as the body as it is
            if (exception is JsonParseException) {
                ZLog.debug("JSON Parse exception while processing notification: $notification, $serverData")
            }
            ZLog.exception(exception)
        }

        // Tapping the notification opens MainActivity carrying the displayed body and the raw
        // metadata string under these keys.
        val notificationIntent = Intent(appContext, MainActivity::class.java).apply {
            putExtra("from_notification", true)
            putExtra("notification_data", notificationBody)
            putExtra("server_data", serverData)
        }


        // Create a PendingIntent; request code 1 keeps it apart from the service notification's (0)
        val pendingIntent: PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val options = ActivityOptions.makeBasic().apply {
                pendingIntentBackgroundActivityStartMode = ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
            }
            PendingIntent.getActivity(appContext, 1, notificationIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT, options.toBundle())
        } else {
            PendingIntent.getActivity(appContext, 1, notificationIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }

        // Swiping the notification away broadcasts to NotificationDismissedReceiver, which reads
        // "from_notification" and "notificationData" and reports status 5.
        val deleteIntent = Intent(appContext, NotificationDismissedReceiver::class.java).apply {
            putExtra("from_notification", true)
            putExtra("notificationData", serverData)
        }
        // Request code 0 does not collide with the service notification's 0, because broadcast and
        // activity PendingIntents are kept apart by type.
        val deletePendingIntent = PendingIntent.getBroadcast(appContext, 0, deleteIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        val builder = Notification.Builder(appContext, "ZoomRx-Updates")// Notification channels are mandatory from API level 26
            .setSmallIcon(R.drawable.ic_zoomrx_tv)
            .setColor(Color.rgb(0,0,0))
            .setColorized(true)
            .setContentTitle(title.ifEmpty {  appContext.getString(R.string.default_notification_title) })
            .setAutoCancel(true)
            .setContentText(notificationBody)
            .setContentIntent(pendingIntent)
            .setDeleteIntent(deletePendingIntent)
            .setStyle(Notification.BigTextStyle()
                .bigText(notificationBody))

        // Fixed ID: a new notification replaces the previous one.
        NotificationManagerCompat.from(appContext).notify(1, builder.build())
    }

    /**
     * The callback clears the backlog file through the container's handler, which need not be this
     * instance. It does so after any status request, not only after backlog sends.
     */
    open fun updatePushStatus(postData: String) {
        val request = NativeWebRequest().apply {
            authenticate = false
            url = "sentPushNotifications/updatePushStatus"
            this.postData = postData
        }
        appContainer.requestHandler.sendWsRequest(request, false, {
            appContainer.notificationHandler.clearNotificationEventBacklogs()
        })

    }

    open fun sendNotificationStatus(status: Int, serverData: String?) {
        // A null from getNotificationStatusData ends the call, so nothing is sent for that status.
        val pushStatusJSON = appContainer.zrxJsonGenerator.getNotificationStatusData(status, serverData) ?: return
        updatePushStatus(pushStatusJSON)
    }

    open fun sendNotificationBacklogEvents() {
        // The flag spares a file read when nothing is stored; the whole file content is posted
        // unchanged as one request body.
        if(!hasNotificationEventBacklog) return
        val notificationData = fetchNotificationEventBackLogData()
        updatePushStatus(notificationData)
    }

    open fun clearNotificationEventBacklogs() {
        ZLog.debug("Clearing notification backlog data.")
        // Clear events data
        appContainer.fileHandler.writeDataToAppSpecificFile("", "notification_events")
        hasNotificationEventBacklog = false
    }

    fun addNotificationEventToBacklog(notificationData: String) {
        // An empty string is rejected because an empty file means there is no backlog.
        if(notificationData == "") return
        ZLog.debug("Adding notification event to event backlog data.")
        appContainer.fileHandler.writeDataToAppSpecificFile(notificationData, "notification_events")
        hasNotificationEventBacklog = true
    }

    open fun fetchNotificationEventBackLogData(): String {
        return appContainer.fileHandler.readStringDataFromAppSpecificFile("notification_events")
    }

}
