/*
 * Hosts a survey page in a QuestionWebView and answers its JSON messages. handleJSResponse parses
 * each message and routes it by its top-level keys to survey navigation, file deletion, and native
 * voice, photo and signature questions. The native question in use is held in nativeQuestion and
 * replaced when the page names a different SGQA. A submit runs as a chain: pending PCR files go to
 * S3 and their status is posted, queued response files are uploaded, then submitSurveyResponse
 * asks the page for RESPONSE_LIST and posts a multipart request. submitBtnPressed is the shared
 * flag that lets each upload callback resume a waiting submit. onResume and onPause bracket the
 * time-taken and offline timers, which are added to SurveyRunTimeDetails and saved through
 * appContext.
 */
package com.elsario.zoomrx;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.android.volley.Request;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.kyanogen.signatureview.SignatureView;
import com.elsario.zoomrx.log.ZLog;
import com.elsario.zoomrx.nativeQuestion.NativeQuestion;
import com.elsario.zoomrx.nativeQuestion.PhotoQuestion;
import com.elsario.zoomrx.nativeQuestion.SignatureQuestion;
import com.elsario.zoomrx.nativeQuestion.ZoomrxVoiceQuestion;
import com.elsario.zoomrx.network.NetworkManager;
import com.elsario.zoomrx.request.CustomStringRequest;
import com.elsario.zoomrx.request.multipart.MultiPartRequest;
import com.elsario.zoomrx.type.JsResponse;
import com.elsario.zoomrx.type.SurveyRunTimeDetails;
import com.elsario.zoomrx.ui.CustomWebView;
import com.elsario.zoomrx.ui.QuestionWebView;
import com.elsario.zoomrx.util.AWSUtil;
import com.elsario.zoomrx.util.Timer;
import com.elsario.zoomrx.voice.AudioUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Unit;

/**
 * Fields such as activity, appContext, appContainer and deeplinkWebview, and helpers such as
 * sendDataToWebview, handleCommonJsResponse and handleNetworkError, are not declared here and come
 * from BaseFragment or its ancestors.
 */
public class SurveyFragment extends BaseFragment {
    /**
     * Passed to the native question when the fragment pauses
     */
    public static final int EVENT_PAUSE = 0;
    /**
     * Passed to the native question from onDestroy through saveNativeAnswer, as EVENT_PAUSE is
     * from onPause.
     */
    public static final int EVENT_DESTROY = 2;

    /**
     * Set in onCreateView to "surveys/" plus the survey id, so survey "42" gives "surveys/42".
     */
    public String screenName;

    /**
     * Built in onCreateView for this fragment's own survey and wave. handleJSResponse creates
     * separate SurveyManager instances when the page asks to start, resume or continue another
     * survey.
     */
    public SurveyManager surveyManager;
    public QuestionWebView webQuestionView;

    /**
     * Null until a submit succeeds, when it is set from the server response. It is then passed to
     * loadDashboardFragment when the page sends an ACTION message.
     */
    private String pageToLoad;

    /**
     * True once the page has named a voice, photo or signature question by SGQA, and false again
     * after a destroy message. It controls whether answers are saved on pause and destroy, whether
     * back presses go to the native question, and whether onResume refreshes the voice timer.
     */
    private boolean isCurrentQuestionNative = false;
    /**
     * Set when a submit has to wait for uploads to finish. submitSurveyResponse and onPause clear
     * it, so an upload that finishes after the fragment pauses does not resume the submit.
     */
    private boolean submitBtnPressed = false;

    /**
     * Wall-clock start of the current foreground interval. Zero means no interval is open.
     */
    private long surveyStartTime;
    /**
     * Start of the current offline interval. Zero means the app is not being timed as offline.
     */
    private long surveyOfflineStartTime;

    /**
     * The native question in use: a ZoomrxVoiceQuestion, PhotoQuestion or SignatureQuestion. Every
     * use checks its type before casting, except showSignatureView and the METADATA save.
     */
    private NativeQuestion nativeQuestion;
    /**
     * Loaded in onCreateView. It holds the upload lists, PCR file records and accumulated timings,
     * and it is saved back through appContext after each change.
     */
    private SurveyRunTimeDetails surveyRunTimeDetails;

    /**
     * The multipart upload of response files that is running. A new one is created only when this
     * is null, has delivered a response, or was canceled.
     */
    private MultiPartRequest fileUploadRequest;
    /**
     * The page's RESPONSE_LIST as JSON text. Null means submitSurveyResponse must first ask the
     * page for it.
     */
    private String hybridResponse;
    /**
     * The SERVER_DATA of the page's last SUBMIT message, passed to createResponseFile.
     */
    private String submitData = null;

    /**
     * Gallery picker started by openGallery. Its result goes to the current PhotoQuestion.
     */
    ActivityResultLauncher<PickVisualMediaRequest> pickImageLauncher;

    /**
     * Camera capture launcher. It is public so that code outside this class, such as the photo
     * question, can launch it.
     */
    public ActivityResultLauncher<Uri> takePictureLauncher;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Both launchers are registered in onCreate because the Activity Result API requires
        // registration before the fragment reaches STARTED.
        super.onCreate(savedInstanceState);

        takePictureLauncher = registerForActivityResult(new ActivityResultContracts.TakePicture(),
                result -> {
                    // TakePicture reports true only when the camera app saved an image to the Uri
                    // it was given.
                    if (result) {
                        boolean isPhotoQuestion = false;
                        if (nativeQuestion != null && nativeQuestion instanceof PhotoQuestion){
                            isPhotoQuestion = true;
                        }
                        activity.isAppFromBackground = false;
                        if (isPhotoQuestion){
                            ((PhotoQuestion) nativeQuestion).savePictureFromCamera();
                        } else {
                            // No PhotoQuestion exists to receive the picture, so a flag is
                            // recorded in the arguments bundle instead.
                            getArguments().putBoolean("savePhoto", true);
                        }
                    }
                });

        pickImageLauncher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(),
                uri -> {
                    if (uri != null) {
                        boolean isPhotoQuestion = false;
                        if (nativeQuestion != null && nativeQuestion instanceof PhotoQuestion){
                            isPhotoQuestion = true;
                        }
                        activity.isAppFromBackground = false;

                        if (isPhotoQuestion){
                            ((PhotoQuestion) nativeQuestion).savePictureFromGallery(uri);
                        } else {
                            // A Bundle cannot hold a Uri as a plain value here, so the picked
                            // image's Uri is stored as its string form alongside the flag.
                            getArguments().putBoolean("savePhoto", true);
                            getArguments().putString("imageUri", uri.toString());
                        }
                    }
                });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The S3 TransferService runs for as long as this fragment exists. onDestroy stops it.
        appContext.startService(new Intent(appContext, TransferService.class));
        View view = inflater.inflate(R.layout.question_base, container, false);

        view.setVisibility(View.INVISIBLE);
        Bundle fragmentArgs = getArguments();
        // These arguments describe the launch. The SurveyManager that opens a survey supplies
        // them.
        String surveyId = fragmentArgs.getString("surveyId");
        String waveId = fragmentArgs.getString("waveId");
        String surveyAction = fragmentArgs.getString("surveyAction");
        String additionalData = fragmentArgs.getString("additionalData");
        boolean isHybridStart = fragmentArgs.getBoolean("isHybridStart");

        // After the initial load, the survey action is CONTINUE.
        getArguments().putString("surveyAction", "CONTINUE");

        screenName = "surveys/" + surveyId;
        surveyManager = new SurveyManager(appContext, this, surveyId, waveId);
        surveyRunTimeDetails = appContext.getSurveyRunTimeDetails(surveyManager.surveyId);
        webQuestionView = new QuestionWebView(this, surveyAction, additionalData);
        webQuestionView.setId(R.id.surveyWebView);
        // The tag is "SURVEY@" plus this fragment's index in activity.fragmentStack. It appears in
        // the "From Js(...)" debug logs. If the fragment is not in the stack, indexOf returns -1,
        // giving "SURVEY@-1".
        String tag = "SURVEY@" + (Arrays.asList(activity.fragmentStack)).indexOf(this);
        webQuestionView.setTag(tag);
        ((FrameLayout) view.findViewById(R.id.questionRootLayout)).addView(webQuestionView);
        String surveyHtmlPath;
        // A hybrid start loads the file from getSurveyWebViewFilePath. Otherwise
        // changeSurveyFilesPath supplies the path to load.
        if (isHybridStart) {
            surveyHtmlPath = surveyManager.getSurveyWebViewFilePath();
        } else {
            surveyHtmlPath = surveyManager.changeSurveyFilesPath();
        }
        webQuestionView.loadUrl(surveyHtmlPath);
        // The WebView cache is cleared right after the load call is issued.
        webQuestionView.clearCache(true);

        // The Clear and Done buttons belong to the signature pad overlay that showSignatureView
        // and hideSignatureView animate.
        Button clearBtn = view.findViewById(R.id.clearBtn);
        clearBtn.setOnClickListener(view1 -> {
            clearSignature();
        });
        Button doneBtn = view.findViewById(R.id.doneBtn);
        doneBtn.setOnClickListener(view1 -> {
            saveSignature();
        });
        return view;
    }

    /**
     * Restricts the picker to images. The chosen Uri arrives in the pickImageLauncher callback
     * registered in onCreate.
     */
    private void openGallery() {
        pickImageLauncher.launch(new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                .build());
    }

    @Override
    protected View getRootView() {
        // BaseFragment uses this as its root view. It is the frame the QuestionWebView was added
        // to.
        return getView().findViewById(R.id.questionRootLayout);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new foreground interval starts on every resume. onPause, or a SUBMIT message, adds it
        // to the total.
        surveyStartTime = System.currentTimeMillis();
        // Offline timing starts here only if the app is already offline. Later changes arrive
        // through onNetworkChange.
        if (!NetworkManager.isOnline) {
            surveyOfflineStartTime = System.currentTimeMillis();
        }

        // A PCR recording keeps running while the fragment is paused. On return, the page's timer
        // is resynced by sending LONG_FREE_TEXT_DATA with REFRESH_TIMER true and the recorder's
        // current DURATION.
        if (isCurrentQuestionNative && nativeQuestion != null && nativeQuestion instanceof ZoomrxVoiceQuestion) {
            if (((ZoomrxVoiceQuestion) nativeQuestion).isPcrRecording() && ((ZoomrxVoiceQuestion) nativeQuestion).isRecorderRunning()) {
                float duration = ((ZoomrxVoiceQuestion) nativeQuestion).getRecorder().getRecordingTimerDuration();
                ObjectNode resultNode = appContainer.getObjectMapper().createObjectNode();
                resultNode.putObject("LONG_FREE_TEXT_DATA").put("REFRESH_TIMER", true)
                        .put("DURATION", duration);
                sendDataToWebview(resultNode.toString());
            }
        }
    }

    public void sendMessageToQuestionWebView(String data) {
        // Sends data to the page as it is, with no JSON wrapping.
        webQuestionView.callJavascriptFunc(data);
    }

    /**
     * Adds the open interval in milliseconds and saves it. For example, resumed at 1,000,000 and
     * paused at 1,090,000 adds 90,000. Zeroing the start stops a second call, such as SUBMIT
     * followed by onPause, from counting the same interval twice.
     */
    private void updateSurveyTimeTaken() {
        if (surveyStartTime != 0) {
            long time = System.currentTimeMillis() - surveyStartTime;
            surveyRunTimeDetails.addTimeTaken(time);
            appContext.saveSurveyRunTimeDetails(surveyManager.surveyId, surveyRunTimeDetails);
            surveyStartTime = 0;
        }
    }

    /**
     * Offline time is kept in whole seconds, truncated by integer division. For example, 125,400
     * ms adds 125. Zeroing the start keeps onPause and a reconnect from both counting it.
     */
    private void updateSurveyOfflineTime() {
        if (surveyOfflineStartTime != 0) {
            int offlineTime = (int) ((System.currentTimeMillis() - surveyOfflineStartTime) / 1000);
            surveyRunTimeDetails.addSurveyOfflineTime(offlineTime);
            appContext.saveSurveyRunTimeDetails(surveyManager.surveyId, surveyRunTimeDetails);
            surveyOfflineStartTime = 0;
        }
    }

    @Override
    protected void onNetworkChange(boolean isConnected) {
        if (isConnected) {
            uploadResponseFiles(false);
            updateSurveyOfflineTime();
        } else {
            surveyOfflineStartTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onAppFromBackground() {
        super.onAppFromBackground();
    }

    @Override
    public void handleJSResponse(String response, CustomWebView webview) {
        try {
            ObjectNode jsData = appContainer.getObjectMapper().readValue(response, ObjectNode.class);

            // The deeplink web view sends messages in a KEY/DATA/STATUS envelope. Only LOAD_MODULE
            // carries on to the common handling, in rewritten form.
            if (webview == deeplinkWebview) {
                String key = jsData.path("KEY").asText();
                JsonNode data = jsData.path("DATA");
                ObjectNode serverData = appContainer.getObjectMapper().createObjectNode();

                String[] excludeFields = {
                        "DATA",
                        "STATUS"
                };
                // The acknowledgement is a copy of the message without DATA and STATUS. For
                // example, {KEY:"PAGE_LOADED", ID:5, DATA:{}} acknowledges as {KEY:"PAGE_LOADED",
                // ID:5}. Jackson's remove of a collection returns the same node.
                ObjectNode tempData = jsData.deepCopy();
                ObjectNode ackData = tempData.remove(Arrays.asList(excludeFields));
                switch (key) {
                    case "GET_DEVICE_DETAILS":
                        ZLog.Companion.debug("From Js(" + webview.getTag() + "): " + jsData);
                        // Device details arrive asynchronously. The callback adds user_agent and
                        // client_id, puts them under DATA in the acknowledgement and sends it,
                        // while this case carries straight on into PAGE_LOADED.
                        appContainer.getDeviceDetail().getDeviceData(deviceDetails -> {
                            String agentName = appContainer.getDeviceDetail().getUserAgent();
                            deviceDetails.put("user_agent", agentName);
                            deviceDetails.put("client_id", appContainer.getUserManager().getClientId());
                            ackData.putObject("DATA").setAll(deviceDetails);
                            webview.callJavascriptFunc(constructAcknowledgement(ackData));
                            return Unit.INSTANCE;
                        });
                        // falls through to PAGE_LOADED
                    case "PAGE_LOADED":
                        ZLog.Companion.debug("From Js(" + webview.getTag() + "): " + jsData);
                        // The mail deep link takes priority. The notification payload is used only
                        // when there is no mail data.
                        String mailData = activity.mailData;

                        ObjectNode deepLinkData = appContainer.getObjectMapper().createObjectNode();

                        if (mailData != null) {
                            deepLinkData.put("type", "email");
                            deepLinkData.putObject("deeplink_details").put("url", mailData);
                        } else if (activity.notificationData != null) {
                            // notificationData is JSON text. Its deeplink_details node is copied
                            // into the message and is assumed to be an object.
                            JsonNode node = appContainer.getObjectMapper().readValue(activity.notificationData, JsonNode.class);
                            JsonNode jsonObject = node.path("deeplink_details");
                            deepLinkData.put("type", "notification");
                            deepLinkData.putObject("deeplink_details").setAll((ObjectNode) jsonObject);
                        }

                        // IS_OFFLINE is always added. The DEEP_LINK message is sent only when a
                        // mail or notification link filled in deeplink_details.
                        deepLinkData.put("IS_OFFLINE", !NetworkManager.isOnline);
                        webview.callJavascriptFunc(constructAcknowledgement(ackData));
                        if (deepLinkData.has("deeplink_details")) {
                            String hybridMessage = constructHybridMessage("DEEP_LINK", deepLinkData);
                            webview.callJavascriptFunc(hybridMessage);
                        }
                        // These messages are fully handled here and never reach the common
                        // handling below.
                        return;
                    // The message is rewritten so the common handling sees a top-level key. A NAME
                    // of DASHBOARD becomes {LOAD_MODULE: DATA}, and SURVEY becomes {SURVEY: DATA},
                    // which the SURVEY branch below acts on. Any other name leaves an empty node
                    // that triggers nothing.
                    case "LOAD_MODULE":
                        JsonNode moduleInfo = data.path("NAME");
                        String moduleName = moduleInfo.asText();

                        if (moduleName.equals("DASHBOARD")) {
                            serverData.set("LOAD_MODULE", data);

                        } else if (moduleName.equals("SURVEY")) {
                            serverData.set("SURVEY", data);
                        }
                        webview.callJavascriptFunc(constructAcknowledgement(ackData));

                        // Round-tripping through text turns serverData into the new jsData that
                        // all later checks read.
                        jsData = appContainer.getObjectMapper().readValue(serverData.toString(), ObjectNode.class);
                        break;
                    default:
                        break;
                }
            }

            // Keys shared by all fragments are handled first. The survey-specific checks follow.
            handleCommonJsResponse(jsData, webview);
            // Reports page-load time once. The start time in the arguments is zeroed after
            // sending. The value is truncated to whole seconds, so 2,750 ms gives 2.75 and is sent
            // as 2.
            if (jsData.get("PAGE_LOADED") != null) {
                long startTime = getArguments().getLong("surveyStartTime");
                if (startTime != 0) {
                    long currentTime = System.currentTimeMillis();
                    float timeTaken = (currentTime - startTime) / 1000.0F;
                    appContainer.getAnalyticsHandler().sendEvent("Page Load", "Dashboard Survey Start", "load_time", (long) timeTaken);
                    getArguments().putLong("surveyStartTime", 0);
                }
            }

            if (jsData.get("ACTION") != null) {
                // replacing survey fragment with dashboard fragment
                activity.showProgressIndicator();
                // pageToLoad comes from the last successful submit response.
                loadDashboardFragment(pageToLoad, null, R.anim.bottom_up, R.anim.top_up);
                return;

            } else if (jsData.get("DESTROY_WEB_VIEW") != null) {
                activity.dismissProgressIndicator();
                // commitAllowingStateLoss lets the removal go through even if the activity has
                // already saved its state.
                activity.getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }

            JsonNode surveyData = jsData.get("SURVEY");
            if (surveyData != null) {
                String action = surveyData.path("ACTION").asText();
                // A submit closes the time interval and stores SERVER_DATA, then takes one of
                // three paths. Pending PCR files are uploaded first, or an unfinished
                // response-file upload is waited for, or the submit starts now.
                if (action.equals("SUBMIT")) {
                    updateSurveyTimeTaken();

                    activity.showProgressIndicator();
                    submitData = surveyData.path("SERVER_DATA").toString();
                    // The PCR chain ends in updatePCRFileUploadStatusToServer or
                    // uploadPCRFilesToS3's completion, and either resumes the submit because
                    // submitBtnPressed is set.
                    if (surveyRunTimeDetails.isAnyPendingPcrFilesToUpload()) {
                        submitBtnPressed = true;
                        uploadPCRFilesToS3();
                    } else if (fileUploadRequest != null && !fileUploadRequest.hasHadResponseDelivered() &&
                            !fileUploadRequest.isCanceled()) {
                        // The running upload's success and error callbacks both call
                        // submitSurveyResponse when this flag is set.
                        submitBtnPressed = true;
                        ZLog.Companion.debug("Survey Submit clicked");
                    } else {
                        submitSurveyResponse();
                    }

                } else {
                    // Any other action targets another survey, so a fresh SurveyManager is filled
                    // with that survey's id, wave and action.
                    SurveyManager sManager = new SurveyManager(appContext, this);
                    sManager.action = action;
                    sManager.surveyId = surveyData.path("SURVEY_ID").asText();
                    sManager.waveId = surveyData.path("WAVE_ID").asText();
                    if (action.equals("START") || action.equals("RESUME")) {
                        sManager.surveyStartTime = System.currentTimeMillis();
                        // Object and array values are written as JSON text. For scalars, toString
                        // also gives JSON text, so a text value keeps its quotes, as in "abc"
                        // becoming "\"abc\"".
                        JsonNode additionalData = surveyData.get("ADDITIONAL_DATA");
                        if (additionalData != null) {
                            if (additionalData.isObject() || additionalData.isArray()) {
                                sManager.additionalData = appContainer.getObjectMapper().writeValueAsString(additionalData);
                            } else {
                                sManager.additionalData = additionalData.toString();
                            }
                        }

                        JsonNode transitionData = surveyData.get("TRANSITION_DATA");
                        if (transitionData != null) {
                            // asInt returns 0 when the field is missing. That 0 is then passed on
                            // to convertJsTransitionToNativeType.
                            int transitionType = transitionData.path("TRANSITION_TYPE").asInt();
                            int transitionOrientation = transitionData.path("TRANSITION_ORIENTATION").asInt();
                            JsResponse.TransitionData transScreen = convertJsTransitionToNativeType(transitionType, transitionOrientation);
                            sManager.enterTransition = transScreen.enterTransition;
                            sManager.exitTransition = transScreen.exitTransition;
                        } else {
                            // With no TRANSITION_DATA, the next survey slides in from bottom to
                            // top.
                            JsResponse.TransitionData transData = convertJsTransitionToNativeType(JsResponse.TRANSITION_TYPE_SLIDE, JsResponse.TRANSITION_BOTTOM_TO_TOP);
                            sManager.enterTransition = transData.enterTransition;
                            sManager.exitTransition = transData.exitTransition;
                        }

                        // A hybrid start downloads the survey scripts using SERVER_DATA. Otherwise
                        // the new survey fragment loads directly, after the old survey files are
                        // deleted if the page asked for it.
                        if (surveyManager.isHybridStart) {
                            sManager.serverData = surveyData.path("SERVER_DATA").toString();
                            sManager.downloadSurveyJs();
                        } else {
                            if (surveyData.get("DELETE_OLD_SURVEY_FILES") != null) {
                                surveyManager.deleteOldSurveyFiles();
                            }
                            activity.showProgressIndicator();
                            sManager.loadSurveyFragment();
                        }
                    } else if (action.equals("CONTINUE")) {
                        // CONTINUE loads the fragment without setting a start time, additional
                        // data or transitions.
                        activity.showProgressIndicator();
                        sManager.loadSurveyFragment();
                    }
                }
            }

            JsonNode deleteFilesData = jsData.get("DELETE_FILES");
            if (deleteFilesData != null) {
                JsonNode voiceFiles = deleteFilesData.get("VOICE_FILES");
                if (voiceFiles != null) {
                    ZLog.Companion.debug("Deleting voice files");
                    // The JSON array is read into a list of file names by round-tripping through
                    // text with a TypeReference.
                    ArrayList<String> voiceFileList = appContainer.getObjectMapper().readValue(voiceFiles.toString(), new TypeReference<ArrayList<String>>() {
                    });
                    surveyManager.deleteResponseFiles(voiceFileList, this);
                }

                JsonNode imageFiles = deleteFilesData.get("IMAGE_FILES");
                if (imageFiles != null) {
                    ZLog.Companion.debug("Deleting image files");
                    ArrayList<String> imageFileList = appContainer.getObjectMapper().readValue(imageFiles.toString(), new TypeReference<ArrayList<String>>() {
                    });
                    surveyManager.deleteResponseFiles(imageFileList, this);
                }
            }

            // Messages for the voice (long free text) question. The survey and wave ids are taken
            // from this fragment's arguments, not from the page.
            JsonNode longFreeTextData = jsData.get("LONG_FREE_TEXT_DATA");
            if (longFreeTextData != null) {
                JsResponse.LongFreeTextData data = appContainer.getObjectMapper().readValue(longFreeTextData.toString(), JsResponse.LongFreeTextData.class);
                data.SURVEY_ID = getArguments().getString("surveyId");
                data.WAVE_ID = getArguments().getString("waveId");


                // Tearing down the voice question releases the recorder. A non-PCR recording is
                // then uploaded with the response files, while PCR recordings go through
                // UPLOAD_RECORDING. The return skips the photo, signature and RESPONSE_LIST checks
                // for this message.
                if (data.DESTROY_RECORDER_OBJECT) {
                    isCurrentQuestionNative = false;
                    if (nativeQuestion != null && nativeQuestion instanceof ZoomrxVoiceQuestion) {
                        ((ZoomrxVoiceQuestion) nativeQuestion).release();
                    }
                    if (!data.IS_PCR) {
                        uploadResponseFiles(true);
                    }
                    return;
                }

                // DELETE_VOICE_FILE and RECORDING are exclusive. When both are set, only the
                // delete runs.
                if (data.DELETE_VOICE_FILE) {
                    if (nativeQuestion != null && nativeQuestion instanceof ZoomrxVoiceQuestion) {
                        ((ZoomrxVoiceQuestion) nativeQuestion).deleteRecording();
                    }
                    appContainer.getAnalyticsHandler().sendEvent("Voice", "Trash", "text_answered", 1);
                } else if (data.RECORDING != null) {
                    if (nativeQuestion != null && nativeQuestion instanceof ZoomrxVoiceQuestion) {
                        ZoomrxVoiceQuestion voiceQuestion = (ZoomrxVoiceQuestion) nativeQuestion;
                        switch (data.RECORDING) {
                            case "DELETE":
                                voiceQuestion.deleteRecording();
                                appContainer.getAnalyticsHandler().sendEvent("Voice", "Trash", "text_answered", 0);
                                break;
                            case "START":

                                // isPermissionGranted returns a function, which is invoked here to
                                // get the current microphone permission state.
                                if (AudioUtil.Companion.isPermissionGranted().invoke()) {

                                    ObjectNode result = appContainer.getObjectMapper().createObjectNode();
                                    // If the recorder has lost audio focus, the page is told to
                                    // pause and recording does not start. Unlike the music case,
                                    // no alert is shown and processing continues.
                                    if (voiceQuestion.getRecorder().getAudioFocusLost()) {

                                        result.putObject("LONG_FREE_TEXT_DATA").put("PAUSE", true);
                                        sendDataToWebview(result.toString());
                                    } else if (voiceQuestion.isMusicActive()) {

                                        result.putObject("LONG_FREE_TEXT_DATA").put("PAUSE", true);
                                        sendDataToWebview(result.toString());

                                        // Background music blocks recording. The page is paused,
                                        // an alert is shown, and the return ends handling of this
                                        // message.
                                        activity.alertHandler.showOkAlert(R.string.rec_alert, R.string.stop_BG_music);
                                        return;

                                    } else {

                                        // Recording starts asynchronously. On failure, a PCR
                                        // question pauses the page and shows a toast. Any other
                                        // voice question disables the current voice input and
                                        // reports whether a recording already exists.
                                        voiceQuestion.getRecorder().startRecordingInForeground(started -> {
                                            if (!started) {
                                                if (voiceQuestion.isPcrRecording()) {
                                                    result.putObject("LONG_FREE_TEXT_DATA").put("PAUSE", true);
                                                    sendDataToWebview(result.toString());
                                                    Toast.makeText(appContext, R.string.recording_failed, Toast.LENGTH_SHORT).show();
                                                } else {
                                                    result.putObject("LONG_FREE_TEXT_DATA").put("DISABLE_VOICE", "CURRENT")
                                                            .put("VOICE_RESPONSE_EXISTS", voiceQuestion.isRecordingAvailable());
                                                    sendDataToWebview(result.toString());
                                                }
                                            }
                                            return Unit.INSTANCE;
                                        });
                                    }
                                } else {
                                    // Without permission, the question asks for it and no
                                    // recording starts.
                                    voiceQuestion.requestMicPermission();
                                }

                                break;
                            case "STOP":
                                voiceQuestion.stopVoiceRecorderService();
                                break;
                        }
                    }
                }
                if (data.PLAY != null) {
                    if (nativeQuestion != null && nativeQuestion instanceof ZoomrxVoiceQuestion) {
                        if (data.PLAY.equals("START")) {
                            // startPlaying returns false when playback cannot start. The page is
                            // told PLAY STOP so its controls reset.
                            if (!((ZoomrxVoiceQuestion) nativeQuestion).getPlayer().startPlaying()) {
                                ObjectNode resultNode = appContainer.getObjectMapper().createObjectNode();
                                resultNode.putObject("LONG_FREE_TEXT_DATA").put("PLAY", "STOP");
                                sendDataToWebview(resultNode.toString());
                            }

                        } else if (data.PLAY.equals("STOP")) {
                            ((ZoomrxVoiceQuestion) nativeQuestion).getPlayer().stopPlaying();
                        }
                    }
                }
                // SGQA names the question. A new voice question is built only when there is none,
                // it is of another type, or its SGQA differs. The previous instance is destroyed
                // first. A repeat message for the same SGQA keeps the existing recorder.
                if (data.SGQA != null) {
                    if (nativeQuestion == null || !(nativeQuestion instanceof ZoomrxVoiceQuestion) ||
                            !nativeQuestion.getSGQA().equals(data.SGQA)) {
                        ZoomrxVoiceQuestion.Companion.destroyCurrentInstance();
                        nativeQuestion = new ZoomrxVoiceQuestion(this, data);
                    }

                    // A non-zero duration means a recording already exists, and the page is told
                    // its length.
                    float duration = ((ZoomrxVoiceQuestion) nativeQuestion).getRecordingDuration();
                    if (duration != 0) {
                        ObjectNode resultNode = appContainer.getObjectMapper().createObjectNode();
                        resultNode.putObject("LONG_FREE_TEXT_DATA").put("RECORDING_DURATION", duration);
                        sendDataToWebview(resultNode.toString());
                    }

                    isCurrentQuestionNative = true;
                    // PCR questions fetch AWS credentials ahead of time. Passing null means no
                    // callback.
                    if (data.IS_PCR) {
                        appContainer.getAwsUtil().getCredentials(appContext, surveyManager.getSurveyId(), null);
                    }
                }

                // Uploads the PCR recording to S3. Offline, the page is told right away that it
                // was not uploaded.
                if (data.UPLOAD_RECORDING) {
                    if (!NetworkManager.isOnline) {
                        ObjectNode resultNode = appContainer.getObjectMapper().createObjectNode();
                        resultNode.putObject("LONG_FREE_TEXT_DATA").put("OFFLINE", true)
                                .put("UPLOADED", false);
                        webQuestionView.callJavascriptFunc(resultNode.toString());

                    } else {

                        // Runs after the S3 transfer. It reads the file name and duration from
                        // nativeQuestion at completion time, so they come from whichever question
                        // is current then.
                        AWSUtil.Callback callback = new AWSUtil.Callback() {
                            @Override
                            public void onCompleted() {

                                String fileName = ((ZoomrxVoiceQuestion) nativeQuestion).getFileName();

                                SurveyRunTimeDetails runTimeDetails = getSurveyRunTimeDetails();
                                SurveyRunTimeDetails.PcrFile pcrFile = new SurveyRunTimeDetails.PcrFile();
                                pcrFile.voice = ((ZoomrxVoiceQuestion) nativeQuestion).getPcrFileName();
                                pcrFile.fileName = fileName;
                                pcrFile.survey_id = data.SURVEY_ID;
                                // The file is recorded as FILE_UPLOADED and persisted before the
                                // page is told it was uploaded, so a later submit knows about it.
                                pcrFile.status = SurveyRunTimeDetails.PcrFile.FILE_UPLOADED;
                                pcrFile.users_wave_id = data.USER_WAVE_ID;
                                pcrFile.wave_id = data.WAVE_ID;
                                pcrFile.duration = ((ZoomrxVoiceQuestion) nativeQuestion).getRecordingDuration();
                                runTimeDetails.addPcrFileToUploadList(pcrFile);
                                appContext.saveSurveyRunTimeDetails(surveyManager.getSurveyId(), runTimeDetails);


                                ObjectNode resultNode = appContainer.getObjectMapper().createObjectNode();
                                resultNode.putObject("LONG_FREE_TEXT_DATA").put("UPLOADED", true);
                                webQuestionView.callJavascriptFunc(resultNode.toString());

                                // After recording the upload, any PCR files whose status the
                                // server has not yet acknowledged are reported.
                                ArrayList<SurveyRunTimeDetails.PcrFile> pcrFiles = surveyRunTimeDetails.getPcrUpdateStatePendingFileList();
                                if (!pcrFiles.isEmpty()) {
                                    updatePCRFileUploadStatusToServer(pcrFiles);
                                }
                            }

                            @Override
                            public void onFileUploadProgress(float progress) {
                                ObjectNode resultNode = appContainer.getObjectMapper().createObjectNode();
                                // Progress is relayed to the page as a top-level
                                // PCR_UPLOAD_PROGRESS value.
                                resultNode.put("PCR_UPLOAD_PROGRESS", progress);
                                webQuestionView.callJavascriptFunc(resultNode.toString());
                            }

                            @Override
                            public void onError() {
                                ObjectNode resultNode = appContainer.getObjectMapper().createObjectNode();
                                resultNode.putObject("LONG_FREE_TEXT_DATA").put("UPLOADED", false);
                                webQuestionView.callJavascriptFunc(resultNode.toString());
                            }
                        };

                        // Fetch AWS credentials before uploading the recording
                        appContainer.getAwsUtil().getCredentials(appContext, surveyManager.getSurveyId(), new AWSUtil.Callback() {
                            @Override
                            public void onCompleted() {
                                // Credentials come first, then the S3 key prefix is built as
                                // voiceFilePath/surveyId/waveId. For example, survey 7 and wave 3
                                // give "<voice path>/7/3".
                                String fileFullPath = ((ZoomrxVoiceQuestion) nativeQuestion).getFilePath();
                                File file = new File(fileFullPath);
                                String s3Path = appContainer.getAwsUtil().getVoiceFilePath() + "/" + surveyManager.getSurveyId() +
                                        "/" + surveyManager.getWaveId();

                                ObjectNode resultNode = appContainer.getObjectMapper().createObjectNode();
                                // An initial progress of "0.01" is posted before the transfer
                                // starts. It is sent as a string, unlike the float values from
                                // onFileUploadProgress.
                                resultNode.put("PCR_UPLOAD_PROGRESS", "0.01");
                                webQuestionView.callJavascriptFunc(resultNode.toString());

                                appContainer.getAwsUtil().sendFileToS3(appContext, s3Path, file, callback);
                            }

                            @Override
                            public void onFileUploadProgress(float progress) {

                            }

                            @Override
                            public void onError() {
                                // A credentials failure is reported to the page the same way as a
                                // failed transfer.
                                ObjectNode resultNode = appContainer.getObjectMapper().createObjectNode();
                                resultNode.putObject("LONG_FREE_TEXT_DATA").put("UPLOADED", false);
                                webQuestionView.callJavascriptFunc(resultNode.toString());
                            }
                        });
                    }
                }

                // Lets the page ask the voice question to show its microphone permission request
                // again.
                if (data.SHOW_MIC_PERMISSION_HELP) {
                    if (nativeQuestion != null && nativeQuestion instanceof ZoomrxVoiceQuestion) {
                        ((ZoomrxVoiceQuestion) nativeQuestion).requestMicPermission();
                    }
                }
            }

            // Messages for the photo question.
            JsonNode photoData = jsData.get("PHOTO_QUESTION_DATA");
            if (photoData != null) {
                JsResponse.PhotoQuestionData pData = appContainer.getObjectMapper().readValue(photoData.toString(), JsResponse.PhotoQuestionData.class);

                // Tearing down the photo question uploads queued response files and ends handling
                // of this message.
                if (pData.DESTROY_PHOTO_OBJECT) {
                    isCurrentQuestionNative = false;
                    uploadResponseFiles(false);
                    return;
                }

                // The existing PhotoQuestion acts on this message before any SGQA
                // re-initialization below. TAKE_PHOTO of "CAMERA" opens the camera, and any other
                // value opens the gallery.
                if (nativeQuestion != null && nativeQuestion instanceof PhotoQuestion) {
                    if (pData.TAKE_PHOTO != null) {
                        if (pData.TAKE_PHOTO.equals("CAMERA")) {
                            ((PhotoQuestion) nativeQuestion).openCamera();
                        } else {
                            openGallery();
                        }
                    } else if (pData.DELETE_PHOTO) {
                        ((PhotoQuestion) nativeQuestion).deleteImage();
                    }
                }

                // A PhotoQuestion is reused whatever its SGQA, but it is re-initialized with every
                // message that carries an SGQA.
                if (pData.SGQA != null) {
                    isCurrentQuestionNative = true;
                    pData.SURVEY_ID = surveyManager.getSurveyId();
                    if (nativeQuestion == null || !(nativeQuestion instanceof PhotoQuestion)) {
                        nativeQuestion = new PhotoQuestion(this);
                    }

                    ((PhotoQuestion) nativeQuestion).initialize(pData);
                }
            }

            // Messages for the signature question. Survey and wave ids come from this fragment's
            // arguments.
            JsonNode signatureData = jsData.get("SIGNATURE_QUESTION_DATA");
            if (signatureData != null) {
                JsResponse.SignatureQuestionData sData = appContainer.getObjectMapper().readValue(signatureData.toString(), JsResponse.SignatureQuestionData.class);
                sData.WAVE_ID = getArguments().getString("waveId");
                sData.SURVEY_ID = getArguments().getString("surveyId");


                if (nativeQuestion != null && nativeQuestion instanceof SignatureQuestion) {
                    if (sData.DELETE_PHOTO) {
                        ((SignatureQuestion) nativeQuestion).deleteImage();
                    }
                }

                // Tearing down the signature question saves the metadata to the current object,
                // then starts the PCR upload chain, which sends the signature image to S3.
                // Processing continues with the checks below.
                if (sData.DESTROY_PHOTO_OBJECT) {
                    isCurrentQuestionNative = false;
                    if (sData.METADATA != null) {
                        ((SignatureQuestion) nativeQuestion).saveMetaTag(sData.METADATA);
                    }
                    uploadPCRFilesToS3();
                }

                if (sData.SGQA != null) {
                    isCurrentQuestionNative = true;
                    // A new SignatureQuestion replaces the current one when its type or SGQA does
                    // not match.
                    if (nativeQuestion == null || !(nativeQuestion instanceof SignatureQuestion) ||
                            !nativeQuestion.getSGQA().equals(sData.SGQA)) {

                        nativeQuestion = new SignatureQuestion(this);
                    }

                    // Initialization runs only when the held object's SGQA differs, so a repeat
                    // message for the same question keeps the drawn state.
                    if (!Objects.equals(nativeQuestion.getSGQA(), sData.SGQA)) {

                        RelativeLayout signatureRootView = getView().findViewById(R.id.signatureRootView);
                        // The signature pad is hidden while the question is set up.
                        // showSignatureView reveals it later.
                        signatureRootView.setVisibility(View.INVISIBLE);
                        ((SignatureQuestion) nativeQuestion).initialize(sData);

                        // The full screen height in pixels is stored on the question.
                        // showSignatureView uses it as the starting offset of the slide-up
                        // animation.
                        DisplayMetrics dm = new DisplayMetrics();
                        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                        int height = dm.heightPixels;
                        ((SignatureQuestion) nativeQuestion).setHeight(height);
                        appContainer.getAwsUtil().getCredentials(appContext, surveyManager.getSurveyId(), null);
                    }
                }

                // This check runs after setup, so a message can create the question and open the
                // pad at once.
                if (sData.TAKE_SIGNATURE) {
                    showSignatureView();
                }
            }

            // This is the page's reply to the RESPONSE_LIST "GET" that submitSurveyResponse sends.
            // Storing it and calling again moves the submit to its upload phase.
            JsonNode responseDbList = jsData.get("RESPONSE_LIST");
            if (responseDbList != null) {
                hybridResponse = responseDbList.toString();
                submitSurveyResponse();
            }
        } catch (IOException e) {
            // Jackson parse and mapping errors are IOExceptions, so a malformed message is logged
            // here and the rest of it is skipped.
            ZLog.Companion.exception(e);
        }
    }

    @Override
    protected int getWebviewId() {
        // Reports the id given to the QuestionWebView in onCreateView.
        return R.id.surveyWebView;
    }

    /**
     * Only a question marked current gets the lifecycle event. A leftover object after a destroy
     * message is ignored.
     */
    private void saveNativeAnswer(int event) {
        if (isCurrentQuestionNative && nativeQuestion != null) {
            nativeQuestion.saveAnswer(event);
        }
    }

    /**
     * Runs in two phases. Without hybridResponse, it starts the submit timer and asks the page for
     * RESPONSE_LIST, and the reply arrives in handleJSResponse, which calls this again. With the
     * response, it writes the response file and posts a multipart submit. Clearing
     * submitBtnPressed first means callbacks that arrive later do not start a second submit.
     */
    private void submitSurveyResponse() {
        submitBtnPressed = false;
        if (hybridResponse == null) {
            Timer.start();
            ObjectNode resultNode = appContainer.getObjectMapper().createObjectNode();
            resultNode.put("RESPONSE_LIST", "GET");
            sendDataToWebview(resultNode.toString());
        } else {
            int status = surveyManager.createResponseFile(hybridResponse, submitData, this);
            // Only RESPONSE_FILE_SUCCESS from createResponseFile leads to an upload. Any other status
            // ends the submit with an alert.
            if (status == SurveyManager.RESPONSE_FILE_SUCCESS) {
                File surveyDirectory = new File(surveyManager.getSurveyResponseDirectory());
                String url = Constants.getFullUrl("surveys/submit/" + surveyManager.surveyId);
                // Every queued upload file is sent with the submit, plus the response.json written
                // by createResponseFile.
                ArrayList<String> uploadFileList = surveyRunTimeDetails.getUploadFileList();
                uploadFileList.add("response.json");
                // Cleared before the request goes out, so any later call, including the
                // MISSING_FILES retry, asks the page for a fresh response list.
                hybridResponse = null;
                MultiPartRequest surveyRequest = new MultiPartRequest(appContext, surveyDirectory.getAbsolutePath(),
                        uploadFileList, surveyRunTimeDetails.getUploadFileListForSurveySubmit(), url, response -> {
                    ZLog.Companion.debug("Survey Submit SUCCESS");
                    // On success, the parsed server data becomes the page the dashboard loads
                    // next. Then the local response, survey and voice-modulation files and the
                    // saved run-time details are removed.
                    pageToLoad = appContainer.getZrxJsonParser().parseHybridDataFromServer(response);
                    sendVoiceTimeToGA();
                    surveyManager.deleteAllResponseFiles();
                    surveyManager.deleteSurveyFiles();
                    surveyManager.deleteVoiceModulationFiles(this);

                    appContext.removeSurveyRunTimeDetails(surveyManager.surveyId);
                    ObjectNode resultNode = appContainer.getObjectMapper().createObjectNode();
                    // The page receives ACTION COMPLETED with the raw server response.
                    resultNode.put("ACTION", "COMPLETED").put("RESPONSE", response);
                    sendDataToWebview(resultNode.toString());

                    Timer.stop();
                    // The elapsed time covers everything since the RESPONSE_LIST request,
                    // including file writing and upload.
                    long timeTaken = Timer.getElapsedTime();
                    appContainer.getAnalyticsHandler().sendEvent("Survey Navigation", "Submit", "submit_time", timeTaken);
                    if (surveyRunTimeDetails.getSurveyOfflineTime() != 0) {
                        appContainer.getAnalyticsHandler().sendEvent("Survey Navigation", "Submit", "offline_duration", surveyRunTimeDetails.getSurveyOfflineTime());
                    }
                    // Time taken is stored in milliseconds and reported in whole seconds, so
                    // 95,500 is sent as 95.
                    appContainer.getAnalyticsHandler().sendEvent("Survey Navigation", "Submit", "time_taken", (surveyRunTimeDetails.getTimeTaken() / 1000));

                }, (e) -> {
                    ZLog.Companion.error("FAILED to submit survey. Response code : " + ((e.networkResponse != null) ? e.networkResponse.statusCode : ""));
                    if (e.networkResponse != null && e.networkResponse.data != null) {
                        String response = new String(e.networkResponse.data);

                        // The server listed files it did not receive. They are added to the upload
                        // list and the whole submit restarts, including a new RESPONSE_LIST
                        // request. This repeats each time the server replies with MISSING_FILES.
                        if (response.contains("MISSING_FILES")) {
                            List<String> missingFiles = appContainer.getZrxJsonParser().parseSurveySubmitErrorResponse(response);
                            for (String file : missingFiles) {
                                surveyRunTimeDetails.addUploadFile(file);
                            }
                            submitSurveyResponse();
                            return;
                        }
                    }

                    // Any other failure goes to the shared network error handling under the
                    // SURVEY_SUBMIT request id.
                    JsResponse.WebServiceRequest webServiceRequest = new JsResponse.WebServiceRequest();
                    webServiceRequest.REQUEST_ID = "SURVEY_SUBMIT";
                    webServiceRequest.URL = "surveys/submit/" + surveyManager.surveyId + ".json";
                    handleNetworkError(webServiceRequest, e, true);
                });
                appContainer.getRequestHandler().addRequestToQueue(surveyRequest);
            } else {
                // Any status other than success ends the submit here with a dismissed progress
                // indicator and an alert.
                activity.dismissProgressIndicator();
                activity.alertHandler.showOkAlert(R.string.alert_default_title, R.string.survey_submit_error);
            }
        }
    }

    /**
     * Reports each stored voice response's length as a separate analytics event. One MediaPlayer
     * is reused and reset between files, and released at the end. The path is
     * userDirPath/surveyId/name.amr, and missing files are skipped. Durations are floored to whole
     * seconds, so 12,870 ms is sent as 12.
     */
    private void sendVoiceTimeToGA() {
        String surveyDirPath = appContainer.getFileHandler().userDirPath + "/" + surveyManager.surveyId;
        MediaPlayer player = new MediaPlayer();
        Iterator<String> itr = surveyRunTimeDetails.getVoiceResponses().iterator();
        while (itr.hasNext()) {
            String voiceFile = surveyDirPath + "/" + itr.next() + ".amr";
            File vFile = new File(voiceFile);
            if (vFile.exists()) {
                // try-with-resources closes the stream after prepare. The reset in both paths
                // readies the player for the next file.
                try (FileInputStream fIS = new FileInputStream(voiceFile)) {
                    player.setDataSource(fIS.getFD());
                    player.prepare();
                    float duration = player.getDuration() / 1000f;
                    int roundedDuration = (int) (Math.floor(duration));
                    appContainer.getAnalyticsHandler().sendEvent("Voice", "Stop Recording", "recorded_time", roundedDuration);
                    player.reset();
                } catch (IOException e) {
                    ZLog.Companion.exception(e);
                    player.reset();
                }
            }
        }

        player.release();
    }

    /**
     * Uploads every queued response file in one multipart request. The voiceFile argument only
     * changes the log text and whether voice analytics are sent. It does nothing when the queue is
     * empty or another upload is still running.
     */
    private void uploadResponseFiles(boolean voiceFile) {
        ArrayList<String> uploadFileList = surveyRunTimeDetails.getUploadFileList();
        if (uploadFileList.isEmpty()) {
            return;
        }

        if (fileUploadRequest == null || fileUploadRequest.hasHadResponseDelivered() || fileUploadRequest.isCanceled()) {
            ZLog.Companion.debug("Uploading " + ((voiceFile) ? "VOICE" : "IMAGE") + " files. Count : " + uploadFileList.size());
            // A copy of the status map is taken when the request is built. The success handler
            // passes that copy to updateUploadFileStatusAsSuccess, so entries added during the
            // upload are not part of it.
            ConcurrentHashMap<String, Long> map = new ConcurrentHashMap<>(surveyRunTimeDetails.getFilesUploadStatusList());

            String url = Constants.getFullUrl("surveys/uploadResponseFile/" + surveyManager.surveyId + "/" + surveyManager.waveId);
            fileUploadRequest = new MultiPartRequest(appContext,
                    surveyManager.getSurveyResponseDirectory(),
                    uploadFileList,
                    null,
                    url,
                    response -> {
                        surveyRunTimeDetails.updateUploadFileStatusAsSuccess(map);
                        appContext.saveSurveyRunTimeDetails(surveyManager.surveyId, surveyRunTimeDetails);
                        if (voiceFile) {
                            appContainer.getAnalyticsHandler().sendEvent("Voice", "Upload", "success", 1);
                        }
                        // A waiting submit resumes after success or failure. If files are still
                        // missing, the server reports them through MISSING_FILES.
                        if (submitBtnPressed) {
                            submitSurveyResponse();
                        }
                    },
                    e -> {
                        ZLog.Companion.error("Survey Response file upload failed. Error code : " + ((e.networkResponse != null) ? e.networkResponse.statusCode : ""));
                        // Marking the request delivered on error clears the in-flight check in
                        // this method, so the next call can start a new upload.
                        fileUploadRequest.markDelivered();
                        if (voiceFile) {
                            appContainer.getAnalyticsHandler().sendEvent("Voice", "Upload", "success", 0);
                        }
                        if (submitBtnPressed) {
                            submitSurveyResponse();
                        }
                    });
            appContainer.getRequestHandler().addRequestToQueue(fileUploadRequest);
        }
    }

    /**
     * Uploads PCR files to S3 one at a time, with a fresh credential fetch for each. Each success
     * saves the state and recurses until the list is empty. Then pending status updates are
     * posted, or a waiting submit resumes.
     */
    private void uploadPCRFilesToS3() {
        ArrayList<SurveyRunTimeDetails.PcrFile> uploadFileList = surveyRunTimeDetails.getPcrUploadFileList();
        // With nothing left to upload, only the server status update for already-uploaded files
        // runs.
        if (uploadFileList.isEmpty()) {
            ArrayList<SurveyRunTimeDetails.PcrFile> pcrFiles = surveyRunTimeDetails.getPcrUpdateStatePendingFileList();
            if (!pcrFiles.isEmpty()) {
                updatePCRFileUploadStatusToServer(pcrFiles);
            }
            return;
        }

        // The head of the list is uploaded from the survey response directory under its file name.
        SurveyRunTimeDetails.PcrFile pcrFile = uploadFileList.get(0);
        File file = new File(surveyManager.getSurveyResponseDirectory() + "/" + pcrFile.fileName);

        AWSUtil.Callback callback = new AWSUtil.Callback() {
            @Override
            public void onCompleted() {
                surveyRunTimeDetails.markPcrFileUploadSuccess(pcrFile.fileName);
                appContext.saveSurveyRunTimeDetails(surveyManager.surveyId, surveyRunTimeDetails);
                // The local removal only decides whether to recurse. The recursive call rebuilds
                // the list from surveyRunTimeDetails.
                uploadFileList.remove(0);
                if (uploadFileList.size() > 0) {
                    uploadPCRFilesToS3();
                } else {
                    ArrayList<SurveyRunTimeDetails.PcrFile> pcrFiles = surveyRunTimeDetails.getPcrUpdateStatePendingFileList();
                    if (!pcrFiles.isEmpty()) {
                        updatePCRFileUploadStatusToServer(pcrFiles);
                    } else {
                        if (submitBtnPressed) {
                            submitBtnPressed = false;
                            submitSurveyResponse();
                        }
                    }
                }
            }

            @Override
            public void onFileUploadProgress(float progress) {
                // Not needed
            }

            @Override
            public void onError() {
                // A failure is reported only when a submit is waiting. Otherwise the file stays in
                // the list for a later call.
                if (submitBtnPressed) {
                    submitBtnPressed = false;

                    JsResponse.WebServiceRequest webServiceRequest = new JsResponse.WebServiceRequest();
                    webServiceRequest.REQUEST_ID = "SURVEY_SUBMIT";
                    webServiceRequest.URL = "surveys/submit/" + surveyManager.surveyId + ".json";
                    handleNetworkError(webServiceRequest, null, true);
                }
            }
        };

        appContainer.getAwsUtil().getCredentials(appContext, surveyManager.getSurveyId(), new AWSUtil.Callback() {
            @Override
            public void onCompleted() {
                // PCR files from this chain go under the image path prefix. UPLOAD_RECORDING uses
                // the voice path instead.
                String s3Path = appContainer.getAwsUtil().getImageFilePath() + "/" + surveyManager.getSurveyId() + "/" + surveyManager.getWaveId();
                appContainer.getAwsUtil().sendFileToS3(appContext, s3Path, file, callback);
            }

            @Override
            public void onFileUploadProgress(float progress) {

            }

            @Override
            public void onError() {
                // A credentials failure goes through the same error handling as a failed transfer.
                callback.onError();
            }
        });
    }

    /**
     * Posts the given PCR file records as a JSON array to the authenticated updatePCRUploadStatus
     * endpoint. On success each file is marked and the state saved. Success resumes a waiting
     * submit, and failure ends it with the shared network error.
     */
    private void updatePCRFileUploadStatusToServer(ArrayList<SurveyRunTimeDetails.PcrFile> pcrFiles) {
        String pcrFilesJson = appContainer.getFileHandler().convertObjectToJson(pcrFiles);

        CustomStringRequest request = new CustomStringRequest(appContext, Request.Method.POST, Constants.getFullUrl("surveys/updatePCRUploadStatus"),
                pcrFilesJson,
                response -> {
                    ZLog.Companion.debug("Update PCR file upload status request success");
                    for (SurveyRunTimeDetails.PcrFile file : pcrFiles) {
                        surveyRunTimeDetails.markPcrFileStatusUpdateSuccess(file.fileName);
                    }
                    appContext.saveSurveyRunTimeDetails(surveyManager.surveyId, surveyRunTimeDetails);
                    if (submitBtnPressed) {
                        submitBtnPressed = false;
                        submitSurveyResponse();
                    }
                },
                (e) -> {
                    ZLog.Companion.error("Update PCR file upload status request failed. Error code : " + ((e.networkResponse != null) ? e.networkResponse.statusCode : ""));
                    if (submitBtnPressed) {
                        submitBtnPressed = false;

                        JsResponse.WebServiceRequest webServiceRequest = new JsResponse.WebServiceRequest();
                        webServiceRequest.REQUEST_ID = "SURVEY_SUBMIT";
                        webServiceRequest.URL = "surveys/submit/" + surveyManager.surveyId + ".json";
                        handleNetworkError(webServiceRequest, null, true);
                    }
                });
        request.setTag("update-pcr-file-upload-status-request");
        request.setAuthenticateRequired(true);
        appContainer.getRequestHandler().addRequestToQueue(request);
    }

    /**
     * Delegates to the device details held by appContainer.
     */
    public boolean isXLargeScreen() {
        return appContainer.getDeviceDetail().isXLargeScreen();
    }

    /**
     * Reports whether the web view is showing a video in full-screen mode. onBackPressed checks
     * the same state first.
     */
    public boolean isVideoInFullScreen() {
        return webQuestionView.isVideoInFullScreenMode();
    }

    /**
     * Saves the drawing only when the pad is not empty. It then clears and hides the pad either
     * way. It has no effect unless the current question is a SignatureQuestion.
     */
    public void saveSignature() {
        if (nativeQuestion != null && nativeQuestion instanceof SignatureQuestion) {
            SignatureView signatureView = getView().findViewById(R.id.signatureView);
            if (!signatureView.isBitmapEmpty()) {
                ((SignatureQuestion) nativeQuestion).saveToFile(signatureView.getSignatureBitmap());
            }
            clearSignature();
            hideSignatureView();
        }
    }

    public void clearSignature() {
        SignatureView signatureView = getView().findViewById(R.id.signatureView);
        signatureView.clearCanvas();
    }

    /**
     * Slides the pad up over 500 ms from an offset equal to the height stored by the signature
     * question. It returns early if the pad is already on screen. The current nativeQuestion must
     * be a SignatureQuestion for the cast.
     */
    public void showSignatureView() {
        RelativeLayout signatureRootView = getView().findViewById(R.id.signatureRootView);
        if (signatureRootView.isShown()) {
            return;
        }

        signatureRootView.setVisibility(View.VISIBLE);
        signatureRootView.bringToFront();

        int questionHeight = ((SignatureQuestion) nativeQuestion).getHeight();

        TranslateAnimation slideUp = new TranslateAnimation(0, 0, questionHeight, 0);
        slideUp.setDuration(500);
        // setFillAfter keeps the view at the animation's end position once it finishes.
        slideUp.setFillAfter(true);
        slideUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        signatureRootView.startAnimation(slideUp);
    }

    /**
     * Slides the pad down by its own height over 500 ms. When the animation ends, the pad is set
     * to GONE and the web view is brought back to the front.
     */
    public void hideSignatureView() {
        RelativeLayout signatureRootView = getView().findViewById(R.id.signatureRootView);
        if (!signatureRootView.isShown()) {
            return;
        }

        TranslateAnimation slideDown = new TranslateAnimation(0, 0, 0,
                signatureRootView.getHeight());
        slideDown.setDuration(500);
        slideDown.setFillAfter(true);
        slideDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                signatureRootView.setVisibility(View.GONE);
                webQuestionView.bringToFront();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        signatureRootView.startAnimation(slideDown);
    }

    @Override
    public void onPause() {
        // The waiting-submit flag is dropped and the open intervals are recorded before the native
        // answer is saved. Canceling the upload lets uploadResponseFiles start a new one later.
        submitBtnPressed = false;
        updateSurveyTimeTaken();
        updateSurveyOfflineTime();
        saveNativeAnswer(EVENT_PAUSE);
        if (fileUploadRequest != null) {
            fileUploadRequest.cancel();
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        if (webQuestionView != null) {
            RelativeLayout signatureRootView = getView().findViewById(R.id.signatureRootView);
            if (signatureRootView.isShown()) {
                clearSignature();
                hideSignatureView();
            } else {
                if (webQuestionView.isVideoInFullScreenMode()) {
                    webQuestionView.removeVideoView(surveyManager.fragment);
                } else {
                    if (isCurrentQuestionNative && nativeQuestion != null) {
                        // A false return means the native question handled the press, so the page
                        // is not told.
                        if (!nativeQuestion.onBackPressed()) {
                            return;
                        }
                    }
                    ObjectNode node = appContainer.getObjectMapper().createObjectNode();
                    node.put("BACK_PRESSED", "YES");
                    webQuestionView.callJavascriptFunc(node.toString());
                }
            }
        }
    }

    @Override
    public void beforeWebViewRefresh() {
        if (nativeQuestion != null) {
            nativeQuestion.beforeWebViewRefresh();
        }
        if (surveyManager.isHybridStart) {
            surveyManager.changeSurveyFilesPath();
        }
    }

    @Override
    public void onDestroy() {
        // The native answer is saved with EVENT_DESTROY before the web view is destroyed. The
        // TransferService started in onCreateView is stopped.
        saveNativeAnswer(EVENT_DESTROY);
        if (webQuestionView != null) {
            destroyWebview(webQuestionView);
        }

        appContext.stopService(new Intent(appContext, TransferService.class));
        super.onDestroy();
    }

    /**
     * Returns the same object this fragment updates. The S3 completion callback in
     * handleJSResponse reads it through this getter.
     */
    public SurveyRunTimeDetails getSurveyRunTimeDetails() {
        return surveyRunTimeDetails;
    }
}
