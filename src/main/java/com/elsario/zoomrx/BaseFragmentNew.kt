/*
 * Receives JSON hybrid messages from the fragment's web views, dispatches them on their KEY to
 * native work such as loading survey or dashboard screens, sharing, credentials, analytics, status
 * bar colour and file writes, and replies to JS. Outgoing events are built by
 * constructHybridMessage as {KEY, TYPE:"EVENT", DATA?}. Replies are a copy of the incoming message
 * with a STATUS.SUCCESS flag and an optional DATA or ERROR object. Most branches fall through to
 * one acknowledgement at the end, while branches that answer from async callbacks return early.
 * Lifecycle hooks cover returning from background, resume in deep-link flows and the end of hybrid
 * zip downloads, and they queue status-bar work until this fragment reaches the top of
 * activity.fragmentStack.
 */
package com.elsario.zoomrx

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import com.android.volley.Request
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import com.elsario.zoomrx.log.ZLog
import com.elsario.zoomrx.nativeQuestion.PerxceptVoiceQuestion
import com.elsario.zoomrx.network.NetworkManager
import com.elsario.zoomrx.receiver.ShareDialogCallbackReceiver
import com.elsario.zoomrx.request.CustomStringRequest
import com.elsario.zoomrx.type.JsResponse
import com.elsario.zoomrx.ui.CustomWebView
import com.elsario.zoomrx.voice.AudioUtil
import java.util.concurrent.ConcurrentHashMap

/**
 * Base fragment handling the common hybrid messages exchanged with JS
 */
open class BaseFragmentNew : BaseFragment() {
    /**
     * Work deferred by message KEY while this fragment is not fragmentStack[0]; a later message
     * with the same key replaces the earlier entry, so only the newest runs. A concurrent map lets
     * entries be added while handleDelayedJSMessage iterates, without a
     * ConcurrentModificationException.
     */
    open val delayedJSMsgHandlers = ConcurrentHashMap<String, () -> Unit>()

    /**
     * Activity Result launchers must be registered before the fragment is started, which is why
     * the file chooser launcher is created here and not when a chooser is opened.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        webViewFileChooserLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (uploadFile != null) {
                // A single picked file arrives as data.data, and several picked files arrive as
                // clipData, so both shapes are handled.
                val data = result.data
                val receivedFile = data?.data

                // The single Uri is used only with RESULT_OK. Any other outcome falls back to
                // clipData items, and a cancel with no clipData yields an empty array.
                if (receivedFile != null && result.resultCode == Activity.RESULT_OK) {
                    uploadFile?.onReceiveValue(arrayOf(data!!.data))
                } else {
                    var clipDataUri: Array<Uri> = arrayOf()
                    if (data?.clipData != null) {
                        val clipData = data.clipData!!
                        clipDataUri = Array(clipData.itemCount) { i ->
                            clipData.getItemAt(i).uri
                        }
                    }
                    // The pending WebView callback is always answered, with an empty array on
                    // cancel, and then cleared at the end so a stale callback is never reused for
                    // the next chooser.
                    uploadFile?.onReceiveValue(clipDataUri)
                }

                uploadFile = null
            }
        }
    }

    /**
     * Revalidates the app version with fromBackground = true, which later reaches
     * afterValidateAppRequest. It then tells JS the app is back and pushes the current network
     * status.
     */
    override fun onAppFromBackground() {
        validateAppVersion(true)

        sendDataToWebview(constructHybridMessage("APP_FROM_BACKGROUND", null))

        sendNetworkStatusToWebView()
    }

    /**
     * In a deep-link flow the progress indicator stays up until the page handles the link. A
     * TV-recording deep link loads perxcept_index.html with fades, and the PAGE_LOADED branch then
     * clears the flag and sends START_TV_RECORDING.
     */
    override fun onAppResume() {
        if (activity.deepLinkFlow) {
            activity.showProgressIndicator()
        } else if (activity.TVRecordingDeeplinkFlow) {
            loadDashboardFragment("perxcept_index.html", null, R.anim.fade_in, R.anim.fade_out)
        }
    }

    /**
     * Tells the page it is in the foreground first, then runs every queued handler once (e.g. a
     * deferred STATUS_BAR colour), and clears the map so none repeat on the next call.
     */
    override fun handleDelayedJSMessage() {
        sendDataToWebview(constructHybridMessage("WEBVIEW_TO_FOREGROUND", null))

        delayedJSMsgHandlers.forEach {
            it.value.invoke()
        }
        delayedJSMsgHandlers.clear()
    }

    /**
     * Runs the Play in-app review flow in two async stages, request then launch, and logs one
     * in_app_review_flow status per outcome: request_failed, request_cancelled, launch_successful,
     * launch_failed or launch_cancelled.
     */
    private fun promptForInAppReview() {
        val reviewManager = ReviewManagerFactory.create(activity)
        val request = reviewManager.requestReviewFlow()

        val logInAppReviewFlowEvent = { status: String ->
            val analyticsEventParameter = Bundle()
            analyticsEventParameter.putString("status", status)
            appContainer.analyticsHandler.logEvent("in_app_review_flow", analyticsEventParameter)
        }

        request.addOnCompleteListener { requestTask: Task<ReviewInfo> ->
            if (requestTask.isSuccessful) {
                // We got the ReviewInfo object
                val reviewInfo = requestTask.result
                val flow = reviewManager.launchReviewFlow(activity, reviewInfo)
                flow.addOnCompleteListener { launchTask: Task<Void?> ->
                    // The flow has finished. The API does not indicate whether the user
                    // reviewed or not, or even whether the review dialog was shown. Thus, no
                    // matter the result, we continue our app flow.


                    ZLog.debug("Review flow completed")
                    // For example, a launch task that completed successfully logs status
                    // "launch_successful".
                    logInAppReviewFlowEvent("launch_${if (launchTask.isSuccessful) "successful" else "failed"}")

                    // The server call is made once the launch task completes, whether or not it
                    // succeeded. It POSTs {"redirect_to_app_store":true} with deviceType=Android,
                    // is tagged "in-app-rating" and requires authentication; both callbacks only
                    // log.
                    val saveInAppReviewStatusServerRequest = CustomStringRequest(
                        appContext,
                        Request.Method.POST,
                        Constants.getFullUrl("users/setCustomRatingAlertData", true) + "?deviceType=Android",
                        appContainer.objectMapper.createObjectNode().put("redirect_to_app_store", true)
                            .toString(),
                        {
                            ZLog.debug("Saved in app review data in server")
                        },
                        {
                            ZLog.error("Error saving in app review data in server")
                        })

                    saveInAppReviewStatusServerRequest.setTag("in-app-rating")
                    saveInAppReviewStatusServerRequest.setAuthenticateRequired(true)

                    appContainer.requestHandler.addRequestToQueue(saveInAppReviewStatusServerRequest)
                }.addOnCanceledListener {
                    // Unable to launch the review flow
                    logInAppReviewFlowEvent("launch_cancelled")
                }
            } else {
                // There was some problem, continue anyway
                val msg = requestTask.exception?.message ?: "No error message"

                logInAppReviewFlowEvent("request_failed")
                ZLog.error(msg)
            }
        }.addOnCanceledListener {
            // Unable to create the review request
            logInAppReviewFlowEvent("request_cancelled")
        }
    }

    /**
     * Common message constructor for application
     */
    override fun constructHybridMessage(key: String, data: ObjectNode?): String {
        // Builds the outgoing envelope. For example, key "APP_FROM_BACKGROUND" with null data
        // gives {"KEY":"APP_FROM_BACKGROUND","TYPE":"EVENT"}, and data {"a":1} adds
        // "DATA":{"a":1}, copied field by field into a new object.
        val nodeToPass = appContainer.objectMapper.createObjectNode().put("KEY", key)
            .put("TYPE", "EVENT")

        if (data != null) {
            nodeToPass.putObject("DATA").setAll<ObjectNode>(data)
        }

        return appContainer.objectMapper.writeValueAsString(nodeToPass)
    }

    /**
     * Common Js response handler for application
     */
    override fun handleJSResponse(response: String?, webView: CustomWebView) {
        // Malformed JSON makes readValue throw before any handling or acknowledgement happens.
        val rootNode = appContainer.objectMapper.readValue(response, ObjectNode::class.java)

        handleCommonJsResponse(rootNode, webView)
    }

    override fun handleCommonJsResponse(rootNode: ObjectNode, webview: CustomWebView) {
        // path() never returns null: a missing KEY gives "", which matches no branch and simply
        // gets the final empty acknowledgement, and a missing DATA gives a missing node whose
        // lookups yield defaults.
        val key = rootNode.path("KEY").asText()
        val dataNode = rootNode.path("DATA")

        // The reply skeleton is a deep copy of the message without DATA and STATUS, so KEY and any
        // other top-level fields echo back to JS. Copying keeps rootNode intact for logging and
        // for PerxceptVoiceQuestion.
        val responseNode = rootNode.deepCopy().remove(listOf(
            "DATA",
            "STATUS"
        ))

        // Login credentials, and any message that sets SKIP_LOG, are logged without their DATA
        // part.
        if (dataNode.path("SKIP_LOG").asBoolean() || key == "SAVE_LOGIN_CREDENTIALS") {
            // If message contains SKIP_LOG key or carries login credentials then we are not logging entire data part of the message
            ZLog.debug("From Js(${webview.tag}): " + rootNode.without<JsonNode>("DATA").toString())
        } else {
            ZLog.debug("From Js(${webview.tag}): $rootNode")
        }

        /**Callback to send acknowledgemnet for a message form to js*/
        val sendAcknowledgement =
            { data: ObjectNode?, success: Boolean ->
                if (data != null) {
                    // Success puts the payload under DATA and failure under ERROR. For example,
                    // granted mic permission sends
                    // {"KEY":"GET_MIC_PERMISSION","DATA":{"MIC_PERMISSION":1},"STATUS":{"SUCCESS":true}}.
                    // Because responseNode is shared, GET_CREDENTIALS can fill DATA before the
                    // final null acknowledgement.
                    responseNode.putObject(
                        if (success) "DATA" else "ERROR"
                    ).setAll<ObjectNode>(data)
                }

                responseNode.putObject("STATUS").put("SUCCESS", success)

                val responseString = appContainer.objectMapper.writeValueAsString(responseNode)
                webview.callJavascriptFunc(responseString)
            }

        // Branches that answer from a callback return right after starting it. All other branches,
        // including unknown keys, reach the single sendAcknowledgement(null, true) at the end.
        when (key) {
            "LOAD_MODULE" -> {
                val moduleName = dataNode.path("NAME").asText()

                when (moduleName) {
                    "DEEP_LINK" -> {
                        processDeeplinkData()
                    }
                    "SURVEY" -> {
                        // Configures a SurveyManager from the message fields; the start time is
                        // taken now, when the message is handled.
                        SurveyManager(activity.applicationContext as ZoomRxApp, this).apply {
                            surveyId = dataNode.path("SURVEY_ID").asText()
                            waveId = dataNode.path("WAVE_ID").asText()
                            action = dataNode.path("ACTION").asText()
                            surveyStartTime = System.currentTimeMillis()

                            // Object or array ADDITIONAL_DATA is serialized to JSON text. For a
                            // scalar, toString gives its JSON form, so a text value abc is stored
                            // with its quotes as "abc".
                            dataNode["ADDITIONAL_DATA"]?.let { additionalDataNode ->
                                additionalData = if (additionalDataNode.isObject || additionalDataNode.isArray) {
                                    appContainer.objectMapper.writeValueAsString(additionalDataNode)
                                } else {
                                    additionalDataNode.toString()
                                }
                            }

                            // Without TRANSITION_DATA both transitions are 0.
                            dataNode["TRANSITION_DATA"]?.let { transitionNode ->
                                val nativeTransition = convertJsTransitionToNativeType(
                                    transitionNode.path("TRANSITION_TYPE").asInt(),
                                    transitionNode.path("TRANSITION_ORIENTATION").asInt()
                                )

                                enterTransition = nativeTransition.enterTransition
                                exitTransition = nativeTransition.exitTransition
                            } ?: run {
                                enterTransition = 0
                                exitTransition = 0
                            }

                            // A hybrid start optionally deletes old survey files and opens the
                            // survey fragment at once. Otherwise SERVER_DATA is kept as JSON text,
                            // START or RESUME downloads the survey JS first, CONTINUE opens the
                            // fragment directly, and any other action only configures the manager.
                            if (dataNode.path("IS_HYBRID_START").asBoolean()) {
                                isHybridStart = true

                                dataNode["DELETE_OLD_SURVEY_FILES"]?.let {
                                    deleteOldSurveyFiles()
                                }

                                activity.showProgressIndicator()
                                loadSurveyFragment()
                            } else {
                                serverData = dataNode.path("SERVER_DATA").toString()

                                if (action == "START" || action == "RESUME") {
                                    downloadSurveyJs()
                                } else if (action == "CONTINUE") {
                                    activity.showProgressIndicator()
                                    loadSurveyFragment()
                                }
                            }
                        }
                    }
                    "DASHBOARD" -> {
                        // When JS asks to navigate to the dashboard and fragmentStack[1] is
                        // already a DashboardFragment, that fragment is told to navigate, in
                        // addition to the load below.
                        val refreshRequired =
                            dataNode.path("NAVIGATE_TO_DASHBOARD").asBoolean() && activity.fragmentStack[1] is DashboardFragment
                        if (refreshRequired) {
                            activity.fragmentStack[1]?.sendDataToWebview(
                                constructHybridMessage(
                                    "NAVIGATE_TO_DASHBOARD",
                                    null
                                )
                            )
                        }

                        // Each MESSAGE field becomes its own event whose DATA maps the same key to
                        // the value's JSON text. For example, "MESSAGE":{"X":{"a":1}} gives
                        // {"KEY":"X","TYPE":"EVENT","DATA":{"X":"{\"a\":1}"}}. The list is passed
                        // to loadDashboardFragment.
                        val jsMessageList = ArrayList<String>()
                        if (dataNode.path("MESSAGE") != null) {
                            val itr = dataNode.path("MESSAGE").fields()
                            while (itr.hasNext()) {
                                val messageEntity = itr.next()
                                jsMessageList.add(
                                    constructHybridMessage(
                                        messageEntity.key, appContainer.objectMapper.createObjectNode()
                                            .put(messageEntity.key, messageEntity.value.toString())
                                    )
                                )
                            }
                        }

                        // A value of 0 means no transition was given, and the defaults below are
                        // then chosen by which screen is in fragmentStack[1].
                        var enterTransition = 0
                        var exitTransition = 0

                        // IF JS sends TRANSITION_DATA then use it otherwise set transition value depending on the current screen
                        rootNode.get("TRANSITION_DATA")?.let { transitionNode ->
                            val type = transitionNode.path("TRANSITION_TYPE").asInt()
                            val orientation = transitionNode.path("TRANSITION_ORIENTATION").asInt()

                            val nativeTransition = convertJsTransitionToNativeType(type, orientation)
                            enterTransition = nativeTransition.enterTransition
                            exitTransition = nativeTransition.exitTransition
                        }

                        if (dataNode.path("CLEAR_DEEPLINK_DATA").asBoolean()) {
                            activity.notificationData = null
                        }

                        // With a dashboard in fragmentStack[1], BRING_LAST_VIEW leaves pageToLoad
                        // null, otherwise it falls back to index.html, and the default animation
                        // slides in from the left. Any other case always loads PAGE_TO_LOAD or
                        // index.html and slides in from the right.
                        if (activity.fragmentStack[1] != null && activity.fragmentStack[1] is DashboardFragment) {
                            // If current screen is dashboard then use transition from right to left
                            // Otherwise use transition from left to right

                            var pageToLoad: String? = null

                            if (!dataNode.path("BRING_LAST_VIEW").asBoolean()) {
                                pageToLoad = dataNode.path("PAGE_TO_LOAD").asText()

                                if (pageToLoad.isNullOrEmpty()) {
                                    pageToLoad = "index.html"
                                }
                            }

                            if (enterTransition == 0) {
                                enterTransition = R.anim.slide_in_left
                                exitTransition = R.anim.slide_out_right
                            }

                            loadDashboardFragment(pageToLoad, jsMessageList, enterTransition, exitTransition)
                        } else {
                            var pageToLoad = dataNode.path("PAGE_TO_LOAD").asText()

                            if (pageToLoad.isNullOrEmpty()) {
                                pageToLoad = "index.html"
                            }

                            if (enterTransition == 0) {
                                enterTransition = R.anim.slide_in_right
                                exitTransition = R.anim.slide_out_left
                            }

                            loadDashboardFragment(pageToLoad, jsMessageList, enterTransition, exitTransition)
                        }
                    }
                }
            }
            "SOCIAL_SHARE" -> {
                // SHOW_PLEASE_WAIT marks the share dialog as open and shows progress until the
                // chooser callback or another path clears it.
                if (dataNode.path("SHOW_PLEASE_WAIT").asBoolean()) {
                    shareDialogOpened = true

                    activity.showProgressIndicator()
                }

                val sendIntent = Intent()
                sendIntent.action = Intent.ACTION_SEND
                // The shared text is TEXT, a newline, then URL; missing fields become empty
                // strings, so a missing URL leaves a trailing newline.
                sendIntent.putExtra(
                    Intent.EXTRA_TEXT, dataNode.path("TEXT")
                        .asText() + "\n" + dataNode.path("URL").asText()
                )

                // A subject is attached only when SUBJECT is non-empty.
                if (dataNode.path("SUBJECT").asText().isEmpty().not()) {
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, dataNode.path("SUBJECT").asText())
                }

                sendIntent.type = "text/plain"

                val intent = Intent(activity, ShareDialogCallbackReceiver::class.java)
                // The chooser fires this broadcast to ShareDialogCallbackReceiver when a target is
                // picked. It must be FLAG_MUTABLE so the system can fill in the chosen app, and
                // FLAG_CANCEL_CURRENT replaces any earlier one with request code 0.
                val pendingIntent =
                    PendingIntent.getBroadcast(
                        activity, 0, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_MUTABLE
                    )
                startActivity(
                    Intent.createChooser(
                        sendIntent, getString(R.string.share_dialog_title),
                        pendingIntent.intentSender
                    )
                )

                ZLog.debug("Share dialog opened")
            }
            "WS_REQUEST" -> {
                // The typed request is read from DATA, then REQUEST_PAYLOAD and ON_SUCCESS are
                // overwritten with the raw JSON text of those subnodes, so nested objects reach
                // webServiceRequestFromJS as strings.
                val req = appContainer.objectMapper.readValue(dataNode.toString(), JsResponse.WebServiceRequest::class.java)
                req.REQUEST_PAYLOAD = dataNode.path("REQUEST_PAYLOAD").toString()
                req.ON_SUCCESS = dataNode.path("ON_SUCCESS").toString()

                webServiceRequestFromJS(req, webview)
            }
            "GA_EVENT" -> {
                val screenNode = dataNode.path("SCREEN")
                val eventNameNode = dataNode.path("EVENT_NAME")
                val dataNodeFirebase = dataNode.path("DATA")

                // Screen and event are each sent only when present and not JSON null, so a message
                // may carry either one alone; the event's nested DATA is passed through as a node.
                if (!screenNode.isMissingNode && !screenNode.isNull) {
                    appContainer.analyticsHandler.setCurrentScreen(screenNode.asText(), activity.localClassName)
                }

                if (!eventNameNode.isMissingNode && !eventNameNode.isNull) {
                    appContainer.analyticsHandler.sendEvent(eventNameNode.asText(), dataNodeFirebase)
                }
            }
            "GET_DEVICE_DETAILS" -> {
                // Device data is collected asynchronously, enriched with user agent and client id,
                // and sent as the DATA of the reply.
                appContainer.deviceDetail.getDeviceData { deviceData ->
                    // Add some extra details to the data object
                    deviceData.put("user_agent", appContainer.deviceDetail.getUserAgent())
                    deviceData.put("client_id", appContainer.userManager.clientId)

                    sendAcknowledgement(deviceData, true)
                }
                return
            }
            "GET_CREDENTIALS" -> {
                // Credentials go into the reply only when saved; otherwise JS gets a success reply
                // with no DATA.
                if (appContainer.userManager.isCredentialSaved) {
                    responseNode.putObject("DATA")
                        .put("USER_ID", appContainer.userManager.userId)
                        .put("TOKEN", appContainer.userManager.token)
                        .put("CLIENT_ID", appContainer.userManager.clientId)
                }
            }
            "SAVE_LOGIN_CREDENTIALS" -> {
                // Only the fields present in the message overwrite the stored values, yet the
                // saved flag is set and persisted even when none were sent.
                if (dataNode["EMAIL"] != null) {
                    appContainer.userManager.email = dataNode.path("EMAIL").asText()
                }
                if (dataNode["PASSWORD"] != null) {
                    appContainer.userManager.password = dataNode.path("PASSWORD").asText()
                }
                if (dataNode["USER_ID"] != null) {
                    appContainer.userManager.userId = dataNode.path("USER_ID").asText()
                }
                if (dataNode["TOKEN"] != null) {
                    appContainer.userManager.token = dataNode.path("TOKEN").asText()
                }

                appContainer.userManager.isCredentialSaved = true
                appContainer.userManager.saveCredentials()
            }
            "CLEAR_CREDENTIALS" -> {
                // The logout event is logged before the credentials are reset.
                appContainer.analyticsHandler.logEvent("logout", null)

                appContainer.userManager.resetCredentials()
            }
            "SCREEN_RECORDING" -> {
                val action = dataNode.path("ACTION").asText()

                // Only START and STOP are acted on. START also passes the user identifier and the
                // raw USER_PROPERTIES node, which may be null.
                if (action == "START") {
                    appContainer.screenRecorder.startRecording()
                    appContainer.screenRecorder.setUserProperties(dataNode.path("USER_IDENTIFIER")
                        .asText(), dataNode["USER_PROPERTIES"])
                } else if (action == "STOP") {
                    appContainer.screenRecorder.stopRecording()
                }
            }
            "ALERT" -> {
                val alertType = dataNode.path("ALERT_TYPE").asText()
                // CUSTOM_RATING_PROMPT is the only alert type acted on, and the reply is sent
                // before the review flow finishes.
                if (alertType == "CUSTOM_RATING_PROMPT") {
                    promptForInAppReview()
                }
            }
            "PAGE_LOADED" -> {
                // If event is triggered from deeplink webview, handle it differently
                if (webview == deeplinkWebview) {
                    // For the deep-link web view, mail data takes priority over notification data.
                    // The notification JSON is parsed and its deeplink_details copied. If neither
                    // exists, DEEP_LINK is not sent at all.
                    val data = appContainer.objectMapper.createObjectNode()
                    if (activity.mailData != null) {
                        data.put("type", "email")
                        data.putObject("deeplink_details").put("url", activity.mailData)
                    } else if (activity.notificationData != null) {
                        val deeplinkInfo = appContainer.objectMapper.readValue(activity.notificationData, JsonNode::class.java)
                        val deeplinkNode = deeplinkInfo.path("deeplink_details")

                        data.put("type", "notification")
                        data.putObject("deeplink_details").setAll<ObjectNode>(deeplinkNode.deepCopy<ObjectNode>())
                    }

                    if (data.has("deeplink_details")) {
                        // IS_OFFLINE lets the page know whether the link can be followed online;
                        // it is the negation of NetworkManager.isOnline.
                        data.put("IS_OFFLINE", !NetworkManager.isOnline)
                        webview.callJavascriptFunc(constructHybridMessage("DEEP_LINK", data))
                    }
                } else {
                    // This should be called before checking if page is reloaded or not as we are handling reload flow separately
                    if (activity.TVRecordingDeeplinkFlow) {
                        activity.apply {
                            // The flag is cleared before the message is sent so a later
                            // PAGE_LOADED, such as a reload, does not start recording again.
                            TVRecordingDeeplinkFlow = false
                        }

                        // If this is a TV recording deeplink flow, then send recoding message
                        webview.callJavascriptFunc(constructHybridMessage("START_TV_RECORDING", null))

                        val analyticsEventParameter = Bundle()
                        analyticsEventParameter.putString("action", "recording_start")

                        appContext.appContainer.analyticsHandler.logEvent("tv_recording_reminder", analyticsEventParameter)
                    }

                    // If pageReload is true that means website is refreshed
                    if (pageReload) {
                        // pageReload is set by REFRESH_PAGE and consumed here, so a reload skips
                        // the first-load steps in the final else branch.
                        pageReload = false

                        if (activity.deepLinkFlow) {
                            sendDataToWebview(constructHybridMessage("DEEP_LINK_FLOW", null))
                        }

                        if (this == activity.fragmentStack[0]) {
                            sendDataToWebview(constructHybridMessage("WEBVIEW_TO_FOREGROUND", null))
                        }
                    } else if (appRestarted) {
                        // After an app restart, only the top fragment is made visible and
                        // foregrounded; the flag is then cleared and the version is revalidated.
                        if (this == activity.fragmentStack[0]) {
                            getRootView()?.visibility = View.VISIBLE
                            sendDataToWebview(constructHybridMessage("WEBVIEW_TO_FOREGROUND", null))
                        }

                        appRestarted = false
                        validateAppVersion(true)
                    } else {
                        // First load of this page: push network status, forward messages handed
                        // over through the jsMessageList argument, end any deep-link flow by
                        // clearing its data, and animate using the enterAnim and exitAnim
                        // arguments.
                        val args = arguments
                        val messageList = args?.getStringArrayList("jsMessageList")

                        sendNetworkStatusToWebView()

                        forwardMessagesFromOtherModule(this, messageList)

                        if (activity.deepLinkFlow) {
                            activity.deepLinkFlow = false
                            activity.mailData = null
                            activity.notificationData = null
                        }

                        // Animate loaded fragment
                        activity.animateFragment(args!!.getInt("enterAnim"), args.getInt("exitAnim"), args.getBoolean("removeVisibleFragment", false))
                    }
                }
            }
            "FILE_DELETE" -> {
            }
            "FILE_WRITE" -> {
                // DATA holds the file content as text and FILE holds the file name.
                writeJsDataToFile(dataNode)
            }
            "LOADER" -> {
                // A missing SHOW counts as false and dismisses the indicator.
                if (dataNode.path("SHOW").asBoolean()) {
                    activity.showProgressIndicator()
                } else {
                    activity.dismissProgressIndicator()
                }
            }
            "REFRESH_PAGE" -> {
                // Reload is skipped during a deep-link flow, and the flag is set before reload()
                // so the resulting PAGE_LOADED sees it.
                if (!activity.deepLinkFlow) {
                    pageReload = true

                    // Reload the current page and set variable 'pageReload' so that this message will not be send again in page-loaded event
                    webview.reload()
                    ZLog.debug("Current web page reloaded")
                }
            }
            "EXIT_APP" -> {
                // JS-initiated exit goes through the same double-press rule as the back button.
                backPressedHandler()
            }
            "CHANGE_URL" -> {
                activity.alertHandler.showChangeUrlInputDialog(null)
            }
            "STATUS_BAR" -> {
                // COLOR is an [r,g,b] array. For example, [255,0,0] gives Color.rgb 0xFFFF0000.
                // IS_DARK_COLOR is passed alongside the colour.
                val statusBarHandler = {
                    val colorNode = appContainer.objectMapper.convertValue(dataNode.get("COLOR"), ArrayNode::class.java)
                    val statusBarColor = Color.rgb(colorNode.get(0).asInt(), colorNode.get(1).asInt(), colorNode.get(2).asInt())

                    activity.changeStatusBarColor(statusBarColor, dataNode.path("IS_DARK_COLOR").asBoolean())
                }

                // The colour is applied at once only when this fragment is fragmentStack[0];
                // otherwise it waits in delayedJSMsgHandlers until handleDelayedJSMessage runs.
                if (this == activity.fragmentStack[0]) {
                    statusBarHandler.invoke()
                } else {
                    delayedJSMsgHandlers["STATUS_BAR"] = statusBarHandler
                }
            }
            "GET_PERXCEPT_TV_STATE",
            "OPEN_SETTINGS",
            "SET_DAILY_REMAINDER_FOR_PERXCEPT_TV",
            "GET_TV_NOTIFICATION_DATA",
            "PERXCEPT_TV_RECORDING" -> {
                // PerxceptVoiceQuestion receives the full message and the acknowledgement lambda
                // and replies itself, so the default reply is skipped.
                PerxceptVoiceQuestion.handleJsMessage(this, rootNode, sendAcknowledgement)
                return
            }
            "GET_MIC_PERMISSION" -> {
                // The permission result is sent as 1 for granted and 0 otherwise, always with
                // SUCCESS true.
                AudioUtil.requestMicPermission {
                    val meta = appContainer.objectMapper.createObjectNode()
                    meta.put("MIC_PERMISSION", if (it) 1 else 0)

                    sendAcknowledgement(meta, true)
                }
                return
            }
        }

        sendAcknowledgement(null, true)
    }

    /**
     * APP_SPECIFIC set to true writes to the app-specific store. A missing or false value writes
     * to the user-specific store, passing null as the second argument.
     */
    override fun writeJsDataToFile(dataNode: JsonNode) {
        val fileData = dataNode.path("DATA").asText()
        val filename = dataNode.path("FILE").asText()

        val isAppSpecificData = dataNode["APP_SPECIFIC"]

        if (isAppSpecificData != null && isAppSpecificData.asBoolean()) {
            appContainer.fileHandler.writeDataToAppSpecificFile(fileData, filename)
        } else {
            appContainer.fileHandler.writeDataToUserSpecificFile(fileData, null, filename)
        }
    }

    /**
     * Online with files still pending starts the zip download, and afterZipFileDownload then
     * finishes the flow. Otherwise any already downloaded zips are handed to the top fragment, the
     * downloading flag is cleared, and a pending deep link is announced now.
     */
    override fun afterValidateAppRequest(fromBackground: Boolean) {
        // Download zip files in case it if file list is not empty
        if (NetworkManager.isOnline && !appContainer.hybridZipFileManager.isAllFilesDownloaded) {
            // Start download zip items if any
            activity.zipDownloadManager.downloadHybridZipFiles(false, 0)
        } else {
            if (appContainer.hybridZipFileManager.downloadedZipList.isNotEmpty()) {
                // Handle downloaded zip for dashboard fragment only
                activity.fragmentStack[0]?.handlePostZipDownload(activity.fragmentStack)
            }

            isZipDownloading = false

            // As we are not downloading any zip files in this case, just send deeplink data to webview now
            if (activity.deepLinkFlow) {
                sendDataToWebview(constructHybridMessage("DEEP_LINK_FLOW", null))
            }
        }

        // Notification backlog events are sent whenever the device is online, whichever branch ran
        // above.
        if (NetworkManager.isOnline) {
            // On app version validation success, send notification backlog events
            appContainer.notificationHandler.sendNotificationBacklogEvents()
        }
    }

    override fun afterZipFileDownload(shouldClearDownloadedZipList: Boolean) {
        // The web view is looked up through the activity by id and may be null, so each send to it
        // is skipped when it is absent.
        val webview = activity.findViewById<CustomWebView?>(getWebviewId())
        isZipDownloading = false

        val hybridZipFileManager = appContainer.hybridZipFileManager

        // If zip download is completed send list of downloaded zip to JS
        // Note: listener can be set in multiple fragments. So it is upto the implementation to send data to correct fragment

        val fileList = hybridZipFileManager.fileList

        // The downloaded list goes to JS only when it has entries and nothing remains in fileList;
        // the list is cleared if asked, and the method returns without logging analytics.
        val downloadedZipListNode = appContainer.objectMapper.valueToTree<ArrayNode>(hybridZipFileManager.downloadedZipList)
        if (downloadedZipListNode != null && downloadedZipListNode.size() > 0 && fileList.isEmpty()) {
            val data = appContainer.objectMapper.createObjectNode()
            data.putArray("DOWNLOADED_ZIP_LIST").addAll(downloadedZipListNode)

            webview?.callJavascriptFunc(constructHybridMessage("DOWNLOADED_ZIP_LIST", data))

            if (shouldClearDownloadedZipList) {
                hybridZipFileManager.clearDownloadedZipList()
            }
            return
        } else {
            // When nothing is reported, a pending deep-link flow is announced here instead.
            if (activity.deepLinkFlow) {
                webview?.callJavascriptFunc(constructHybridMessage("DEEP_LINK_FLOW", null))
            }
        }

        // Incomplete downloads log a zip event with the elapsed time, which is read before the
        // timer resets.
        if (!hybridZipFileManager.isAllFilesDownloaded) {
            val duration = hybridZipFileManager.downloadDuration
            hybridZipFileManager.resetDownloadTimer()

            val analyticsEventParameter = Bundle()
            analyticsEventParameter.putString("process_type", "foreground")
            analyticsEventParameter.putString("type", "download")
            // Percentage is downloaded over downloaded plus remaining. For example, 3 downloaded
            // and 1 left gives 75.0; if both are 0, float division gives NaN.
            analyticsEventParameter.putFloat("percentage", 100f * hybridZipFileManager.downloadedZipList.size.toFloat() / (
                    hybridZipFileManager.downloadedZipList.size + hybridZipFileManager.fileList.size))

            analyticsEventParameter.putLong("download_time", duration)

            appContainer.analyticsHandler.logEvent("zip", analyticsEventParameter)
        }
    }

    /**
     * Exits the app on a second back press within two seconds, otherwise shows a hint toast.
     */
    fun backPressedHandler() {
        // A second call within 2000 ms of the last recorded press cancels all queued requests and
        // finishes the activity. For example, presses at t and t+1500 exit, while a press at
        // t+2500 shows the toast again and restarts the window.
        if (mBackPressedTime + 2000 > System.currentTimeMillis()) {
            appContainer.requestHandler.cancelAllRequests()
            activity.finish()
        } else {
            activity.showToast(getString(R.string.exit_from_app), Toast.LENGTH_SHORT)
            mBackPressedTime = System.currentTimeMillis()
        }
    }
}
