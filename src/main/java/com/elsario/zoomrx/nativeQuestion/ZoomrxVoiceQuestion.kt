/*
 * Backs a native voice-answer survey question. On construction it builds the answer's file path in
 * a per-survey folder under the user directory, points the inherited recorder at it, and asks for
 * microphone permission. Recorder and player callbacks then update SurveyRunTimeDetails, save it
 * through the app object, and send small JSON messages under "LONG_FREE_TEXT_DATA" to the
 * fragment's web view. Conversation (IS_PCR) questions differ: their file name carries the user
 * wave id, a stop does not queue the file for upload, and back is refused while recording. A
 * companion reference keeps the latest instance so destroyCurrentInstance can release it.
 */
package com.elsario.zoomrx.nativeQuestion

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaRecorder
import android.widget.Toast
import androidx.core.app.ActivityCompat
import com.google.android.material.snackbar.Snackbar
import com.elsario.zoomrx.AppContainerInterface
import com.elsario.zoomrx.R
import com.elsario.zoomrx.SurveyFragment
import com.elsario.zoomrx.ZoomRxApp
import com.elsario.zoomrx.log.ZLog
import com.elsario.zoomrx.type.JsResponse
import com.elsario.zoomrx.type.NativeWebRequest
import com.elsario.zoomrx.type.SurveyRunTimeDetails
import com.elsario.zoomrx.util.Utils
import com.elsario.zoomrx.voice.AudioUtil
import java.io.File

/**
 * The recorder is set up for speech in AMR narrow-band format and encoding, which matches the
 * ".amr" extension used for every path built in init.
 */
class ZoomrxVoiceQuestion(val fragment: SurveyFragment, private val questionData: JsResponse.LongFreeTextData) :
    AudioUtil(fragment.activity, AudioAttributes.USAGE_UNKNOWN, AudioAttributes.CONTENT_TYPE_SPEECH, MediaRecorder.OutputFormat.AMR_NB, MediaRecorder.AudioEncoder.AMR_NB), NativeQuestion {

    val appContext: ZoomRxApp = fragment.activity.applicationContext as ZoomRxApp
    val appContainer: AppContainerInterface = appContext.appContainer
    override fun getSGQA(): String =
        questionData.SGQA
    /**
     * Shared scratch buffer for the paths built in init; each use is preceded by Utils.clearString
     * so every append chain starts from an empty buffer.
     */
    private val stringBuilder = StringBuilder()
    val fileName: String
    /**
     * Set only for conversation questions, to SGQA plus ".amr", and null otherwise.
     */
    val pcrFileName: String?
    val filePath: String
    private var tempFilePath: String
    private val surveyRunTimeDetails: SurveyRunTimeDetails = fragment.surveyRunTimeDetails
    /**
     * Read from questionData on every access rather than cached.
     */
    val isPcrRecording: Boolean
        get() = questionData.IS_PCR

    // Reports the microphone permission result and, when denied, points the user to the app settings
    private val onMicPermissionResult: (Boolean) -> Unit = {
        if (it) {
            sendMicPermissionToJS(true)
            onMicPermissionChanged(1)
        } else {
            sendMicPermissionToJS(false)
            onMicPermissionChanged(0)
            // Android returns true only when the user has denied before without blocking further
            // prompts; in every other case the user is offered a shortcut to the app settings
            // instead.
            val shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(fragment.activity, requiredPermission)
            if (!questionData.IS_PCR) {
                if (shouldShow) {
                    Toast.makeText(appContext, "Allow access to microphone to provide a voice answer", Toast.LENGTH_SHORT).show()
                } else {
                    Snackbar.make(fragment.webQuestionView, "Allow access to microphone to provide a voice answer",
                        Snackbar.LENGTH_LONG).setAction("SETTINGS") {
                        fragment.activity.openAppSettings()
                    }.show()
                }
            } else {
                if (shouldShow) {
                    Toast.makeText(appContext, "Allow access to microphone to record a conversation", Toast.LENGTH_SHORT).show()
                } else {
                    val dialog = fragment.activity.alertHandler.createNewAlertDialog()
                    dialog.setAttributes("To record audio, allow ZoomRx access to your microphone.\nTap Settings > "+
                            "Permissions, and " +
                            "allow microphone access", "Permission required")
                    dialog.setCancelable(true)
                    dialog.setDismissButton("CANCEL")
                    dialog.setPositiveButton("SETTINGS") { _, _ ->
                        fragment.activity.openAppSettings()
                    }
                    dialog.show()
                }
            }
        }
    }

    init {
        Utils.clearString(stringBuilder)
        // For example, with userDirPath "/u" and SURVEY_ID 7, dirPath is "/u/7".
        val dirPath = stringBuilder.append(appContainer.fileHandler.userDirPath).append('/')
            .append(questionData.SURVEY_ID).toString()
        val dir = File(dirPath)
        if (!dir.exists()) {
            // mkdirs also creates any missing parent folders, so the recorder's output path has an
            // existing directory.
            dir.mkdirs()
        }
        Utils.clearString(stringBuilder)
        // Continuing the example with SGQA "S1" and USER_WAVE_ID 3, a conversation question gets
        // fileName "S1_3.amr", pcrFileName "S1.amr" and filePath "/u/7/S1_3.amr"; a plain question
        // gets "S1.amr" and "/u/7/S1.amr".
        if (questionData.IS_PCR) stringBuilder.append(questionData.SGQA).append("_")
            .append(questionData.USER_WAVE_ID).append(".amr")
        else stringBuilder.append(questionData.SGQA).append(".amr")
        fileName = stringBuilder.toString()
        Utils.clearString(stringBuilder)
        pcrFileName = if (questionData.IS_PCR) stringBuilder.append(questionData.SGQA).append(".amr").toString()
        else null
        Utils.clearString(stringBuilder)
        filePath = stringBuilder.append(dirPath).append('/').append(fileName).toString()
        Utils.clearString(stringBuilder)
        tempFilePath = stringBuilder.append(dirPath).append("/temp").append(".amr").toString()

        // The output path must be set before any recording starts, because the recorder writes to
        // it.
        setOutputFilePath(filePath)
        // Overwrites the companion reference, so destroyCurrentInstance acts on the most recently
        // built question.
        instance = this

        // The permission prompt starts during construction; its result arrives later through
        // onMicPermissionResult.
        AudioUtil.requestMicPermission(onMicPermissionResult)

        registerRecordingListener(object : RecordingListener {
            override fun onStartRecording(success:Boolean) {
                if (success){
                    // A successful start while a recording already exists is logged as a pause
                    // entry; otherwise it counts as a first voice response.
                    if (isRecordingAvailable()) surveyRunTimeDetails.addVoicePaused(questionData.SGQA)
                    else surveyRunTimeDetails.addVoiceResponse(questionData.SGQA)
                    appContext.saveSurveyRunTimeDetails(questionData.SURVEY_ID, surveyRunTimeDetails)
                }
            }

            override fun onStopRecording(saveRecording:Boolean) {
                // Only plain questions queue their file for upload on stop; conversation
                // recordings are not added here.
                if (!questionData.IS_PCR){
                    surveyRunTimeDetails.addUploadFile(fileName)
                    appContext.saveSurveyRunTimeDetails(questionData.SURVEY_ID, surveyRunTimeDetails)
                }
            }

            override fun onLostAudioFocus(stayPaused: Boolean) {
                // Tells the web view to pause only when a recording is actually in progress at the
                // moment focus is lost.
                if (recorder.isRunning) {
                    fragment.sendMessageToQuestionWebView(appContainer.objectMapper.createObjectNode().apply {
                        putObject("LONG_FREE_TEXT_DATA").put("PAUSE", true) }.toString())
                }
            }
            override fun onGainedAudioFocus() {
                if (recorder.audioFocusLost) {
                    fragment.sendMessageToQuestionWebView(appContainer.objectMapper.createObjectNode().apply {
                        putObject("LONG_FREE_TEXT_DATA").put("RESUME", false) }.toString())
                }
            }
        })
        registerPlaybackListener(object : PlaybackListener {
            override fun onPlaybackSuppressed() {
                // Playback is stopped here before the web view is told, whereas onPlaybackEnd only
                // informs the web view because playback has already finished.
                player.stopPlaying()
                val objNode = appContainer.objectMapper.createObjectNode()
                objNode.putObject("LONG_FREE_TEXT_DATA").put("PLAY", "STOP")
                fragment.sendDataToWebview(objNode.toString())
            }

            override fun onPlaybackEnd() {
                val objNode = appContainer.objectMapper.createObjectNode()
                objNode.putObject("LONG_FREE_TEXT_DATA").put("PLAY", "STOP")
                fragment.sendDataToWebview(objNode.toString())
            }
        })
    }

    /**
     * Lets callers ask again later, with results going to the same callback as the request made in
     * init.
     */
    fun requestMicPermission() {
        AudioUtil.requestMicPermission(onMicPermissionResult)
    }

    private fun sendMicPermissionToJS(allowed:Boolean){
        val obj = appContainer.objectMapper.createObjectNode()
        obj.putObject("LONG_FREE_TEXT_DATA").put("MIC_PERMISSION", allowed)
        fragment.sendMessageToQuestionWebView(obj.toString())
    }

    /**
     * Reports a permission change to the server only when the stored value differs; the default of
     * 2 makes the first result, 0 or 1, always count as a change.
     */
    private fun onMicPermissionChanged(permissionGranted:Int){
        val sharedPref = fragment.activity.getSharedPreferences("appInfo", Context.MODE_PRIVATE)
        val micPermission = sharedPref.getInt("MIC_PERMISSION", 2)
        if (micPermission != permissionGranted){
            val editor = sharedPref.edit()
            editor.putInt("MIC_PERMISSION", permissionGranted)
            // Cleared before sending, and set back to true only in the success callback of
            // sendWsRequest, so it records whether the latest change reached the server.
            editor.putBoolean("SEND_MIC_PERMISSION", false)
            editor.apply()
            val requestApi = NativeWebRequest()
            requestApi.url = "clients/updateMicPermission"
            val obj = appContainer.objectMapper.createObjectNode()
            obj.put("mic_permission", if (permissionGranted == 1) "1" else "0")
            // The login JSON is built asynchronously; the request is marked to be sent later and
            // to overwrite any queued request of the same kind.
            appContainer.zrxJsonGenerator.getLoginJson(obj.toString()){
                requestApi.postData = it
                requestApi.sendLater = true
                requestApi.overwrite = true
                appContainer.analyticsHandler.sendEvent("Voice","Permission","Allow", permissionGranted.toLong())
                ZLog.debug("Voice permission requested. Result : $permissionGranted")
                appContainer.requestHandler.sendWsRequest(requestApi, false){
                    editor.putBoolean("SEND_MIC_PERMISSION", true)
                    editor.apply()
                }
            }
        }
    }

    fun stopVoiceRecorderService() {
        recorder.stopRecording()
        // The duration is read after stopping, and SAVED is true only when it is above zero.
        val time = getRecordingDuration()
        val objectNode = appContainer.objectMapper.createObjectNode()
        val data = objectNode.putObject("LONG_FREE_TEXT_DATA")
        data.put("RECORDING_DURATION", time)
        data.put("SAVED", time > 0)
        fragment.sendDataToWebview(objectNode.toString())
    }

    override fun beforeWebViewRefresh() {
        super<NativeQuestion>.beforeWebViewRefresh()
        // Finishes any recording so the refreshed web view sees the saved duration.
        stopVoiceRecorderService()
    }


    override fun deleteRecording() {
        // Base cleanup runs first; for plain questions the response is then marked as trashed and
        // its upload entry is removed, whose name equals fileName for non-conversation questions.
        super.deleteRecording()
        if(!questionData.IS_PCR){
            surveyRunTimeDetails.removeVoiceResponse(questionData.SGQA)
            surveyRunTimeDetails.addVoiceTrashed(questionData.SGQA)
            surveyRunTimeDetails.removeUploadFileFromList("${questionData.SGQA}.amr")
            appContext.saveSurveyRunTimeDetails(questionData.SURVEY_ID, surveyRunTimeDetails)
        }
        appContainer.objectMapper.createObjectNode().let {
            it.putObject("LONG_FREE_TEXT_DATA").put("REMOVED", true)
            fragment.sendDataToWebview(it.toString())
        }

    }

    override fun onBackPressed(): Boolean {
        super<NativeQuestion>.onBackPressed()
        // Returning false keeps the user on the page while a conversation recording runs; in every
        // other case back proceeds.
        return if (isRecorderRunning() && isPcrRecording) {
            Toast.makeText(appContext, R.string.stop_recording, Toast.LENGTH_SHORT).show()
            false
        } else {
            true
        }
    }

    companion object{
        private var instance: ZoomrxVoiceQuestion? = null
        fun destroyCurrentInstance(){
            // Releases the audio resources of the last built instance and drops the reference so
            // it is not reused.
            instance?.release()
            instance = null
            ZLog.debug("Destroyed voice question instance")
        }
    }

    /**
     * Stops recording and playback when the survey fragment reports a lifecycle event, with
     * conversation questions exempted on pause.
     */
    override fun saveAnswer(event:Int){
        when (event){
            // a running conversation recording is left untouched on this event
            SurveyFragment.EVENT_PAUSE -> {
                // On a pause a conversation recording returns here, which also skips stopping the
                // recorder and the playback below.
                if (isPcrRecording) return
                stopVoiceRecorderService()
            }
            SurveyFragment.EVENT_DESTROY -> stopVoiceRecorderService()
        }
        // Covers events other than EVENT_PAUSE and EVENT_DESTROY, which do not go through
        // stopVoiceRecorderService and so send no duration to the web view.
        if(isRecorderRunning()) recorder.stopRecording()
        // Playback is stopped for every event that reaches this point, and the web view is told so
        // its play control resets.
        if (player.player.isPlaying){
            player.stopPlaying()
            val objNode = appContainer.objectMapper.createObjectNode()
            objNode.putObject("LONG_FREE_TEXT_DATA").put("PLAY", "STOP")
            fragment.sendDataToWebview(objNode.toString())
        }
    }


}
