/*
 * Runs an audio recorder inside a foreground service that a client both binds to and starts.
 * Through the binder the client attaches the recorder and a start listener, and only then sends a
 * "START" intent. That intent posts a sticky notification, puts the service in the foreground,
 * starts recording and reports the result to the listener. Any other start command, and the task
 * being removed, stop a running recorder. stop() releases the service using the last start id
 * recorded by onStartCommand.
 */
package com.elsario.zoomrx.voice

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Build
import androidx.core.app.ServiceCompat
import com.elsario.zoomrx.Constants
import com.elsario.zoomrx.R
import com.elsario.zoomrx.ZoomRxApp
import com.elsario.zoomrx.log.ZLog

class VoiceRecorderService: Service() {
    /**
     * Set through the binder; it must be registered before a "START" intent arrives, because
     * reading an unset lateinit throws.
     */
    lateinit var onStartListener: (recordingEnabled: Boolean) -> Unit
    var recorder: AudioUtil.Recorder? = null
    private var lastSeenStartId: Int = 0

    override fun onBind(intent: Intent?): VoiceRecorderBinder {
        return VoiceRecorderBinder()
    }

    /**
     * A restart caused by START_STICKY arrives with a null intent, so it takes the else branch and
     * ends any recording that is still running.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lastSeenStartId = startId
        if (intent?.action == "START") {
            val iconId =
                    intent.extras?.getInt("icon_id", R.drawable.microphone) ?: R.drawable.microphone
            val iconColor =
                    intent.extras?.get("icon_color") as Int?
            ZLog.debug("Started recording service")
            val application = applicationContext as ZoomRxApp

            /**
             * Create a notification to start a foreground service
             */
            val notification = application.appContainer.notificationHandler.buildStickyNotification(
                    application,
                    Constants.ServiceType.VOICE_RECORDING,
                    R.string.audio_recording,
                    iconId,
                    iconColor
            )
            // From Android R on, the microphone foreground service type is declared explicitly;
            // older versions use the plain two-argument call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ServiceCompat.startForeground(
                    this,
                    2,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            )
            else startForeground(2, notification)

            // Start recording
            val result = recorder!!.startRecording()
            onStartListener(result)
            // A failed start still reports false to the listener first, then tears the service
            // down.
            if (!result) stop()// Stop recording if could not start
        } else {
            recorder?.let {
                if (it.isRunning) {
                    ZLog.debug("Stopping recorder on task stopped by OS")
                    it.stopRecording()
                    it.notifyStop()
                }
            }
        }
        super.onStartCommand(intent, flags, startId)
        return START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        recorder?.run {
            if (isRunning) {
                ZLog.debug("Stopping recorder on task removed")
                stopRecording()
                notifyStop()
            }
        }
    }

    inner class VoiceRecorderBinder: Binder() {
        fun attachVoiceRecorder(recorder: AudioUtil.Recorder) {
            this@VoiceRecorderService.recorder = recorder
        }

        fun stopService() {
            this@VoiceRecorderService.stop()
        }

        fun registerOnStartListener(listener: (recordingEnabled: Boolean) -> Unit) {
            this@VoiceRecorderService.onStartListener = listener
        }
    }

    fun stop() {
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        // stopSelf(startId) stops only if no newer start arrived. Resetting the id to 0 makes a
        // second stop() call fall back to the unconditional stopSelf().
        if (lastSeenStartId != 0) {
            stopSelf(lastSeenStartId)
            lastSeenStartId = 0
        } else stopSelf()
        ZLog.debug("Stopped recording service")
    }
}
