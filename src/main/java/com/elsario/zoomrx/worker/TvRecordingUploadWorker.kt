/*
 * Uploads a recorded audio file to a server over a WebSocket as a WorkManager job, resuming from a
 * saved byte offset when an earlier run stopped partway. startWork checks the attempt limits,
 * whether the logged-in user matches the job's user, whether the recording is still running and
 * whether another tagged upload is running; only then does it load saved progress and open the
 * socket. The server's message carrying users_wave_id starts startUploading, which streams base64
 * chunks and then an end message with the duration and extra data. Later offset messages are
 * saved; an offset of -1 makes the client close with code 1000, which deletes the file and saved
 * progress and ends in success, while any other close or a socket failure ends in retry.
 */
package com.elsario.zoomrx.worker

import android.content.Context
import android.media.MediaPlayer
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.google.common.util.concurrent.ListenableFuture
import com.elsario.zoomrx.AppContainerInterface
import com.elsario.zoomrx.ZoomRxApp
import com.elsario.zoomrx.log.ZLog
import com.elsario.zoomrx.nativeQuestion.PerxceptVoiceQuestion
import com.elsario.zoomrx.util.Utils
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString

class TvRecordingUploadWorker(context: Context, workerParams: WorkerParameters) : ListenableWorker(context, workerParams) {
    private var webSocket: WebSocket? = null
    val context: Context = context
    val appContext: ZoomRxApp = context.applicationContext as ZoomRxApp
    val appContainer: AppContainerInterface = appContext.appContainer
    private val okHttpClient = OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()
    /**
     * The !! reads throw while the worker is built if worker_id, wave_id, recording_file_path or
     * payload is absent from the input data.
     */
    private val workerId: String = workerParams.inputData.getString("worker_id")!!
    private val waveId: String = workerParams.inputData.getString("wave_id")!!
    private val userId = workerParams.inputData.getString("user_id")
    /**
     * Without a start_time in the input, the time this worker object is created is used.
     */
    private val recordingStartTime = workerParams.inputData.getLong("start_time", System.currentTimeMillis())
    /**
     * A duration of 0.0f means unknown; startUploading then measures it from the file before
     * sending the end message.
     */
    private var audioDuration = workerParams.inputData.getFloat("duration", 0.0f)
    private val recordingFilePath = workerParams.inputData.getString("recording_file_path")!!
    /**
     * Count of bytes of the file already handed to the socket; restored from preferences, then
     * advanced by each chunk's size.
     */
    private var offset: Long = 0
    private var usersWaveId: String? = null
    /**
     * Read inside the send wait loop so a failed socket ends the wait; volatile makes a write from
     * another thread visible there.
     */
    @Volatile
    private var socketFailed = false

    /**
     * JSON array text, copied into the end message as additional_data.
     */
    private val payload = workerParams.inputData.getString("payload")!!

    // Upload progress is stored per worker as "usersWaveId:offset"
    private fun parseUploadStatusFromPrefs() {
        val prefs = appContext.getSharedPreferences(UPLOAD_PROGRESS_MAP_KEY, Context.MODE_PRIVATE)
        val uploadStatus = prefs.getString(workerId, null)
        ZLog.debug("Retrieved upload progress data: $uploadStatus")
        uploadStatus?.let {
            if (uploadStatus.isNotEmpty()) {
                // For a stored value "abc:524288", usersWaveId becomes "abc" and offset 524288; a
                // null or empty value leaves offset at 0 and usersWaveId null.
                val splitData = uploadStatus.split(":")
                usersWaveId = splitData[0]
                offset = splitData[1].toLong()
            }
        }
    }

    private fun saveUploadStatusInPrefs(offset: Long) {
        // Nothing is saved until the server has assigned usersWaveId, so a resume always pairs an
        // offset with its id.
        usersWaveId?.let {
            val prefs = appContext.getSharedPreferences(UPLOAD_PROGRESS_MAP_KEY, Context.MODE_PRIVATE)
            prefs.edit().putString(workerId, "$usersWaveId:$offset").apply()
        }
    }

    override fun startWork(): ListenableFuture<Result> {
        return CallbackToFutureAdapter.getFuture { completer: CallbackToFutureAdapter.Completer<Result> ->
            ZLog.debug("Starting upload work with workerId: $workerId")
            // runAttemptCount starts at 0, so the job fails from the 52nd run on.
            if (runAttemptCount > DEFAULT_MAX_ATTEMPT_COUNT) {
                ZLog.exception("Work failure after $DEFAULT_MAX_ATTEMPT_COUNT attempts")
                completer.set(Result.failure())
            } else if (appContainer.userManager.userId != userId) {
                val result = if (runAttemptCount > LOGOUT_MAX_ATTEMPT_COUNT) {
                    ZLog.exception("Work failure after $LOGOUT_MAX_ATTEMPT_COUNT attempts for logged out user")
                    Result.failure()
                } else {
                    Result.retry()
                }
                completer.set(result)
            } else if (workerId == PerxceptVoiceQuestion.currentQuestion?.workerId &&
                PerxceptVoiceQuestion.currentQuestion?.isRecorderRunning() == true
            ) {
                ZLog.debug("Retrying work later as recording in progress")
                completer.set(Result.retry())
            } else {
                // get() blocks until WorkManager answers; this worker counts itself as running, so
                // a count above 1 means another upload is active.
                val infoList: List<WorkInfo> = WorkManager.getInstance(appContext).getWorkInfosByTag(PerxceptVoiceQuestion.RECORDING_UPLOAD_WORKER_TAG).get()
                var count = 0
                for (workInfo: WorkInfo in infoList) {
                    if (workInfo.state == WorkInfo.State.RUNNING) {
                        count++
                    }
                }
                if (count > 1) {
                    ZLog.debug("Retrying work later as another work in progress")
                    completer.set(Result.retry())
                } else {
                    // Progress must be loaded first so the users-wave-id header and the skip
                    // offset reflect the earlier run.
                    parseUploadStatusFromPrefs()
                    initWebSocket(completer)
                }
            }
        }
    }

    private fun initWebSocket(completer: CallbackToFutureAdapter.Completer<Result>) {
        // The "tv_upload_url" setting, when given, points the upload at another server.
        var uploadRequest = Request.Builder().url(appContext.getSharedPreferences("appInfo", Context.MODE_PRIVATE).getString("tv_upload_url", "https://tv-upload.example:8443/")!!).addHeader("authorization", "Bearer ${appContainer.userManager.token}")
        appContainer.userManager.clientId?.let {
            uploadRequest = uploadRequest.addHeader("client-id", it)
        }
        waveId?.let {
            uploadRequest = uploadRequest.addHeader("wave-id", it)
        }
        // Sent only when resuming; a fresh upload receives its id from the server in onMessage.
        usersWaveId?.let {
            uploadRequest = uploadRequest.addHeader("users-wave-id", it)
        }
        uploadRequest = uploadRequest.addHeader("start-time", recordingStartTime.toString())
        uploadRequest = uploadRequest.addHeader("time-zone", Utils.getTimeZone())
        webSocket = okHttpClient.newWebSocket(uploadRequest.build(), object : WebSocketListener() {
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                super.onClosed(webSocket, code, reason)
                // Only a normal close (1000) removes the file and saved progress; other codes keep
                // them for the next run.
                if (code == SUCCESSFUL_CLOSE_STATUS_CODE) {
                    ZLog.debug("Closed socket with $code status code")
                    deletePersistentData()
                    completer.set(Result.success())
                } else {
                    ZLog.error("Closed socket with $code status code")
                    completer.set(Result.retry())
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                super.onFailure(webSocket, t, response)
                socketFailed = true
                response?.body?.string()?.let {
                    ZLog.error(it)
                }
                completer.set(Result.retry())
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                super.onMessage(webSocket, text)
                val objectNode = appContainer.objectMapper.readValue(text, ObjectNode::class.java)
                if (objectNode.has("users_wave_id")) {
                    usersWaveId = objectNode.path("users_wave_id").asText()
                    ZLog.debug("Received users_wave_id: $usersWaveId")
                    saveUploadStatusInPrefs(offset)
                    // startUploading runs inside this callback, so the whole file is sent before
                    // this listener handles the next message.
                    startUploading(completer)
                }
                if (objectNode.has("offset")) {
                    // An offset of -1 tells that the server has the whole recording
                    if (objectNode.path("offset").asInt() == -1) {
                        ZLog.debug("Received -1 as offset")
                        webSocket.close(SUCCESSFUL_CLOSE_STATUS_CODE, "Successful close")
                    } else {
                        // Saves the offset the server reports, so the next run resumes from that
                        // point rather than from what was merely sent.
                        saveUploadStatusInPrefs(objectNode.path("offset").asLong())
                    }
                }
            }
        })
    }

    /**
     * Sends each chunk as JSON whose offset is the end position of that chunk; a 614400-byte file
     * from offset 0 goes out as chunks ending at 262144, 524288 and 614400.
     */
    fun startUploading(completer: CallbackToFutureAdapter.Completer<Result>) {
        ZLog.debug("Started uploading")
        val audioFile = File(recordingFilePath)
        if (audioFile.exists()) {
            val fileInputStream = FileInputStream(recordingFilePath)
            val chunk = ByteArray(BUFFER_SIZE)
            // Skipping the saved offset resumes mid-file; with offset 0 the whole file is sent.
            fileInputStream.skip(offset)
            ZLog.debug("Skipped $offset bytes")
            while (fileInputStream.available() != 0) {
                val actualSize = fileInputStream.read(chunk)
                offset += actualSize.toLong()
                val chunkNode = appContainer.objectMapper.createObjectNode()
                chunkNode.put("offset", offset)
                chunkNode.put("data", chunk.toByteString(0, actualSize).base64())
                val webSocketObject = appContainer.objectMapper.writeValueAsString(chunkNode)
                webSocket?.send(webSocketObject)
                // The socket closes itself once 16 MiB wait unsent, so sending pauses while more
                // than a few chunks are queued.
                while (!socketFailed && (webSocket?.queueSize() ?: 0L) > 8L * BUFFER_SIZE) Thread.sleep(10)
            }
            fileInputStream.close()
            if (audioDuration == 0.0f) {
                try {
                    val mediaPlayer = MediaPlayer()
                    mediaPlayer.setDataSource(recordingFilePath)
                    mediaPlayer.prepare()
                    // MediaPlayer reports milliseconds, so 95300 becomes 95.3 seconds.
                    audioDuration = mediaPlayer.duration / 1000.0f
                    mediaPlayer.reset()
                    mediaPlayer.release()
                } catch (e: IOException) {
                    ZLog.exception(e)
                    // If the duration cannot be read, the run is retried after all chunks have
                    // already been sent, and this run's socket is let go.
                    webSocket?.cancel()
                    completer.set(Result.retry())
                    return
                }
            }
            // The payload must parse as a JSON array, since addAll copies its elements into
            // additional_data.
            val additionalData = appContainer.objectMapper.readValue(payload, ArrayNode::class.java)
            val endNode = appContainer.objectMapper.createObjectNode()
            endNode.put("duration", audioDuration)
            // The end message marks completion with status 1000; the server then replies with
            // offset -1, leading to the close in onMessage.
            endNode.put("status", 1000)
            val destinationArrayNode = endNode.putArray("additional_data")
            destinationArrayNode.addAll(additionalData)
            val endNodeString = appContainer.objectMapper.writeValueAsString(endNode)
            webSocket?.send(endNodeString)
            ZLog.debug("Sent duration to server")
        } else {
            // A missing file cannot be uploaded on any later run, so its saved progress is dropped
            // and the job fails outright.
            deletePersistentData()
            ZLog.exception("Work failure as audio file not available")
            completer.set(Result.failure())
        }
    }

    /**
     * Removes the recording and this worker's progress entry; called after a successful close and
     * when the file is missing.
     */
    fun deletePersistentData() {
        val audioFile = File(recordingFilePath)
        audioFile.delete()
        val prefs = appContext.getSharedPreferences(UPLOAD_PROGRESS_MAP_KEY, Context.MODE_PRIVATE)
        prefs.edit().remove(workerId).apply()
        ZLog.debug("Deleted persistent data")
    }

    companion object {
        const val DEFAULT_MAX_ATTEMPT_COUNT = 50
        const val LOGOUT_MAX_ATTEMPT_COUNT = 10
        /**
         * Each chunk is 262144 bytes before base64 encoding.
         */
        const val BUFFER_SIZE = 256 * 1024
        const val SUCCESSFUL_CLOSE_STATUS_CODE = 1000
        /**
         * Name of the preferences file that maps worker ids to "usersWaveId:offset" entries.
         */
        const val UPLOAD_PROGRESS_MAP_KEY = "TV_REC_UPLOAD_PROGRESS_DATA"
    }
}
