/*
 * Records audio from the device microphone for a question type hosted in a web view, then uploads
 * each recording in the background and keeps reminder alarms for recording. Messages from the web
 * view enter through handleJsMessage, which starts, stops, pauses or plays back the single active
 * instance kept in currentQuestion. Each instance sets its output file, reacts to audio focus and
 * recorder events, and enqueues upload and alert work under names built from its workerId.
 * Recording state and the day's recorded total go back to the page through
 * sendRecordingStatusToWebView. Reminder settings from the page are stored in shared preferences
 * and turned into one alarm per weekday.
 */
package com.elsario.zoomrx.nativeQuestion

import android.app.ActivityOptions
import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.elsario.zoomrx.BaseFragmentNew
import com.elsario.zoomrx.MainActivity
import com.elsario.zoomrx.R
import com.elsario.zoomrx.ZoomRxApp
import com.elsario.zoomrx.log.ZLog
import com.elsario.zoomrx.receiver.TvRecordingAlarmReceiver
import com.elsario.zoomrx.util.Utils
import com.elsario.zoomrx.voice.AudioUtil
import com.elsario.zoomrx.worker.TvRecordingNotificationWorker
import com.elsario.zoomrx.worker.TvRecordingUploadWorker
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Each instance owns one recorder and player inherited from AudioUtil, writing AMR wideband audio;
 * isTutorial keeps the recording out of uploads, alerts and the daily total.
 */
class PerxceptVoiceQuestion(
    val fragment: BaseFragmentNew,
    val isTutorial: Boolean
) : AudioUtil(
    fragment.activity,
    AudioAttributes.USAGE_UNKNOWN,
    AudioAttributes.CONTENT_TYPE_MOVIE,
    MediaRecorder.OutputFormat.AMR_WB,
    MediaRecorder.AudioEncoder.AMR_WB,
    isTutorial,
    R.drawable.ic_zoomrx_tv
) {
    val appContext = fragment.activity.applicationContext as ZoomRxApp
    val appContainer = appContext.appContainer
    /**
     * Taken once at construction, so scheduleUploadWork can see that a different user has signed
     * in since the recording began.
     */
    private val userId = appContainer.userManager.userId
    /**
     * Starts as a random value from 1000 to 1099 and is soon replaced by the stored counter in
     * init. It names the unique upload and alert work, so scheduling again for the same instance
     * replaces the pending request.
     */
    var workerId = ((Math.random() * 100).toInt() + 1000).toString()
    /**
     * Elapsed-realtime value of the moment focus was lost during an interruption, or -1 when no
     * interruption is open.
     */
    private var audioFocusLostTimestamp = -1L
    /**
     * Collects every PAYLOAD sent by the page for this recording; the whole array is serialised
     * into each upload request.
     */
    private var serverPayload = appContainer.objectMapper.createArrayNode()

    /**
     * Passed to the upload worker as wave_id; it is copied by hand when an interruption restarts
     * the recording in a new instance.
     */
    internal var waveId: String? = null
    /**
     * Last action reported to the page; sendRecordingStatusToWebView reports STOP when there is no
     * instance.
     */
    internal var currentAction: String? = null

    init {
        // The counter wraps modulo 1000, so stored 999 gives workerId "999" and stores 0 for the
        // next instance. The write runs in the background, so workerId changes a little after
        // construction.
        CoroutineScope(Dispatchers.Default).launch {
            val workIdPrefs = appContext.getSharedPreferences(WORKER_ID_COUNTER, Context.MODE_PRIVATE)
            val currentCounter = workIdPrefs.getInt("COUNTER", 0)
            workerId = currentCounter.toString()
            workIdPrefs.edit().putInt("COUNTER", (currentCounter + 1) % 1000).apply()
        }
        // recordings are kept in their own directory under the user directory
        val perxceptDir = File(appContext.appContainer.fileHandler.userDirPath, TV_RECORDINGS_DIRECTORY)
        if (!perxceptDir.exists()) {
            perxceptDir.mkdirs()
        }
        // The file is named after the recording's start timestamp in seconds, the same value sent
        // to the upload worker as start_time after it is multiplied by 1000.
        setOutputFilePath(File(perxceptDir.absolutePath, "${audioFileTimestampInSecs}.amr").absolutePath)
        //register for the recording events
        registerRecordingListener(object : RecordingListener {
            // Runs only useful work when the recorder reports a saved file; an unsaved stop just
            // records the STOP action.
            override fun onStopRecording(isRecordingSaved: Boolean) {
                currentAction = RecordingActions.STOP
                if(isRecordingSaved) {
                    val notificationManager = NotificationManagerCompat.from(appContext)
                    // id of the recording notification
                    notificationManager.cancel(3)
                    // The instance is cleared before the duration is saved, so the status sent
                    // after saving counts this session once, from preferences, instead of also
                    // adding the live timer.
                    destroyCurrentInstance()
                    // No need to start the upload worker if there is no new audio recordings (for an instance).
                    saveDailyRecordingDuration(fragment, getRecordingDuration())
                    // The recorder has stopped by now, so the request carries the final duration
                    // and gets no initial delay unless another user is now signed in.
                    scheduleUploadWork()
                }
            }

            // Three outcomes: tutorials just stop; a transient interruption pauses and starts the
            // interruption clock; a lasting loss stops the recording and may post a notice.
            override fun onLostAudioFocus(isInterruption: Boolean) {
                // Focus changes while nothing is being recorded are ignored.
                if(recorder.isRunning == false) {
                    return
                }
                if(isTutorial) {
                    recorder.stopRecording()
                    return
                }
                if(isInterruption) {
                    recorder.pauseRecording()
                    currentAction = RecordingActions.STOP
                    sendRecordingStatusToWebView(fragment)
                    // onGainedAudioFocus uses this to measure how long the interruption lasted.
                    audioFocusLostTimestamp = SystemClock.elapsedRealtime()
                } else {
                    recorder.stopRecording()
                    notifyRecordingStop(AutoRecordingStopReason.LOST_AUDIO_FOCUS)
                }

            }

            // Resumes the paused recording, or, after a long interruption, throws this instance
            // away and starts a fresh recording with the same waveId.
            override fun onGainedAudioFocus() {
                if(isTutorial) {
                    return
                }
                // Both flags must show an open interruption; if only one does, the mismatch is
                // logged and nothing is resumed.
                if(recorder.audioFocusLost == false || audioFocusLostTimestamp == -1L) {
                    ZLog.exception("audioFocusLost(${recorder.audioFocusLost}) and audioFocusLostTimestamp(${audioFocusLostTimestamp}) has different values")
                    return
                }
                // Whole minutes by integer division: 61 minutes 59 seconds counts as 61, which is
                // over the limit of 60 and starts a new recording; exactly 60 minutes resumes the
                // old one.
                val interruptionIntervalInMins = (SystemClock.elapsedRealtime() - audioFocusLostTimestamp)/(60*1000)
                if(interruptionIntervalInMins > INTERRUPTION_INTERVAL_LIMIT_MINS) {
                    val waveIdData = waveId
                    destroyCurrentInstance()
                    // Replaces the shared currentQuestion, so later messages from the page reach
                    // the new recorder, not this released one.
                    currentQuestion = PerxceptVoiceQuestion(fragment, false)
                    currentQuestion?.waveId = waveIdData
                    currentQuestion!!.recorder.startRecordingInForeground { recordingStarted ->
                        if(recordingStarted) {
                            currentQuestion?.currentAction = RecordingActions.START
                        }
                        sendRecordingStatusToWebView(fragment)
                    }
                    ZLog.debug("Starting a new recording after interruption end")
                } else {
                    recorder.resumeRecording()
                    currentAction = RecordingActions.START
                    sendRecordingStatusToWebView(fragment)
                    ZLog.debug("Continuing the recording again after interruption end")
                }
                val params = Bundle()
                params.putLong("interval", interruptionIntervalInMins)
                appContainer.analyticsHandler.logEvent("TV_REC_INTERRUPTION_CONTINUE", params)
                // Closes the interruption so a later focus gain without a new loss fails the check
                // above.
                audioFocusLostTimestamp = -1L
            }
        })
        //register for playback events
        registerPlaybackListener(object: PlaybackListener {
            // Playback events only update the action reported to the page.
            override fun onPlaybackSuppressed() {
                currentAction = RecordingActions.PAUSE_PLAY
                sendRecordingStatusToWebView(fragment)
            }

            override fun onPlaybackEnd() {
                currentAction = RecordingActions.STOP_PLAY
                sendRecordingStatusToWebView(fragment)
            }
        })
    }

    /**
     * When the recording notification is still showing as the activity starts, the alert chain is
     * rebuilt with the shorter delay, replacing the pending chain under the same unique name.
     */
    override fun onActivityPreStart() {
        super.onActivityPreStart()
        // while the recording notification is still shown, schedule the next alert again
        val notificationManager = NotificationManagerCompat.from(appContext)
        val notificationExists = notificationManager.activeNotifications.firstOrNull { it.id == 3 } != null
        if(notificationExists) {
            scheduleNotificationWorker(NotificationAlerts.SECOND_ALERT_DELAY, NotificationAlerts.ALERT_TIMEOUT)
        }
    }

    /**
     * The message is shown as the notification text when recording stops on its own.
     */
    enum class AutoRecordingStopReason(val message: String) {
        LOST_AUDIO_FOCUS("Another app is playing audio. Press 'Tap to Start' in the ZoomRx app when you're ready to start recording"),
        PROCESS_KILLED("To resume, open the app and press 'Tap to Start'")
    }

    /**
     * Posts a notification that opens MainActivity, using the same id that onStopRecording
     * cancels. Nothing is posted while the recorder is paused or when notifications cannot be
     * shown.
     */
    override fun notifyRecordingStop(reason: AutoRecordingStopReason) {
        super.notifyRecordingStop(reason)
        /*
            if the recording is paused and if there is an interruption limit of 60mins, which will create
            a new recording outside the app
         */
        if(recorder.isPaused) {
            return
        }
        if(appContainer.notificationHandler.canShowNotification() == false) {
            return
        }
        val openApp = Intent(appContext, MainActivity::class.java)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

        // From API 34 the pending intent also carries an option that allows its activity to start
        // from the background.
        val pendingIntent = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val options = ActivityOptions.makeBasic().setPendingIntentBackgroundActivityStartMode(
                ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED).toBundle()
            PendingIntent.getActivity(appContext, 0, openApp, flags, options)
        } else {
            PendingIntent.getActivity(appContext, 0, openApp, flags)
        }
        val notificationBuilder = NotificationCompat.Builder(appContext, "ZoomRx-Alerts")
        notificationBuilder
            .setSmallIcon(R.drawable.ic_zoomrx_tv)
            .setColor(Color.rgb(0,0,0))
            .setColorized(true)
            .setAutoCancel(true)
            .setContentTitle("The ZoomRx app has stopped recording")
            .setContentText(reason.message)
            .setContentIntent(pendingIntent)

        val notificationManager = NotificationManagerCompat.from(appContext)
        notificationManager.notify(
            3,
            notificationBuilder.build()
        )
    }

    /**
     * Builds the upload request on a background coroutine and enqueues it as unique work named by
     * workerId with REPLACE, so only the latest request per recording remains. It runs on start,
     * on each extra payload and on a saved stop.
     */
    fun scheduleUploadWork() {
        CoroutineScope(Dispatchers.Default).launch {
            // While the recorder is running, duration is left null; the request built after the
            // stop carries the real duration.
            val inputData = Data.Builder()
                .put("wave_id", waveId)
                .put("user_id", userId)
                .put("worker_id", workerId)
                .put("start_time", audioFileTimestampInSecs*1000)
                .put("recording_file_path", getCurrRecordingFilePath())
                .put("duration", if(isRecorderRunning()) null else getRecordingDuration())
                .put("payload", appContainer.objectMapper.writeValueAsString(serverPayload))
                .build()

            val constraint = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val uploadRequestBuilder = OneTimeWorkRequest.Builder(TvRecordingUploadWorker::class.java)
                .setConstraints(constraint)
                .setInputData(inputData)
                .addTag(RECORDING_UPLOAD_WORKER_TAG)

            // An ongoing recording waits 60 minutes and backs off exponentially; a recording whose
            // user has changed waits 24 hours and backs off linearly; otherwise the upload may run
            // as soon as a network is connected.
            if(isRecorderRunning()) {
                uploadRequestBuilder
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, OngoingRecordingUploadWork.BACKOFF_DELAY)
                    .setInitialDelay(OngoingRecordingUploadWork.INITIAL_DELAY)
            } else if(appContainer.userManager.userId != userId) {
                uploadRequestBuilder
                    .setBackoffCriteria(BackoffPolicy.LINEAR, LoggedOutUploadWork.BACKOFF_DELAY)
                    .setInitialDelay(LoggedOutUploadWork.INITIAL_DELAY)
            }

            val uploadRequest = uploadRequestBuilder.build()

            WorkManager.getInstance(appContext)
                .beginUniqueWork(
                    workerId,
                    ExistingWorkPolicy.REPLACE,
                    uploadRequest
                ).enqueue()
            ZLog.debug("Scheduled upload worker with workerID: $workerId")
        }
    }

    /**
     * Enqueues two alert workers as one unique chain named "notify_" plus workerId. The second
     * starts only after the first finishes and carries notified=true, so the worker can tell the
     * follow-up alert apart. A new call replaces any chain still pending.
     */
    fun scheduleNotificationWorker(firstWorkDelay: Duration, secondWorkDelay: Duration) {
        CoroutineScope(Dispatchers.Default).launch {
            val inputData = Data.Builder()
                .put("worker_id", workerId)
                .build()

            val firstNotifyRequest = OneTimeWorkRequest.Builder(TvRecordingNotificationWorker::class.java)
                .setInputData(inputData)
                .setInitialDelay(firstWorkDelay)
                .build()

            val secondInputData = Data.Builder()
                .put("worker_id", workerId)
                .put("notified", true)
                .build()

            val secondNotifyRequest = OneTimeWorkRequest.Builder(TvRecordingNotificationWorker::class.java)
                .setInputData(secondInputData)
                .setInitialDelay(secondWorkDelay)
                .build()

            WorkManager.getInstance(appContext)
                .beginUniqueWork(
                    "notify_$workerId",
                    ExistingWorkPolicy.REPLACE,
                    firstNotifyRequest
                )
                .then(secondNotifyRequest)
                .enqueue()
            ZLog.debug("Scheduled recording notification worker with workerID: $workerId")
        }
    }

    /**
     * Values of the KEY field in messages from the page, matched in handleJsMessage.
     */
    object JsMessageKey {
        const val RECORDING = "PERXCEPT_TV_RECORDING"
        const val SET_DAILY_REMINDER_FOR_PERXCEPT_TV = "SET_DAILY_REMAINDER_FOR_PERXCEPT_TV"
        const val OPEN_SETTINGS = "OPEN_SETTINGS"
        const val CANCEL_PREV_SCHEDULED_NOTIFICATIONS = "CANCEL_PREV_SCHEDULED_NOTIFICATIONS"
        const val GET_TV_NOTIFICATION_DATA = "GET_TV_NOTIFICATION_DATA"
        const val GET_PERXCEPT_TV_STATE = "GET_PERXCEPT_TV_STATE"
    }

    /**
     * ACTION values accepted from the page and echoed back as the current state.
     */
    object RecordingActions {
        const val START = "START"
        const val STOP = "STOP"
        const val PAUSE = "PAUSE"
        const val START_PLAY = "START_PLAY"
        const val PAUSE_PLAY = "PAUSE_PLAY"
        const val STOP_PLAY = "STOP_PLAY"
    }

    /**
     * Names in the shared preferences file that holds today's date and the duration recorded so
     * far that day.
     */
    object DailyRecordingDurationMap {
        const val MAP_NAME = "PERXCEPT_DAILY_REC_DURATION"
        const val CURR_DATE_KEY = "CURR_DATE"
        const val DURATION_KEY = "DURATION"
    }

    /**
     * The first alert comes 180 minutes after a recording starts; when the app is opened with the
     * recording notification still showing, the 120-minute delay is used instead. The timeout
     * delays the follow-up worker.
     */
    object NotificationAlerts {
        val FIRST_ALERT_DELAY = Duration.ofMinutes(180)
        val SECOND_ALERT_DELAY = Duration.ofMinutes(120)
        val ALERT_TIMEOUT = Duration.ofMinutes(10)
    }

    /**
     * Delays for uploads requested while the recording is still running.
     */
    object OngoingRecordingUploadWork {
        val INITIAL_DELAY = Duration.ofMinutes(60)
        val BACKOFF_DELAY = Duration.ofMinutes(60)
    }

    /**
     * Delays for uploads whose recording was made by a user who is no longer the signed-in user.
     */
    object LoggedOutUploadWork {
        val INITIAL_DELAY = Duration.ofHours(24)
        val BACKOFF_DELAY = Duration.ofHours(24)
    }

    companion object {
        const val RECORDING_UPLOAD_WORKER_TAG = "PERXCEPT_TV_RECORDING"
        /**
         * Name of the shared preferences file that holds the counter used for workerId.
         */
        const val WORKER_ID_COUNTER = "TV_WORK_ID_COUNTER"

        const val TV_RECORDINGS_DIRECTORY = "perxcept_tv_recordings"

        //limit= 60mins
        const val INTERRUPTION_INTERVAL_LIMIT_MINS = 60


        // the active recording question, kept here so later messages can reach it
        var currentQuestion: PerxceptVoiceQuestion? = null

        /**
         * Dispatches one message from the page on its KEY and always acknowledges it once. START
         * and the two GET keys reply from their own callbacks and return early; every other case,
         * unknown keys included, falls through to the final acknowledgement with success true
         * unless playback failed to start.
         */
        fun handleJsMessage(
            fragment: BaseFragmentNew,
            messageNode: ObjectNode,
            sendAcknowledgement: (response: ObjectNode?, success: Boolean) -> Unit
        ) {
            var error: ObjectNode? = null
            val messageKey = messageNode.path("KEY").asText()
            val data = messageNode.get("DATA")

            var success = true
            when (messageKey) {
                JsMessageKey.RECORDING -> {
                    val action = data.path("ACTION").asText()
                    val payloadData = data.path("PAYLOAD")
                    // A PAYLOAD is appended to the active recording's array; it is dropped when no
                    // instance exists.
                    if(payloadData.isMissingNode == false && payloadData.isNull == false) {
                        currentQuestion?.serverPayload?.add(payloadData)
                        // START schedules its own upload after recording begins, and the stop path
                        // schedules one after saving, so only other actions, such as PAUSE or an
                        // empty action, reschedule here to pick up the new payload.
                        if (action.isEmpty() || action != RecordingActions.START && action != RecordingActions.STOP) {
                            // scheduling the upload again so that it picks up the updated payload
                            currentQuestion?.scheduleUploadWork()
                        }
                    }
                    when (action) {
                        RecordingActions.START -> {
                            // On denial the page gets MIC_PERMISSION_DENIED and nothing is
                            // recorded.
                            AudioUtil.requestMicPermission { micPermissionGranted ->
                                if (!micPermissionGranted) {
                                    error = fragment.appContainer.objectMapper.createObjectNode()
                                    error!!.put("ERROR", "MIC_PERMISSION_DENIED")
                                    sendAcknowledgement(error, false)
                                    return@requestMicPermission
                                }
                                // TUTORIAL must be 1 to mark a tutorial; a missing field reads as
                                // 0.
                                val isTutorial = data.path("TUTORIAL").asInt() == 1
                                // Any previous instance is released before a new one takes its
                                // place, so only one recorder exists at a time.
                                destroyCurrentInstance()
                                currentQuestion = PerxceptVoiceQuestion(fragment, isTutorial)
                                if (data.has("WAVE_ID")) {
                                    currentQuestion!!.waveId = data.path("WAVE_ID").asText()
                                }
                                currentQuestion!!.recorder.startRecordingInForeground { success ->
                                    if (success) {
                                        currentQuestion?.currentAction = RecordingActions.START
                                    } else {
                                        error = fragment.appContainer.objectMapper.createObjectNode()
                                        error!!.put("ERROR", "MIC_IN_USE")
                                    }

                                    sendAcknowledgement(error, success)
                                    // Tutorials and failed starts are acknowledged but get no
                                    // upload or alert work.
                                    if (isTutorial || !success) {
                                        return@startRecordingInForeground
                                    }
                                    currentQuestion?.scheduleUploadWork()
                                    currentQuestion?.scheduleNotificationWorker(
                                        NotificationAlerts.FIRST_ALERT_DELAY,
                                        NotificationAlerts.ALERT_TIMEOUT
                                    )
                                }
                            }
                            // Returns here because the acknowledgement is sent from the permission
                            // and recorder callbacks, possibly later.
                            return
                        }

                        // Stopping only asks the recorder; the state change and upload follow from
                        // onStopRecording.
                        RecordingActions.STOP -> {
                            currentQuestion?.recorder?.stopRecording()
                        }

                        RecordingActions.PAUSE -> {
                            currentQuestion?.recorder?.pauseRecording()
                            currentQuestion?.currentAction = RecordingActions.PAUSE
                        }

                        RecordingActions.START_PLAY -> {
                            // success becomes false when there is no instance or playback does not
                            // start, and the final acknowledgement reports it.
                            success = currentQuestion?.player?.startPlaying() ?: false
                            if (success) {
                                currentQuestion?.currentAction = RecordingActions.START_PLAY
                            }
                        }

                        RecordingActions.PAUSE_PLAY -> {
                            currentQuestion?.player?.pausePlaying()
                            currentQuestion?.currentAction = RecordingActions.PAUSE_PLAY
                        }

                        RecordingActions.STOP_PLAY -> {
                            currentQuestion?.player?.stopPlaying()
                            currentQuestion?.currentAction = RecordingActions.STOP_PLAY
                        }
                    }
                }

                JsMessageKey.SET_DAILY_REMINDER_FOR_PERXCEPT_TV -> {

                    val notificationSharedPrefs =
                        fragment.activity.appContext.getSharedPreferences("DAILY_REMINDER_DATA", Context.MODE_PRIVATE)
                    //storing the data for get message
                    val jsData = fragment.activity.appContext.appContainer.objectMapper.writeValueAsString(data)
                    notificationSharedPrefs.edit().putString("JS_DATA", jsData).apply()

                    //to parse the data from the json and update the recording reminder in alarm manager.
                    parseReminderDataFromJS(fragment.activity.appContext, fragment.activity, data)
                }

                JsMessageKey.OPEN_SETTINGS -> {
                    fragment.activity.openAppSettings()
                }

                JsMessageKey.CANCEL_PREV_SCHEDULED_NOTIFICATIONS -> {
                    // Cancels only the unique work named "tv_rec_schedule"; upload and alert
                    // chains keep running.
                    WorkManager.getInstance(fragment.activity.appContext).cancelUniqueWork("tv_rec_schedule")
                }

                JsMessageKey.GET_TV_NOTIFICATION_DATA -> {
                    val notificationSharedPrefs =
                        fragment.activity.appContext.getSharedPreferences("DAILY_REMINDER_DATA", Context.MODE_PRIVATE)
                    // With nothing stored, the default "{}" reads as an empty object, so
                    // NOTIFICATION_DATA is left out of the reply.
                    val notificationData = fragment.appContainer.objectMapper.readValue(
                        notificationSharedPrefs.getString("JS_DATA", "{}"),
                        ObjectNode::class.java
                    )

                    //returning the stored data if available, and whether notifications are disabled
                    val acknowledgementData = fragment.appContainer.objectMapper.createObjectNode()
                    if(notificationData.fieldNames().hasNext()) {
                        acknowledgementData.set<JsonNode>("NOTIFICATION_DATA", notificationData)
                    }
                    if(fragment.appContainer.notificationHandler.canShowNotification() == false) {
                        acknowledgementData.put("IS_NOTIFICATIONS_DISABLED", true)
                    }
                    sendAcknowledgement(acknowledgementData, true)
                    // Replies with its own data, so the shared acknowledgement below is skipped.
                    return
                }

                JsMessageKey.GET_PERXCEPT_TV_STATE -> {
                    // The reply is built on a background coroutine and sent on the UI thread.
                    sendRecordingStatusToWebView(fragment, sendAcknowledgement)
                    return
                }

                else -> {}
            }

            // Reached by STOP, PAUSE, the play actions and the keys without their own reply; error
            // stays null on these paths.
            sendAcknowledgement(error, success)
        }

        /**
         * Returns 1440 minus the minutes until hours:minutes next occurs, which is the minutes
         * since it last passed, in the zone from Utils.getTimeZone().
         */
        fun getTimeDifferenceInMinutes(hours: Int, minutes: Int) : Int {
            val currentCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT" + Utils.getTimeZone()))

            val currentHours = currentCalendar.get(Calendar.HOUR_OF_DAY)
            val currentMinutes = currentCalendar.get(Calendar.MINUTE)
            val differenceMinutes: Int
            //if the target time is not before the current time
            if(currentHours <= hours && (currentHours != hours || currentMinutes <= minutes)) {
                // Target today or now. At 10:30 with target 12:15: (15 - 30) + 2 * 60 = 105
                // minutes ahead, so 1335 is returned; at exactly the target time it gives 0 and
                // 1440 is returned.
                differenceMinutes = (minutes - currentMinutes) + ((hours - currentHours) * 60)
            }
            //if the target time is before the current time
            else {
                // Target already passed today, so it is counted into tomorrow. At 14:20 with
                // target 9:10: (40 + 10) + 18 * 60 = 1130 minutes ahead, so 310 is returned, the
                // minutes since 9:10.
                differenceMinutes = ((60 - currentMinutes) + minutes) + ((23 -(currentHours - hours)) * 60)
            }
            val minutesPerDay = 24 * 60
            return minutesPerDay - differenceMinutes
        }

        /**
         * Rebuilds every weekday alarm from the page's reminder settings, taken from msgData or,
         * when that is null, from the stored JS_DATA. Weekdays share one time and weekends
         * another.
         */
        private fun parseReminderDataFromJS(appContext: ZoomRxApp, activity: MainActivity?=null, msgData: JsonNode?=null) {
            val notificationSharedPrefs = appContext.getSharedPreferences("DAILY_REMINDER_DATA", Context.MODE_PRIVATE)

            // The stored JSON must hold IS_NOTIFICATIONS_ENABLED and both day groups with
            // TIME_DATA. A missing group gives a null from the index lookup, which the next call
            // cannot dereference.
            val data = msgData ?: appContext.appContainer.objectMapper.readValue(
                notificationSharedPrefs.getString("JS_DATA", "{}"),
                ObjectNode::class.java
            )

            //disabling all the reminder
            if (!data["IS_NOTIFICATIONS_ENABLED"].asBoolean()) {
                // Cancels only when reminders are not already marked disabled, so repeated
                // "disabled" messages do not cancel and log the event again.
                if(appContext.appContainer.userManager.tvRecordingReminderDisabled == false) {
                    cancelAllReminders(appContext)
                }
            }

            else {
                // The flag must be cleared before scheduling, because scheduleRecordingReminder
                // does nothing while it is set.
                appContext.appContainer.userManager.tvRecordingReminderDisabled = false
                appContext.appContainer.userManager.saveCredentials()
                //Scheduling notification for week days
                val weekDays = data["WEEK_DAYS"]
                val isWeekDaysEnabled = weekDays["IS_ENABLED"].asBoolean()
                val weekDaysTimeHour = weekDays["TIME_DATA"]["HOUR"].asInt()
                val weekDaysTimeMinutes = weekDays["TIME_DATA"]["MINUTES"].asInt()

                if (!isWeekDaysEnabled) {
                    // Calendar.MONDAY to Calendar.FRIDAY covers the day values 2 to 6.
                    for (i in Calendar.MONDAY..Calendar.FRIDAY) {
                        cancelReminderForDayOfWeek(appContext, i)
                    }
                }
                else {

                    for (i in Calendar.MONDAY..Calendar.FRIDAY) {
                        scheduleRecordingReminder(appContext, i, weekDaysTimeHour, weekDaysTimeMinutes)
                    }
                }

                //Scheduling notification for week end
                val weekEnds = data["WEEK_ENDS"]
                val isWeekEndsEnabled = weekEnds["IS_ENABLED"].asBoolean()
                val weekEndsTimeHour = weekEnds["TIME_DATA"]["HOUR"].asInt()
                val weekEndsTimeMinutes = weekEnds["TIME_DATA"]["MINUTES"].asInt()

                if (!isWeekEndsEnabled) {

                    cancelReminderForDayOfWeek(appContext, Calendar.SUNDAY)
                    cancelReminderForDayOfWeek(appContext, Calendar.SATURDAY)
                }
                else {
                    scheduleRecordingReminder(appContext, Calendar.SUNDAY, weekEndsTimeHour, weekEndsTimeMinutes )
                    scheduleRecordingReminder(appContext, Calendar.SATURDAY, weekEndsTimeHour, weekEndsTimeMinutes )
                }
            }
        }

        /**
         * Date as day-month-year text in the app's first locale; a new string marks a new day for
         * the daily total.
         */
        internal fun getCurrentDate(appContext: Application) = SimpleDateFormat("dd-MM-yyyy", appContext.resources.configuration.locales[0])
            .format(Calendar.getInstance().time)

        ///To calculate the daily recording duration
        internal fun getDailyRecordingDuration(appContext: Application) : Float {
            // A tutorial or missing instance adds nothing; otherwise the recorder's live timer is
            // added to the total saved today. Saved 12.5 and timer 3 give 15.5.
            val currentSessionRecordingDuration = if(currentQuestion == null || currentQuestion!!.isTutorial) {
                0.0f
            } else {
                currentQuestion?.recorder?.recordingTimerDuration?.toFloat() ?: 0.0f
            }
            val currentDate = getCurrentDate(appContext)
            val dailyRecordingDurationMap = appContext.getSharedPreferences(DailyRecordingDurationMap.MAP_NAME, Context.MODE_PRIVATE)
            val dailyRecordingDate = dailyRecordingDurationMap.getString(DailyRecordingDurationMap.CURR_DATE_KEY, null)

            // On a new day only the duration is removed; the date is left for
            // saveDailyRecordingDuration to replace, so the previous total reads as 0.
            if(dailyRecordingDate != currentDate) {
                dailyRecordingDurationMap.edit().remove(DailyRecordingDurationMap.DURATION_KEY).apply()
            }

            val prevSessionRecordingDuration = dailyRecordingDurationMap.getFloat(DailyRecordingDurationMap.DURATION_KEY, 0.0f)
            val actualDuration = currentSessionRecordingDuration + prevSessionRecordingDuration

            return actualDuration
        }

        //to save daily recording duration
        private fun saveDailyRecordingDuration(fragment: BaseFragmentNew, recordingDuration: Float) {
            // Adds a finished recording to today's total, or starts a new total when the stored
            // date is not today, then pushes the updated state to the page.
            CoroutineScope(Dispatchers.Default).launch {
                val appContext = fragment.activity.appContext
                val currentDate = getCurrentDate(appContext)
                val dailyRecordingDurationMap = appContext.getSharedPreferences(DailyRecordingDurationMap.MAP_NAME, Context.MODE_PRIVATE)
                val dailyRecordingDate = dailyRecordingDurationMap.getString(DailyRecordingDurationMap.CURR_DATE_KEY, null)
                // Stored 12.5 for today plus a recording of 3 stores 15.5; on a new day 3 is
                // stored with the new date.
                if(dailyRecordingDate == currentDate) {
                    val duration = dailyRecordingDurationMap.getFloat(DailyRecordingDurationMap.DURATION_KEY, 0.0f)
                    val updatedDuration = recordingDuration + duration
                    dailyRecordingDurationMap.edit().putFloat(DailyRecordingDurationMap.DURATION_KEY, updatedDuration).apply()
                } else {
                    val editor = dailyRecordingDurationMap.edit()
                    editor.putString(DailyRecordingDurationMap.CURR_DATE_KEY, currentDate)
                    editor.putFloat(DailyRecordingDurationMap.DURATION_KEY, recordingDuration)
                    editor.apply()
                }
                sendRecordingStatusToWebView(fragment)
            }
        }

        //to send data to current webview
        fun sendRecordingStatusToWebView(
            fragment: BaseFragmentNew,
            sendAcknowledgement:((response: ObjectNode?, success: Boolean) -> Unit)? =null
        ) {
            // With an acknowledgement callback the state answers that request; without one it is
            // pushed to the page as a RECORDING message.
            CoroutineScope(Dispatchers.Default).launch {
                val recordingData = fragment.appContainer.objectMapper.createObjectNode()
                // Reports STOP when no instance exists, which is also the case right after a saved
                // recording has been cleared.
                val currentAction = currentQuestion?.currentAction ?: RecordingActions.STOP
                recordingData.put("ACTION", currentAction)
                val dailyRecordingDuration = getDailyRecordingDuration(fragment.activity.applicationContext as Application)
                recordingData.put("RECORDED_TIME", dailyRecordingDuration)
                fragment.activity.runOnUiThread {
                    if(sendAcknowledgement != null) {
                        sendAcknowledgement(recordingData, true)
                    } else {
                        fragment.sendDataToWebview(
                            fragment.constructHybridMessage(JsMessageKey.RECORDING, recordingData)
                        )
                    }
                }
            }
        }

        ///To schedule alarm for tv recording
        /// dayofWeek: 1 - Sunday, 2..6
        private fun getAlarmIntent(appContext: ZoomRxApp, dayOfWeek: Int, hours:Int? = null, minutes:Int? = null): PendingIntent {
            // Builds the broadcast for one weekday. The request code is "742" followed by the day,
            // so Sunday gives 7421 and each day has its own alarm. Extras do not affect
            // PendingIntent matching, so the intent built for cancelling without hours and minutes
            // still matches the scheduled one.
            val pendingIntentId = Integer.parseInt("742$dayOfWeek")
            val intent = Intent(appContext, TvRecordingAlarmReceiver::class.java).apply {
                putExtra("user_id", appContext.appContainer.userManager.userId)
                putExtra("day_of_week", dayOfWeek)
                hours?.let { putExtra("hours", it) }
                minutes?.let { putExtra("minutes", it) }
            }
            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching intent with the new
            // user, day and time.
            return PendingIntent.getBroadcast(appContext, pendingIntentId, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }

        //to disable the alarm
        private fun cancelReminderForDayOfWeek(appContext: ZoomRxApp, dayOfWeek: Int) {
            val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Cancelling a day that has no alarm is harmless.
            alarmManager.cancel(getAlarmIntent(appContext, dayOfWeek))
            ZLog.debug("Cancelled reminder for dayofweek: $dayOfWeek")
        }

        //cancelling all the alarms
        fun cancelAllReminders(appContext: ZoomRxApp) {
            // Cancels all seven days, sets the disabled flag so later scheduling calls return at
            // once, saves it, and logs the analytics event.
            for (dayOfWeek in Calendar.MONDAY..Calendar.FRIDAY) {
                cancelReminderForDayOfWeek(appContext, dayOfWeek)
            }
            cancelReminderForDayOfWeek(appContext, Calendar.SUNDAY)
            cancelReminderForDayOfWeek(appContext, Calendar.SATURDAY)
            appContext.appContainer.userManager.apply {
                tvRecordingReminderDisabled = true
                saveCredentials()
            }
            ZLog.debug("User disabled recording reminder")
            appContext.appContainer.analyticsHandler.logEvent("tv_recording_reminder", Bundle().apply {
                putString("action", "reminder_disabled")
            })
        }

        // day_of_week: 1-7 (Sunday is 1)
        // alarm will happen every week
        fun scheduleRecordingReminder(appContext: ZoomRxApp, dayOfWeek: Int, hours: Int, minutes: Int) {
            //if reminder is disabled using menu, do not schedule new alarm
            if(appContext.appContainer.userManager.tvRecordingReminderDisabled == true) {
                // While the user has disabled reminders, no alarm is set, even when the page sends
                // enabled days.
                return
            }

            val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val alarmIntent = getAlarmIntent(appContext, dayOfWeek, hours, minutes)

            // Any earlier alarm for this day is removed before the new time is set.
            alarmManager.cancel(alarmIntent)

            val calendar = Calendar.getInstance()
            calendar.timeInMillis = System.currentTimeMillis()
            // Moves the calendar to the given day within the current week, keeping the current
            // seconds. On a Wednesday, setting Monday gives a past time, so it is pushed one week
            // ahead below.
            calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek)
            calendar.set(Calendar.HOUR_OF_DAY, hours)
            calendar.set(Calendar.MINUTE, minutes)

            // If the set time for today has already passed, schedule for next week
            val reminderTime = if (calendar.timeInMillis < System.currentTimeMillis()) {
                // Exactly 7 days later at the same clock time; one alarm is set per call.
                calendar.timeInMillis + AlarmManager.INTERVAL_DAY * 7
            } else {
                calendar.timeInMillis
            }
            ZLog.debug("Scheduling alarm for dayOfWeek: $dayOfWeek")
            // for debugging
            val currTime = System.currentTimeMillis()/1000
            val alarmTime = reminderTime/1000
            ZLog.debug("current time: $currTime, alarm time: $alarmTime")

            val clientId = appContext.appContainer.userManager.clientId
            // clientId must parse as an integer or parseInt throws. Odd ids get an alarm that may
            // fire within a 15-minute window from reminderTime; others get one that may fire while
            // the device is idle.
            if(clientId != null && Integer.parseInt(clientId)%2 != 0) {
                alarmManager.setWindow(
                    AlarmManager.RTC_WAKEUP,
                    reminderTime,
                    15*60*1000L,
                    alarmIntent
                )
            } else {
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    reminderTime,
                    alarmIntent
                )
            }
            ZLog.debug("Scheduled daily recording alarm")
        }

        /**
         * Releases the recorder's resources and clears the shared reference; callers keep any
         * waveId they need before calling, as the interruption restart does.
         */
        fun destroyCurrentInstance() {
            currentQuestion?.release()
            currentQuestion = null
            ZLog.debug("Destroyed tv recorder instance")
        }
    }
}
