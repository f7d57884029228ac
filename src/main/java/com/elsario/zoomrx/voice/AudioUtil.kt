/*
 * Records microphone audio with MediaRecorder into a temporary AMR file and plays recordings back
 * with ExoPlayer, while managing a foreground recording service, audio focus and the microphone
 * permission. The companion must be initialized with the Application before any instance is built
 * and before MainActivity is created, because the temp directory path, the permission launcher and
 * the permission check are all set from there. Each AudioUtil owns one Recorder and one Player
 * that share its paths and listeners. Recorder writes to tempOutputPath and, on stop, appends that
 * file to the output file unless the recording is temporary; Player then rereads the saved
 * duration from the final file.
 */
package com.elsario.zoomrx.voice

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.elsario.zoomrx.AppContainerInterface
import com.elsario.zoomrx.Constants
import com.elsario.zoomrx.MainActivity
import com.elsario.zoomrx.R
import com.elsario.zoomrx.ZoomRxApp
import com.elsario.zoomrx.log.ZLog
import com.elsario.zoomrx.nativeQuestion.PerxceptVoiceQuestion
import com.elsario.zoomrx.util.DefaultActivityLifecycleCallbacks
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.Serializable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * context hosts the service binding, the system services and the UI thread. outputFormat must be
 * AMR_NB or AMR_WB, or the constructor throws in recordingHeaderByteLength. The icon id and color
 * go both into the service intent and into notification updates.
 */
open class AudioUtil(
    protected val context: ComponentActivity,

    /* @param usageType audio usage of the audio focus request while recording
     * @param contentType type of audio content
     * @param outputFormat output format of audio when recording
     * @param encodingFormat format in which audio is encoded while recording
     * @param isTempRecording is it only an instant recording that needs to be stored temporarily?
     *
     */
    private val usageType: Int,
    private val contentType: Int,
    private val outputFormat: Int,
    private val encodingFormat: Int,
    private val isTempRecording: Boolean = false,
    private val notificationIconId: Int = R.drawable.microphone,
    private val notificationIconColor: Int? = null
) {

    object JsMessageKey {
        const val GET_MIC_PERMISSION = "GET_MIC_PERMISSION"
    }

    companion object {
        const val requiredPermission = android.Manifest.permission.RECORD_AUDIO
        /**
         * Set only by initialize. getTempOutputFilePath, and so every instance's tempOutputPath,
         * throws if initialize has not run first.
         */
        private lateinit var tempOutputDirectoryPath: String
        const val AUDIO_FILE_EXTENSION = ".amr"

        /**
         * These three are assigned only when MainActivity is created, so using them earlier throws
         * UninitializedPropertyAccessException. micPermissionCallback is replaced on every
         * requestMicPermission call, so only the latest caller gets the result.
         */
        lateinit var micPermissionRequestLauncher: ActivityResultLauncher<String>
        lateinit var micPermissionCallback: (Boolean) -> Unit
        lateinit var isPermissionGranted: () -> Boolean

        /**
         * Registered by initialize and reacting only to MainActivity. It reassigns the launcher
         * and the check on each creation, including recreation, so both refer to the most recently
         * created MainActivity.
         */
        private val activityLifecycleCallback = object : DefaultActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                if (activity is MainActivity) {
                    // Registering in onActivityCreated happens before the activity is STARTED,
                    // which registerForActivityResult requires. The result goes to whichever
                    // callback is stored when it arrives.
                    micPermissionRequestLauncher =
                        activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) {
                            micPermissionCallback.invoke(it)
                        }

                    isPermissionGranted = {
                        ContextCompat.checkSelfPermission(
                            activity, requiredPermission
                        ) == PackageManager.PERMISSION_GRANTED
                    }
                }
            }
        }

        /**
         * Must run before any AudioUtil is constructed, since tempOutputPath is computed in the
         * constructor, and before MainActivity is created, or the callback above misses it.
         */
        fun initialize(application: Application) {
            application.registerActivityLifecycleCallbacks(activityLifecycleCallback)
            // Create temp recording directory
            tempOutputDirectoryPath =
                application.getDir("temp_recordings", Context.MODE_PRIVATE).absolutePath
            val tempDirFile = File(tempOutputDirectoryPath)
            if (tempDirFile.exists().not()) tempDirFile.mkdirs()
        }

        /**
         * The callback is stored first so the launcher result reaches it. When permission is
         * already granted, the callback is answered synchronously with true and no dialog is
         * shown.
         */
        fun requestMicPermission(resultCallback: (Boolean) -> Unit) {
            micPermissionCallback = resultCallback
            if (!isPermissionGranted()) micPermissionRequestLauncher.launch(
                requiredPermission
            )
            else micPermissionCallback(isPermissionGranted.invoke())
        }

        /**
         * Builds a path inside the private temp directory from the timestamp and the .amr
         * extension. It throws if initialize has not run.
         */
        fun getTempOutputFilePath(recordingTimestamp: Long) =
            File(tempOutputDirectoryPath, "$recordingTimestamp}$AUDIO_FILE_EXTENSION").path
    }

    /**
     * Both listeners are lateinit. recordingListener is called on focus changes, start results and
     * stops, and playbackListener on playback end or suppression, so each must be registered
     * before those events happen.
     */
    protected lateinit var recordingListener: RecordingListener
    protected lateinit var playbackListener: PlaybackListener
    var recorder = Recorder()
    val player = Player()

    /**
     * Whole seconds at construction, e.g. 1234567 ms gives 1234. This value names the instance's
     * temp file, so two instances created in the same second share one temp path.
     */
    val audioFileTimestampInSecs = System.currentTimeMillis() / 1000

    private val appContext = context.applicationContext as ZoomRxApp
    private val appContainer: AppContainerInterface = appContext.appContainer

    /**
     * Byte length of the AMR file header. It is evaluated during construction, so any other output
     * format makes the constructor throw. copyRecordedFile skips this many bytes when it appends a
     * segment.
     */
    val recordingHeaderByteLength = when (outputFormat) {
        // 6B header for amr_nb
        MediaRecorder.OutputFormat.AMR_NB -> 6
        // 9B header for amr_wb
        MediaRecorder.OutputFormat.AMR_WB -> 9
        else -> throw Exception("Invalid audio output format")
    }

    val tempOutputPath = getTempOutputFilePath(audioFileTimestampInSecs)
    /**
     * Set only through setOutputFilePath. For non-temp recordings it must be set before
     * availability checks, playback, duration lookups or stopping, which all read it through
     * getFinalRecordingFilePath.
     */
    private lateinit var outputFilePath: String

    fun getOutputFilePath(): String {
        return outputFilePath
    }

    fun registerRecordingListener(recordingListener: RecordingListener) {
        this.recordingListener = recordingListener
        ZLog.debug("Register recording listener")
    }

    fun registerPlaybackListener(playbackListener: PlaybackListener) {
        this.playbackListener = playbackListener
        ZLog.debug("Register playback listener")
    }

    /**
     * Posts the stop and the release to the UI thread. When called from another thread, the log
     * line below can run before the release has actually happened.
     */
    fun release() {
        context.runOnUiThread {
            recorder.stopRecording()
            player.release()
        }
        ZLog.debug("audio resources released")
    }

    /**
     * Forwards the activity pre start event and releases the audio resources when an activity
     * is about to be destroyed while recording
     * */
    private val localActivityLifecycleCallbacks = object : DefaultActivityLifecycleCallbacks {

        // Fires for every activity in the application, not only context, and just forwards to the
        // overridable hook.
        override fun onActivityPreStarted(activity: Activity) {
            super.onActivityPreStarted(activity)

            onActivityPreStart()
        }

        // Also fires for any activity. If recording is active, resources are released and the stop
        // is reported as PROCESS_KILLED. The callback then unregisters itself, so it handles only
        // the first activity destruction after this instance was created.
        override fun onActivityPreDestroyed(activity: Activity) {
            super.onActivityPreDestroyed(activity)

            if (isRecorderRunning()) {
                ZLog.debug("Releasing audio resources on pre activity destroy callback")
                release()

                notifyRecordingStop(PerxceptVoiceQuestion.AutoRecordingStopReason.PROCESS_KILLED)

            }
            context.application.unregisterActivityLifecycleCallbacks(this)
        }
    }

    /**
     * Hook for subclasses, called before any activity in the application starts. It is empty here.
     */
    open fun onActivityPreStart() {}

    /**
     * Each instance registers its own callback with the application, and it stays registered until
     * some activity is destroyed.
     */
    init {
        context.application.registerActivityLifecycleCallbacks(localActivityLifecycleCallbacks)
    }


    /**
     * Recomputes savedDuration at once, so an existing file at the new path shows up in
     * getRecordingDuration. Temp recordings keep using tempOutputPath regardless of this path.
     */
    fun setOutputFilePath(outputFilePath: String) {
        this.outputFilePath = outputFilePath
        player.calculateRecordingDuration()
    }

    /**
     * Open so subclasses can react to automatic stops, such as an activity being destroyed
     * mid-recording. The base version only logs.
     */
    open fun notifyRecordingStop(autoRecordingStopReason: PerxceptVoiceQuestion.AutoRecordingStopReason) {
        ZLog.debug("Notifying recording stop")
    }

    /**
     * While recording, returns the whole seconds counted by the timer. Otherwise it returns the
     * duration last read from the file, e.g. 4500 ms of audio gives 4.5.
     */
    fun getRecordingDuration(): Float {
        return if (isRecorderRunning()) recorder.recordingTimerDuration.toFloat() else player.savedDuration
    }

    fun isMusicActive(): Boolean {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return audioManager.isMusicActive
    }

    fun isRecorderRunning(): Boolean {
        return recorder.isRunning
    }

    fun getCurrRecordingFilePath(): String {
        // During recording the data exists only in the temp file; after that the final path
        // applies.
        return if (isRecorderRunning()) tempOutputPath else getFinalRecordingFilePath()
    }

    // Intermediate recordings are always stored in temp directory
    private fun getFinalRecordingFilePath(): String {
        // For non-temp recordings this reads the lateinit outputFilePath and throws if
        // setOutputFilePath was never called.
        return if (isTempRecording) tempOutputPath else getOutputFilePath()
    }

    /*  Audio Recording is available in temp path or in saved path from the helper depending on type of recording.
    * For ex: intermediate recordings are always saved in temp recordings for immediate consumption.
    * */
    fun isRecordingAvailable(): Boolean {
        return File(getFinalRecordingFilePath()).exists()
    }

    /**
     * Deletes only the final file, not the temp file of a recording in progress. savedDuration is
     * not recomputed here.
     */
    open fun deleteRecording() {
        if (isRecordingAvailable()) {
            File(getFinalRecordingFilePath()).delete()
        }
        ZLog.debug("Voice recording deleted")
    }

    /**
     * Captures one recording at a time into tempOutputPath, counts seconds with a coroutine and
     * holds audio focus while active. isRunning guards the start, the timer loop and the copy on
     * stop.
     */
    inner class Recorder {
        private var audioRecorder: MediaRecorder? = null
        /**
         * Pause and stop cancel only the children of this scope, so the scope can be reused when
         * the timer restarts.
         */
        private val recordingTimerCoroutineScope = CoroutineScope(Dispatchers.Default)

        var isRunning = false
            private set
        var isPaused = false
            private set
        /**
         * Counts whole seconds across pause and resume. The partial second in progress at a pause
         * is dropped because its delay is cancelled.
         */
        var recordingTimerDuration = 0
        /**
         * Set only on a transient focus loss and cleared when focus returns. While it is true,
         * startRecording refuses to start and stopRecording does not abandon focus.
         */
        var audioFocusLost = false
        private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        private val audioFocusRequest =
            AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAcceptsDelayedFocusGain(true)
                .run {
                    setAudioAttributes(
                        android.media.AudioAttributes.Builder().run {
                            setUsage(usageType)
                            setContentType(contentType)
                            build()
                        }
                    )
                    setOnAudioFocusChangeListener {
                        when (it) {
                            // A permanent loss only notifies the listener with false and leaves
                            // audioFocusLost unchanged.
                            AudioManager.AUDIOFOCUS_LOSS -> {
                                ZLog.debug("onAudioFocusLost")
                                recordingListener.onLostAudioFocus(false)
                            }

                            // A transient loss tells the listener to pause and expect a resume,
                            // and it blocks new starts until focus is gained again.
                            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                                ZLog.debug("onAudioFocusLost (temporary)")
                                recordingListener.onLostAudioFocus(true)
                                audioFocusLost = true
                            }

                            AudioManager.AUDIOFOCUS_GAIN -> {
                                ZLog.debug("onAudioFocusGained")
                                recordingListener.onGainedAudioFocus()
                                audioFocusLost = false
                            }
                        }
                    }
                    build()
                }

        /**
         * Only an immediate grant counts. A delayed grant returns false even though the request
         * accepts delayed gain, so a later gain arrives only through the listener.
         */
        private fun requestAudioFocus(): Boolean {
            val result = audioManager.requestAudioFocus(audioFocusRequest)
            return when (result) {
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> true
                else -> false
            }
        }

        private fun updateForegroundNotification(notificationMsgRes: Int) {

            // Does nothing when the notification handler reports that notifications cannot be
            // shown.
            if (!appContainer.notificationHandler.canShowNotification()) {
                return
            }

            val notification = appContainer.notificationHandler.buildStickyNotification(
                appContext,
                Constants.ServiceType.VOICE_RECORDING,
                notificationMsgRes,
                notificationIconId,
                notificationIconColor
            )

            with(NotificationManagerCompat.from(appContext)) {
                // Posting under id 2 replaces any notification this app already shows under that
                // id, so the recording and paused texts swap in place.
                notify(2, notification)
            }
        }

        private fun startRecordingTimer() {
            recordingTimerCoroutineScope.launch {
                // Loops only while isRunning is true, so stopRecording ends the loop both by
                // cancelling it and by clearing the flag.
                while (isRunning) {
                    delay(1000L)
                    recordingTimerDuration++
                }
            }
        }

        fun notifyStop() {
            notifyRecordingStop(PerxceptVoiceQuestion.AutoRecordingStopReason.PROCESS_KILLED)
        }

        /**
         * Does not record directly. It binds VoiceRecorderService, and only once connected
         * attaches this Recorder, registers the callback and starts the service in the foreground.
         * The callback passes the result to resultCallback first, then to
         * recordingListener.onStartRecording.
         */
        fun startRecordingInForeground(resultCallback: ((Boolean) -> Unit)? = null) {
            val callback: (Boolean) -> Unit = {
                resultCallback?.invoke(it)
                recordingListener.onStartRecording(it)
            }

            // A missing permission or a recording that is already running is answered
            // synchronously, without binding.
            if (!isPermissionGranted()) {
                ZLog.debug("Recording not started due to missing permission")
                callback(false)
                return
            }

            if (isRunning) {
                ZLog.debug("Recording already running")
                callback(true)
                return
            }

            // This intent carries the START action and the icon extras and is used only for
            // startForegroundService. The bind below uses a plain intent.
            val intent = Intent(context, VoiceRecorderService::class.java).apply {
                this.action = "START"
                putExtra("icon_id", notificationIconId)
                // The cast to Serializable? lets the nullable color select the Serializable
                // overload of putExtra.
                putExtra(
                    "icon_color",
                    notificationIconColor as Serializable?
                )
            }

            // The connection and the binder are stored on the outer AudioUtil so stopRecording can
            // later unbind and stop the service.
            serviceConnection = object : ServiceConnection {
                override fun onServiceConnected(
                    componentName: ComponentName, binder: IBinder
                ) {
                    ZLog.debug("Voice recorder service connected")

                    (binder as VoiceRecorderService.VoiceRecorderBinder).also {
                        voiceRecorderBinder = it

                        it.attachVoiceRecorder(this@Recorder)

                        it.registerOnStartListener(callback)

                        // The service is started only after the binder holds this Recorder and the
                        // callback, so both are in place before the START intent is delivered.
                        context.startForegroundService(intent)
                    }
                }

                override fun onServiceDisconnected(componentName: ComponentName) {
                    voiceRecorderBinder = null
                    ZLog.debug("Voice recorder service disconnected")
                }

            }

            // BIND_AUTO_CREATE creates the service for the binding if needed. onServiceConnected
            // then continues the start sequence above.
            context.bindService(
                Intent(context, VoiceRecorderService::class.java), serviceConnection!!, Context.BIND_AUTO_CREATE
            )

        }

        /**
         * Returns false when another recording is active, when focus is flagged as lost or not
         * granted immediately, or when MediaRecorder fails to prepare or start. Returns true if
         * this recorder is already running.
         */
        fun startRecording(): Boolean {
            // If another recording is already running on the device
            val activeConfiguration = audioManager.activeRecordingConfigurations
            // Skipped when this recorder is already running, so its own session does not block the
            // already-running path below.
            if (activeConfiguration.size > 0 && !isRunning) {
                ZLog.debug("Another recording is active")
                return false
            }

            if (audioFocusLost || !requestAudioFocus()) {
                ZLog.debug("Audio focus not granted")
                return false
            }

            // Any playback is stopped before the recorder is created.
            if (player.player.isPlaying) player.stopPlaying()

            if (isRunning) {
                ZLog.debug("recorder already running")
                return true
            }

            // The Context constructor is used from Android 12 (S), where the no-argument
            // constructor is deprecated.
            audioRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(context)
            } else {
                MediaRecorder()
            }

            audioRecorder?.apply {
                // A runtime recorder error stops the whole recording. If it was running, that also
                // copies the temp file and notifies the listener.
                setOnErrorListener { _, what, _ ->
                    stopRecording()
                    ZLog.exception("Error occurred while recording: $what")
                }

                // MediaRecorder needs this order: source, then output format, then output file and
                // encoder, then prepare and start. It records mono through a single channel.
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(outputFormat)
                setOutputFile(tempOutputPath)
                setAudioEncoder(encodingFormat)
                setAudioChannels(1)
                try {
                    prepare()
                    start()
                } catch (e: Exception) {
                    // isRunning is still false here, so stopRecording only releases the recorder,
                    // the service and focus, with no copy and no notification.
                    ZLog.debug("Voice recording could not be started")
                    ZLog.exception(e)
                    stopRecording()
                    return false
                }
            }
            // Set only after start succeeds. The timer loop below depends on it.
            isRunning = true

            startRecordingTimer()

            return true
        }

        /**
         * Resumes the MediaRecorder, restarts the second counter and restores the recording
         * notification text. Any failure stops the whole recording.
         */
        fun resumeRecording() {
            try {
                audioRecorder?.resume()
                isPaused = false
                startRecordingTimer()
                updateForegroundNotification(R.string.audio_recording)
                ZLog.debug("Voice recording resumed")
            } catch (e: Exception) {
                ZLog.debug("Voice recording could not be resumed")
                ZLog.exception(e)
                stopRecording()
            }
        }

        /**
         * Pauses capture, cancels the timer coroutine and switches the notification to the paused
         * text. Any failure stops the recording.
         */
        fun pauseRecording() {
            try {
                audioRecorder?.pause()
                isPaused = true
                recordingTimerCoroutineScope.coroutineContext.cancelChildren()
                updateForegroundNotification(R.string.audio_recording_paused)
                ZLog.debug("Voice recording paused")
            } catch (e: Exception) {
                ZLog.debug("Voice recording could not be paused")
                ZLog.exception(e)
                stopRecording()
            }
        }

        /**
         * Tolerates being called when nothing is running, because the service, recorder, copy and
         * listener steps are each guarded.
         */
        fun stopRecording() {
            // Stop foreground service

            if (voiceRecorderBinder != null) {
                // The service is unbound before the binder stops it. The binder is then cleared so
                // a second call skips this block.
                serviceConnection?.let { context.unbindService(it) }
                voiceRecorderBinder!!.stopService()
                voiceRecorderBinder = null
            }

            // After a transient loss, focus is not abandoned here.
            if (!audioFocusLost) audioManager.abandonAudioFocusRequest(audioFocusRequest)
            if (isRunning) {
                ZLog.debug("Voice recording stopped")
                recordingTimerCoroutineScope.coroutineContext.cancelChildren()
                try {
                    audioRecorder?.stop()
                } catch (e: Exception) {
                    ZLog.debug("Voice recording could not be stopped")
                    ZLog.exception(e)
                }
            }
            // Reset and release run even when stop threw, so the recorder is freed either way.
            audioRecorder?.reset()
            audioRecorder?.release()
            audioRecorder = null
            isPaused = false
            // Only a recording that actually ran is copied, has its duration recalculated and is
            // reported. onStopRecording gets true when the recording is not temporary.
            if (isRunning) {
                isRunning = false
                if (!isTempRecording) {
                    copyRecordedFile(tempOutputPath, getOutputFilePath())
                }
                // The duration is read after the copy so it reflects the whole output file.
                player.calculateRecordingDuration()
                recordingListener.onStopRecording(!isTempRecording)
            }
        }

        /**
         * Appends a finished temp segment to the output file. If the destination exists, the new
         * segment's AMR header is skipped so the result stays one stream; otherwise the whole
         * file, header included, is written. The temp file is then deleted, even when a
         * header-only segment was not appended.
         */
        private fun copyRecordedFile(srcFilePath: String, dstFilePath: String) {
            try {
                val srcFile = File(srcFilePath)
                if (!srcFile.exists()) return

                FileInputStream(srcFilePath).use { fileInputStream ->
                    val fileSize = fileInputStream.channel.size()
                    val recordedData: ByteArray = ByteArray(fileSize.toInt())
                    fileInputStream.read(recordedData)
                    if (File(dstFilePath).exists()) {
                        if (fileSize > recordingHeaderByteLength) {
                            FileOutputStream(dstFilePath, true).use { fileOutputStream ->
                                // ignore header if there is actual data
                                val indexFrom = recordingHeaderByteLength
                                // indexTo is passed as the byte count. For example, a 1006-byte
                                // AMR_NB segment with a 6-byte header writes 1000 bytes starting
                                // at offset 6.
                                val indexTo = fileSize.toInt() - recordingHeaderByteLength
                                fileOutputStream.write(recordedData, indexFrom, indexTo)
                            }
                        }
                    } else {
                        FileOutputStream(dstFilePath, true).use { fileOutputStream ->
                            fileOutputStream.write(recordedData)
                        }
                    }
                    srcFile.delete()
                    ZLog.debug("Copied temp recording")
                }
            } catch (e: IOException) {
                // Only IOException is caught. A copy that fails before the delete leaves the temp
                // file in place.
                Log.w("perxcept-tv", e)
            }
        }
    }

    inner class Player {
        /**
         * Passing true to setAudioAttributes makes ExoPlayer handle audio focus itself. A speech
         * content type is kept; any other type plays as movie.
         */
        val player = ExoPlayer.Builder(
            context
        ).setAudioAttributes(AudioAttributes.Builder().run {
            setUsage(C.USAGE_UNKNOWN)
            setContentType(if (contentType == C.AUDIO_CONTENT_TYPE_SPEECH) C.AUDIO_CONTENT_TYPE_SPEECH else C.AUDIO_CONTENT_TYPE_MOVIE)
            build()
        }, true).build()

        private val playerListener = object : androidx.media3.common.Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                super.onPlaybackStateChanged(playbackState)
                when (playbackState) {
                    androidx.media3.common.Player.STATE_ENDED -> playbackListener.onPlaybackEnd()
                }
            }

            // Reports only when the new reason is an actual suppression, not when suppression
            // ends.
            override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) {
                super.onPlaybackSuppressionReasonChanged(playbackSuppressionReason)
                if (isPlaybackSuppressed()) {
                    playbackListener.onPlaybackSuppressed()
                }
            }
        }

        /**
         * Paused means READY with playWhenReady false; ready-to-play means READY with
         * playWhenReady true.
         */
        private fun shouldPrepare() = player.playbackState == androidx.media3.common.Player.STATE_IDLE
        private fun isPlaybackReady() = player.playbackState == androidx.media3.common.Player.STATE_READY
        private fun isReadyToPlay() = isPlaybackReady() && player.playWhenReady
        private fun isPaused() = isPlaybackReady() && !player.playWhenReady
        internal fun isPlaybackSuppressed() =
            player.playbackSuppressionReason != androidx.media3.common.Player.PLAYBACK_SUPPRESSION_REASON_NONE

        /**
         * Seconds read from the final file by calculateRecordingDuration, or 0 when no file
         * exists.
         */
        var savedDuration = 0f
            private set

        /**
         * Refuses to play while recording, while playback is suppressed, or when no file exists. A
         * paused player resumes from its position, a playing one just returns true, and otherwise
         * the final file is loaded.
         */
        fun startPlaying(): Boolean {
            if (!isRecordingAvailable()) {
                ZLog.debug("Cannot play recording as its not available")
                return false
            }

            if (isRecorderRunning()) return false

            if (isPlaybackSuppressed()) return false

            if (isPaused()) {
                player.play()
                return true
            }

            if (player.isPlaying) {
                return true
            }

            try {
                player.setMediaItem(
                    MediaItem.fromUri(
                        Uri.fromFile(
                            File(
                                getFinalRecordingFilePath()
                            )
                        )
                    )
                )
                // Prepares only from IDLE, i.e. on first play or after stopPlaying. The listener
                // added after play is removed again by stopPlaying.
                if (shouldPrepare()) player.prepare()
                player.play()
                player.addListener(playerListener)
                ZLog.debug("Voice Playback started")
                return true
            } catch (e: IOException) {
                ZLog.exception(e)
                stopPlaying()
                return false
            }
        }

        /**
         * Returns true only when something was actually playing. A paused or idle player returns
         * false.
         */
        fun pausePlaying(): Boolean {
            try {
                if (isReadyToPlay()) {
                    player.pause()
                    ZLog.debug("Voice playback stopped")
                    return true
                }
            } catch (e: Exception) {
                stopPlaying()
            }
            return false
        }

        /**
         * Stops only a READY player but always detaches the listener, so end and suppression
         * events no longer arrive.
         */
        fun stopPlaying() {
            if (isPlaybackReady()) {
                player.stop()
                ZLog.debug("Voice playback stopped")
            } else ZLog.debug("Voice playback already stopped")

            player.removeListener(playerListener)
        }

        /**
         * After this the ExoPlayer cannot be reused, so this AudioUtil can no longer play.
         */
        fun release() {
            stopPlaying()
            player.release()
        }

        /**
         * Uses a throwaway MediaPlayer to read the file length in milliseconds and converts it to
         * seconds, e.g. 4500 ms gives 4.5. On IOException, savedDuration keeps its previous value.
         */
        fun calculateRecordingDuration() {
            if (!isRecordingAvailable()) {
                ZLog.debug("Duration cannot be fetched as recording not available")
                savedDuration = 0f
                return
            }

            ZLog.debug("Retrieving duration")

            try {
                MediaPlayer().also { mediaPlayer ->
                    mediaPlayer.setDataSource(getFinalRecordingFilePath())
                    mediaPlayer.prepare()
                    savedDuration = mediaPlayer.duration / 1000f
                    mediaPlayer.reset()
                    mediaPlayer.release()
                }
            } catch (e: IOException) {
                ZLog.exception(e)
            }
        }
    }

    /**
     * Set by startRecordingInForeground and cleared by stopRecording or by disconnection. A
     * non-null binder is what tells stopRecording that a service is bound.
     */
    var serviceConnection: ServiceConnection? = null
    var voiceRecorderBinder: VoiceRecorderService.VoiceRecorderBinder? = null

    /**
     * onLostAudioFocus gets true for a transient loss and false for a permanent one.
     * onStartRecording is optional and defaults to doing nothing.
     */
    interface RecordingListener {
        fun onLostAudioFocus(shouldPauseAndResume: Boolean)
        fun onGainedAudioFocus()
        fun onStartRecording(result: Boolean) {}
        fun onStopRecording(saveRecording: Boolean)
    }

    /**
     * Called from the ExoPlayer listener when playback reaches its end or becomes suppressed.
     */
    interface PlaybackListener {
        fun onPlaybackSuppressed()
        fun onPlaybackEnd()
    }
}
