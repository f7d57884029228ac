/*
 * Runs as a WorkManager job that checks on an active voice question for TV recording and prompts
 * the user if the app is in the background. Input data carries a required "worker_id" and an
 * optional "notified" flag. The job does nothing unless the current PerxceptVoiceQuestion has the
 * same worker id. If the app is in the foreground, it schedules another check instead. Otherwise
 * the first run posts an "Are you still there?" notification with continue and stop broadcast
 * actions. A run with notified set, or one without notification permission, destroys the current
 * question instead.
 */
package com.elsario.zoomrx.worker

import android.app.ActivityOptions
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.elsario.zoomrx.AppContainerInterface
import com.elsario.zoomrx.MainActivity
import com.elsario.zoomrx.R
import com.elsario.zoomrx.ZoomRxApp
import com.elsario.zoomrx.log.ZLog
import com.elsario.zoomrx.nativeQuestion.PerxceptVoiceQuestion
import com.elsario.zoomrx.receiver.TVRecordingNotificationActionReceiver

class TvRecordingNotificationWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : Worker(appContext, workerParams) {

    val appContainer: AppContainerInterface = (appContext as ZoomRxApp).appContainer
    /**
     * A missing "worker_id" makes construction throw.
     */
    private val workerId = workerParams.inputData.getString("worker_id")!!
    private val notified: Boolean = workerParams.inputData.getBoolean("notified", false)

    override fun doWork(): Result {
        ZLog.debug("Starting TV recording notification worker")
        // A missing question or a different worker id means this job is stale, so it fails without
        // side effects.
        val question = PerxceptVoiceQuestion.currentQuestion?.takeIf { it.workerId == workerId } ?: run {
            ZLog.debug("Already recording stopped")
            return Result.failure()
        }
        // When the user is in the app, there is no need to prompt. The check is pushed back by the
        // second-alert delay, and this run reports failure.
        question.fragment?.activity?.takeUnless { it.isAppFromBackground }?.run {
            ZLog.debug("App in foreground")
            PerxceptVoiceQuestion.currentQuestion?.scheduleNotificationWorker(
                PerxceptVoiceQuestion.NotificationAlerts.SECOND_ALERT_DELAY,
                PerxceptVoiceQuestion.NotificationAlerts.ALERT_TIMEOUT
            )
            return Result.failure()
        }
        // A run with notified set destroys the question without checking notification permission.
        if (notified) {
            PerxceptVoiceQuestion.destroyCurrentInstance()
        } else if (!appContainer.notificationHandler.canShowNotification()) {
            ZLog.debug("Notification not permitted")
            PerxceptVoiceQuestion.destroyCurrentInstance()
            return Result.failure()
        } else {
            showNotification()
            ZLog.debug("Notification shown")
        }
        return Result.success()
    }

    fun showNotification() {
        val pendingIntent =
            when {
                // On Android 14 and later, tapping the notification passes options that allow the
                // activity to start from the background.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> {
                    PendingIntent.getActivity(
                        applicationContext, 0,
                        Intent(applicationContext, MainActivity::class.java),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                        ActivityOptions.makeBasic()
                            .setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED).toBundle()
                    )
                }
                else -> PendingIntent.getActivity(
                    applicationContext, 0,
                    Intent(applicationContext, MainActivity::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            }
        val callableIntent = Intent(applicationContext, TVRecordingNotificationActionReceiver::class.java).apply {
            action = "continue"
            putExtra("worker_id", workerId)
        }
        // Both broadcasts use request code 0 but differ by action, so they stay separate
        // PendingIntents. FLAG_UPDATE_CURRENT refreshes the worker_id extra on each post.
        val continuePendingIntent =
            PendingIntent.getBroadcast(applicationContext, 0, callableIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val stopCallableIntent = Intent(applicationContext, TVRecordingNotificationActionReceiver::class.java).apply {
            action = "stop"
            putExtra("worker_id", workerId)
        }
        val stopPendingIntent =
            PendingIntent.getBroadcast(applicationContext, 0, stopCallableIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val builder = NotificationCompat.Builder(applicationContext, "ZoomRx-Alerts")
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_zoomrx_tv)
                .setColor(Color.rgb(0, 0, 0))
                .setColorized(true)
                .setContentTitle("Are you still there?")
                .setContentText("Please confirm if you are still watching. The recording will automatically stop in few minutes")
                .setContentIntent(pendingIntent)
                .addAction(
                    NotificationCompat.Action.Builder(null, "I'm Still Watching", continuePendingIntent).build()
                )
                .addAction(
                    NotificationCompat.Action.Builder(null, "Stop Recording", stopPendingIntent).build()
                )

        with(NotificationManagerCompat.from(applicationContext)) {
            // A fixed id of 3 means a later alert replaces an earlier one rather than stacking.
            // The recording service's notification uses id 2.
            notify(3, builder.build())
        }
    }
}
