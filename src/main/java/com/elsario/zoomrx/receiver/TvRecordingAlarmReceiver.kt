/*
 * Runs when a weekly TV recording reminder alarm fires. It reads the user id and the scheduled day
 * and time from the intent. If that user is no longer the signed-in one, it drops every reminder.
 * Otherwise it re-arms next week's alarm before deciding whether to notify. A notification is
 * posted only when no recording is running, the app is not in the foreground and the notification
 * handler allows it, and then a "tv_recording_reminder" event is logged. Tapping the notification
 * or START opens MainActivity, and DISABLE goes to TvRecordingReminderDisableReceiver.
 */
package com.elsario.zoomrx.receiver

import android.app.ActivityOptions
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.elsario.zoomrx.MainActivity
import com.elsario.zoomrx.R
import com.elsario.zoomrx.ZoomRxApp
import com.elsario.zoomrx.log.ZLog
import com.elsario.zoomrx.nativeQuestion.PerxceptVoiceQuestion

class TvRecordingAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {

        // A null context or intent makes the receiver return without rescheduling or notifying.
        if (intent != null && context != null) {

            val userId = intent.getStringExtra("user_id")
            val hour = intent.getIntExtra("hours", 0)
            val minutes = intent.getIntExtra("minutes", 0)
            // These defaults are passed unchanged to scheduleRecordingReminder, so an intent
            // missing these extras is re-armed for day 1 at 00:00.
            val dayOfWeek = intent.getIntExtra("day_of_week", 1)

            val app = context.applicationContext as ZoomRxApp
            val appContainer = app.getAppContainer()
            // A signed-out or different user loses all reminder alarms, with no reschedule or
            // notification.
            if (!appContainer.userManager.isCredentialSaved || appContainer.userManager.userId != userId) {
                PerxceptVoiceQuestion.cancelAllReminders(app) // cancel weekly reminder alarms for older user
                return
            }

            // This runs before the early returns below, so the weekly chain continues even when no
            // notification is shown.
            PerxceptVoiceQuestion.scheduleRecordingReminder(app, dayOfWeek, hour, minutes) //schedule reminders for next week

            val currentQuestion: PerxceptVoiceQuestion? = PerxceptVoiceQuestion.currentQuestion
            if (currentQuestion != null && currentQuestion.isRecorderRunning()) {
                ZLog.debug("Already recording in progress")
                return
            } else if (PerxceptVoiceQuestion.currentQuestion?.fragment?.activity?.isAppFromBackground == false) {
                ZLog.debug("App in foreground")
                return
            }

            // Either check skips both the notification and the analytics event.
            if (!appContainer.notificationHandler.canShowNotification()) {
                ZLog.debug("Notification not permitted")
                return
            } else if (appContainer.notificationHandler.discardPushNotifications) {
                ZLog.debug("Notification not shown as app is active")
                return
            }

            showNotification(app)

            // getTimeDifferenceInMinutes is given only the scheduled hour and minutes, and its
            // result is sent as the event's delay.
            val delay = PerxceptVoiceQuestion.getTimeDifferenceInMinutes(hour, minutes)
            ZLog.debug("Notification shown with delay (in minutes): $delay")

            val bundle = Bundle()
            bundle.putString("action", "reminder_shown")
            bundle.putInt("delay", delay)
            appContainer.userManager.clientId?.let {
                bundle.putInt("client_id", it.toInt())
            }
            appContainer.analyticsHandler.logEvent("tv_recording_reminder", bundle)

        }

    }

    fun showNotification(appContext: ZoomRxApp) {

        // open main activity on click
        val activityIntent = Intent(appContext, MainActivity::class.java).apply {
            putExtra("from_notification", true)
            putExtra("scheduled_tv_recording", true)
        }

        // From Android 14 the options explicitly allow this PendingIntent to start the activity
        // while the app is in the background, and older versions take the plain call.
        val pendingOpenIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val bundle = ActivityOptions.makeBasic()
                .setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED)
                .toBundle()
            PendingIntent.getActivity(
                appContext, 0, activityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                bundle
            )
        } else {
            PendingIntent.getActivity(
                appContext, 0, activityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        //disable push notifications action
        val disableIntent = Intent(appContext, TvRecordingReminderDisableReceiver::class.java).apply {
            putExtra("action", "disable")
        }
        // Request code 0 is also used for the activity intent, but activity and broadcast
        // PendingIntents are distinct, so the two do not overwrite each other.
        val disablePendingIntent =  PendingIntent.getBroadcast(appContext, 0, disableIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val builder = NotificationCompat.Builder(appContext, "ZoomRx-Alerts")
            .setAutoCancel(true)
            .setSmallIcon(R.drawable.ic_zoomrx_tv)
            .setColor(Color.rgb(0, 0, 0))
            .setColorized(true)
            .setContentTitle("Get Paid to Watch TV!")
            .setContentText("Remember to capture your TV time with ZoomRx TV")
            .setContentIntent(pendingOpenIntent)
            .addAction(
                NotificationCompat.Action.Builder(null, "START", pendingOpenIntent).build()
            ).addAction(
                NotificationCompat.Action.Builder(null, "DISABLE TV REMINDERS", disablePendingIntent).build()
            )

        with(NotificationManagerCompat.from(appContext)) {
            // Id 3 is the id both other receivers cancel to dismiss this notification.
            notify(3, builder.build())
        }

    }

}
