/*
 * Handles the buttons on the TV recording notification: "continue" keeps recording and any other
 * action, including none, stops it. After dismissing notification id 3, it touches
 * PerxceptVoiceQuestion.currentQuestion only when the intent's worker_id equals that question's
 * workerId, so a notification from an earlier question changes nothing. Continue re-arms the
 * question's notification worker with the second-alert delay and timeout, and stop destroys the
 * current instance. Both paths log the action.
 */
package com.elsario.zoomrx.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationManagerCompat
import com.elsario.zoomrx.ZoomRxApp
import com.elsario.zoomrx.log.ZLog
import com.elsario.zoomrx.nativeQuestion.PerxceptVoiceQuestion

/**
 *  [TVRecordingNotificationActionReceiver] handles the action performed by the user upon clicking on one of the buttons
 *  present on the notification
 */
class TVRecordingNotificationActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {

        val eventName = "TV_REC_NOTIFICATION_ACTION"
        val extra = intent.extras
        val app = context.applicationContext as ZoomRxApp
        val appContainer = app.getAppContainer()
        val actionContinue = intent.action == "continue" //continuing the current question
        // A missing worker_id becomes "0", which matches only a current question whose workerId is
        // "0".
        val workerId = extra?.getString("worker_id") ?: "0"

        with(NotificationManagerCompat.from(app)) {
            cancel(3)
        }

        val bundle = Bundle()
        if (actionContinue) {
            ZLog.debug("User clicked continue on the notification")

            val currentQuestion = PerxceptVoiceQuestion.currentQuestion
            // With no current question the right side is null, so the check fails and nothing is
            // rescheduled.
            if (workerId == currentQuestion?.workerId){
                PerxceptVoiceQuestion.currentQuestion?.scheduleNotificationWorker(
                    PerxceptVoiceQuestion.NotificationAlerts.SECOND_ALERT_DELAY,
                    PerxceptVoiceQuestion.NotificationAlerts.ALERT_TIMEOUT
                )
            }

            bundle.putString("action", "continue")
        } else {
            ZLog.debug("User stopped recording through the notification")

            val currentQuestion = PerxceptVoiceQuestion.currentQuestion
            if (workerId == currentQuestion?.workerId){
                PerxceptVoiceQuestion.destroyCurrentInstance()
            }

            bundle.putString("action", "stop")
        }
        appContainer.analyticsHandler.logEvent(eventName, bundle)
    }

}
