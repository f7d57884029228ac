/*
 * Gives hybrid-page fragments a shared base: it turns JSON messages from a page's JavaScript into
 * native actions, runs web-service calls for the page and pushes results, network status and
 * download lists back to it. Outgoing messages go through sendDataToWebview to the view id a
 * subclass returns from getWebviewId, so the base class alone sends nothing. App validation and
 * hybrid zip downloads share isZipDownloading and wsResponseData: during a download a web-service
 * result is parked and later flushed after page load, validation or download. onAttach must run
 * first, as it sets the activity and app container used throughout.
 */
package com.elsario.zoomrx;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.elsario.zoomrx.hybridZip.HybridZipFileManager;
import com.elsario.zoomrx.log.ZLog;
import com.elsario.zoomrx.network.NetworkManager;
import com.elsario.zoomrx.receiver.ShareDialogCallbackReceiver;
import com.elsario.zoomrx.request.CustomStringRequest;
import com.elsario.zoomrx.type.ErrorMessage;
import com.elsario.zoomrx.type.JsResponse;
import com.elsario.zoomrx.ui.CustomWebView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class BaseFragment extends Fragment {

    /**
     * Static, so every instance shares it; set in onAttach from the activity's application context
     * and passed to each CustomStringRequest built here.
     */
    static ZoomRxApp appContext;
    public AppContainerInterface appContainer;
    public MainActivity activity;
    /**
     * Time in milliseconds of the last EXIT_APP message; a second EXIT_APP within 2000 ms of it
     * closes the activity.
     */
    public long mBackPressedTime;
    public ValueCallback<Uri[]> uploadFile;
    public CustomWebView deeplinkWebview;
    /**
     * Set when REFRESH_CURRENT_PAGE reloads the page and cleared by the next PAGE_LOADED, which
     * then merges in any parked web-service response.
     */
    public boolean pageReload = false;
    /**
     * While true, web-service results are held in wsResponseData instead of being sent.
     * validateAppVersion sets it; it is cleared after validation or download, on refresh and in
     * onStop.
     */
    public boolean isZipDownloading = false;
    /**
     * Read and cleared by the next PAGE_LOADED message, which then shows the root view (bottom
     * stack fragment only) and validates the app again.
     */
    public boolean appRestarted = false;
    public ActivityResultLauncher<Intent> webViewFileChooserLauncher;
    /**
     * Holds only the most recent result text that arrived while isZipDownloading was true, so a
     * later result overwrites an earlier one; each consumer sets it back to null after sending.
     */
    protected String wsResponseData;
    /**
     * Records that a share chooser was opened with a progress indicator, so onPause knows to
     * dismiss that indicator.
     */
    protected boolean shareDialogOpened = false;
    /**
     * Tag set on every request from webServiceRequestFromJS so these requests can be identified as
     * a group in the request queue.
     */
    public static final String WS_REQUEST_TAG = "WS_REQUEST_TAG";

    public BaseFragment() {
    }

    //server request handlers
    protected String handleNetworkError(JsResponse.WebServiceRequest request, VolleyError error, boolean sendToWebview) {
        // Builds the failure response for a page's web-service request. The status code is copied
        // when a network response exists; an AuthFailureError with a body forwards that body as
        // SERVER_ERROR_MSG, while every other error, including an auth failure without a body,
        // gets LOCAL_ERROR_MSG IS_OFFLINE or SERVER_NOT_REACHABLE from the connectivity flag. The
        // page receives the string only when sendToWebview is true.
        JsResponse.WebServiceResponse response = new JsResponse.WebServiceResponse();
        response.REQUEST_ID = request.REQUEST_ID;
        response.REQUEST_URL = request.URL;

        if (error != null && error.networkResponse != null) {
            response.RESPONSE_CODE = error.networkResponse.statusCode;
        }
        if (error instanceof AuthFailureError && error.networkResponse != null && error.networkResponse.data != null) {
            // Decoded with the default charset; an empty body leaves SERVER_ERROR_MSG unset.
            String serverMsg = new String(error.networkResponse.data);
            if (!serverMsg.isEmpty()) {
                response.SERVER_ERROR_MSG = serverMsg;
            }
        } else {
            if (!NetworkManager.isOnline) {
                response.LOCAL_ERROR_MSG = "IS_OFFLINE";
            } else {
                response.LOCAL_ERROR_MSG = "SERVER_NOT_REACHABLE";
            }
        }

        String responseString;
        // A DashboardFragment wraps the response in a WS_RESPONSE event envelope (see
        // constructHybridMessage); other fragments send the generator's plain response string.
        if (this instanceof DashboardFragment) {
            ObjectNode jsonNode = appContainer.getZrxJsonGenerator().constructWSResponseForJS(response);
            responseString = constructHybridMessage("WS_RESPONSE", jsonNode);
        } else {
            responseString = appContainer.getZrxJsonGenerator().getJSWebServiceResponse(response);
        }

        if (sendToWebview) {
            sendDataToWebview(responseString);
        }

        return responseString;
    }

    /**
     * Id of the WebView that sendDataToWebview targets; 0 here means no target, so a subclass must
     * return its own id for messages to be delivered.
     */
    protected int getWebviewId() {
        return 0;
    }

    /**
     * Subclasses return their root view; loadDashboardFragment treats a null root as a dashboard
     * that cannot be reused.
     */
    protected View getRootView() {
        return null;
    }

    /**
     * Called with the ON_SUCCESS text after a successful web-service request; empty here, so
     * subclasses decide what that text means.
     */
    public void handleJSResponse(String inputJSON, CustomWebView webView) {

    }

    public void webServiceRequestFromJS(JsResponse.WebServiceRequest jsWebServiceRequest, CustomWebView webView) {

        // The indicator is shown only on request and is not dismissed by this method, so hiding it
        // is left to a later PLEASE_WAIT message or another dismissal.
        if (jsWebServiceRequest.PLEASE_WAIT_INDICATOR != null && jsWebServiceRequest.PLEASE_WAIT_INDICATOR.STATUS) {
            activity.showProgressIndicator();
        }

        // Any method text other than exactly "GET" is sent as POST, so "get" or "PUT" both become
        // POST; a null REQUEST_METHOD throws here.
        int requestMethod = Request.Method.POST;
        if (jsWebServiceRequest.REQUEST_METHOD.equals("GET")) {
            requestMethod = Request.Method.GET;
        }

        // The URL is the server base constant followed by the request's relative URL; both
        // callbacks run later, after this method has returned.
        CustomStringRequest stringRequest = new CustomStringRequest(appContext,
                requestMethod,
                Constants.SERVER_URL + jsWebServiceRequest.URL,
                jsWebServiceRequest.REQUEST_PAYLOAD,
                response -> {
                    //handle json response if any
                    if (jsWebServiceRequest.ON_SUCCESS != null && !jsWebServiceRequest.ON_SUCCESS.isEmpty()) {
                        handleJSResponse(jsWebServiceRequest.ON_SUCCESS, webView);
                    }

                    //parse hybrid data from server response
                    appContainer.getZrxJsonParser().parseHybridDataFromServer(response);

                    // Success is reported with a fixed code of 200 and the raw response text
                    // rather than the actual status.
                    JsResponse.WebServiceResponse responseObj = new JsResponse.WebServiceResponse();
                    responseObj.REQUEST_ID = jsWebServiceRequest.REQUEST_ID;
                    responseObj.REQUEST_URL = jsWebServiceRequest.URL;
                    responseObj.SUCCESS = true;
                    responseObj.RESPONSE = response;
                    responseObj.RESPONSE_CODE = 200;

                    String responseString = appContainer.getZrxJsonGenerator().getJSWebServiceResponse(responseObj);

                    // During a zip download the result is parked instead of sent; see the
                    // isZipDownloading field.
                    if (!isZipDownloading) {
                        sendDataToWebview(responseString);
                    } else {
                        wsResponseData = responseString;
                    }
                },
                errorResponse -> {
                    ZLog.Companion.error("WS Request from JS failed. Error Code : " + ((errorResponse.networkResponse != null) ? errorResponse.networkResponse.statusCode : ""));
                    // Requests flagged SEND_LATER_IF_OFFLINE are saved for later only when the
                    // failure happened while offline; the page is still told about the failure
                    // either way.
                    if (jsWebServiceRequest.SEND_LATER_IF_OFFLINE && !NetworkManager.isOnline) {
                        appContainer.getRequestHandler().saveFailedJSWebServiceRequest(jsWebServiceRequest);
                    }

                    // Passes false because delivery is decided below, so the failure can be parked
                    // during a download instead of being sent at once.
                    String errorResponseString = handleNetworkError(jsWebServiceRequest, errorResponse, false);

                    if (!isZipDownloading) {
                        sendDataToWebview(errorResponseString);
                    } else {
                        wsResponseData = errorResponseString;
                    }
                });

        stringRequest.setTag(WS_REQUEST_TAG);
        stringRequest.setAuthenticateRequired(jsWebServiceRequest.AUTHENTICATION);

        appContainer.getRequestHandler().addRequestToQueue(stringRequest);
    }

    public void onBackPressed() {

    }

    /**
     * Drops the message without notice when getWebviewId returns 0 or the view is not in the
     * activity's hierarchy, so callers cannot tell whether it arrived.
     */
    public void sendDataToWebview(String jsonString) {
        int webviewId = getWebviewId();
        if (webviewId != 0) {
            CustomWebView webView = activity.findViewById(webviewId);
            if (webView != null) {
                webView.callJavascriptFunc(jsonString);
            }
        }
    }

    public void sendNetworkStatusToWebView() {
        ObjectNode node = appContainer.getObjectMapper().createObjectNode();
        node.put("IS_OFFLINE", !NetworkManager.isOnline);

        sendDataToWebview(constructHybridMessage("NETWORK_STATUS", node));
    }

    /**
     * Wraps data in the event envelope pages read, e.g. key NETWORK_STATUS with
     * {"IS_OFFLINE":true} gives
     * {"KEY":"NETWORK_STATUS","TYPE":"EVENT","DATA":{"IS_OFFLINE":true}}; with null data the DATA
     * field is left out.
     */
    public String constructHybridMessage(String key, ObjectNode dataNode) {
        ObjectNode hybridMessage = appContainer.getObjectMapper().createObjectNode();

        hybridMessage.put("KEY", key);
        hybridMessage.put("TYPE", "EVENT");

        if (dataNode != null) {
            // setAll copies dataNode's fields into a new DATA object instead of attaching dataNode
            // itself.
            ObjectNode innerNode = hybridMessage.putObject("DATA");
            innerNode.setAll(dataNode);
        }

        return hybridMessage.toString();
    }

    /**
     * Returns the node as JSON text, or null when serialization fails, so callers have to handle
     * null.
     */
    public String constructAcknowledgement(ObjectNode node) {
        try {
            return appContainer.getObjectMapper().writeValueAsString(node);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sends each message in order to the given fragment's page, not this one's; a null list sends
     * nothing.
     */
    public void forwardMessagesFromOtherModule(BaseFragment fragment, ArrayList<String> jsMessages) {
        if (jsMessages != null) {
            for (String message : jsMessages) {
                fragment.sendDataToWebview(message);
            }
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast means these fragments can only be attached to a MainActivity; the other methods
        // rely on activity and appContainer set here.
        activity = (MainActivity) context;
        appContext = (ZoomRxApp) activity.getApplicationContext();
        this.appContainer = appContext.getAppContainer();
    }

    /**
     * Starts app validation first, which also sets isZipDownloading, then tells the page the app
     * returned from background with its offline state; this message is a plain object, not a
     * KEY/TYPE envelope.
     */
    public void onAppFromBackground() {
        validateAppVersion(true);

        ObjectNode node = appContainer.getObjectMapper().createObjectNode();
        node.put("APP_FROM_BACKGROUND", true)
                .put("IS_OFFLINE", !NetworkManager.isOnline);

        sendDataToWebview(node.toString());
    }

    public void onAppResume() {
        // Keeps the progress indicator on while a deep link is being processed.
        if (activity.deepLinkFlow) activity.showProgressIndicator();
    }

    public void handleDelayedJSMessage() {
    }

    /**
     * Reloads the hidden deep-link WebView when it exists; otherwise creates it invisible, with a
     * fixed id and the tag DEEPLINK, and loads the deep-link page. That tag is what the From Js
     * log line in handleCommonJsResponse prints for its messages.
     */
    public void processDeeplinkData() {
        if (deeplinkWebview != null) {
            deeplinkWebview.reload();
        } else {
            ZLog.Companion.debug("creating deeplink webview");
            String pageToLoad = appContainer.getFileHandler().getHtmlFilePath("deeplink/index.html");
            deeplinkWebview = appContainer.getWebViewUtility().createWebViewForBackgroundHandling(this);
            deeplinkWebview.setVisibility(View.INVISIBLE);
            deeplinkWebview.setId(R.id.deeplinkWebView);
            deeplinkWebview.setTag("DEEPLINK");
            deeplinkWebview.loadUrl(pageToLoad);
            deeplinkWebview.clearCache(true);
        }
    }

    /**
     * Writes one HYBRID_DATA entry: DATA_TO_WRITE is the content and FILE_TO_WRITE the name, both
     * read as text, so a missing field becomes empty text. Names rejected by isRelativeFileName
     * are logged and skipped; APP_SPECIFIC true selects writeDataToAppSpecificFile, anything else
     * writeDataToUserSpecificFile.
     */
    public void writeJsDataToFile(JsonNode currentNode) {
        String content = currentNode.path("DATA_TO_WRITE").asText();
        String fileName = currentNode.path("FILE_TO_WRITE").asText();

        if (!isRelativeFileName(fileName)) {
            ZLog.Companion.error("Hybrid data file name is not a relative path: " + fileName);
            return;
        }

        JsonNode appSpecificNode = currentNode.get("APP_SPECIFIC");
        if (appSpecificNode != null && appSpecificNode.asBoolean()) {
            appContainer.getFileHandler().writeDataToAppSpecificFile(content, fileName);
        } else {
            appContainer.getFileHandler().writeDataToUserSpecificFile(content, null, fileName);
        }
    }

    /**
     * Rejects names starting with a slash or backslash, absolute paths and any segment equal to ..
     * once split on either separator. Examples: data/info.json passes, while /data/x, a/../b and
     * ..\x are rejected.
     */
    private static boolean isRelativeFileName(String fileName) {
        if (fileName.startsWith("/") || fileName.startsWith("\\") || new File(fileName).isAbsolute()) {
            return false;
        }
        // The character class matches a single forward slash or a single backslash, so both
        // separator styles split segments.
        for (String segment : fileName.split("[/\\\\]")) {
            if (segment.equals("..")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Handles one message from a page: each known top-level key is checked on its own in the order
     * below, so one message can trigger several actions. An IOException while binding ALERT or
     * WS_REQUEST, or reading a parked response, is logged and skips every later key; EXIT_APP
     * returns early once it closes the app.
     */
    public void handleCommonJsResponse(ObjectNode node, CustomWebView webView) {
        try {
            //handle logging, keeping credentials out of the log
            if (!node.path("SKIP_LOG").asBoolean()) {
                // Removing keys from a deep copy leaves the original node intact for the handlers
                // below.
                ObjectNode logNode = node.deepCopy();
                logNode.remove("PASSWORD");
                logNode.remove("SAVE_LOGIN_CREDENTIALS");
                ZLog.Companion.debug("From Js(" + webView.getTag() + "): " + logNode);
            }

            JsonNode toastNode = node.get("TOAST");
            if (toastNode != null) {
                // A missing MESSAGE or DURATION becomes empty text or 0.
                activity.showToast(toastNode.path("MESSAGE").asText(), toastNode.path("DURATION").asInt());
            }

            JsonNode pleaseWaitNode = node.get("PLEASE_WAIT");
            if (pleaseWaitNode != null) {
                if (pleaseWaitNode.path("STATUS").asBoolean()) {
                    activity.showProgressIndicator();
                } else {
                    activity.dismissProgressIndicator();
                }
            }

            // PAGE_LOADED has three exclusive cases: after a REFRESH_CURRENT_PAGE reload, after an
            // app restart, or a normal load that plays the fragment transition. Each case then
            // sends the page an object holding IS_OFFLINE, plus any parked response and
            // DEEP_LINK_FLOW in the reload case.
            JsonNode pageLoadedNode = node.get("PAGE_LOADED");
            if (pageLoadedNode != null) {
                ObjectNode obj = appContainer.getObjectMapper().createObjectNode();
                obj.put("IS_OFFLINE", !NetworkManager.isOnline);

                if (pageReload) {
                    pageReload = false;

                    if (wsResponseData != null) {
                        // The parked response's fields are merged into the same object, so a
                        // shared key such as IS_OFFLINE takes the parked value.
                        obj.setAll(appContainer.getObjectMapper().readValue(wsResponseData, ObjectNode.class));
                        wsResponseData = null;
                    }

                    if (activity.deepLinkFlow) {
                        obj.put("DEEP_LINK_FLOW", true);
                    } else {
                        activity.dismissProgressIndicator();
                    }

                } else if (appRestarted) {
                    // Only the fragment at the bottom of the activity's stack shows its root view
                    // and hides the indicator; every fragment clears the flag and validates again.
                    if (this == activity.fragmentStack[0]) {
                        View rootView = getRootView();
                        if (rootView != null) rootView.setVisibility(View.VISIBLE);
                        activity.dismissProgressIndicator();
                    }
                    appRestarted = false;

                    validateAppVersion(true);
                } else {
                    // A normal load ends any deep-link flow and drops its mail and notification
                    // data.
                    if (activity.deepLinkFlow) {
                        activity.deepLinkFlow = false;
                        activity.mailData = null;
                        activity.notificationData = null;
                    }

                    // The fragment must have arguments, since getInt on a null bundle throws;
                    // missing animation keys read as 0.
                    Bundle bundle = getArguments();
                    int enterAnim = bundle.getInt("enterAnim");
                    int exitAnim = bundle.getInt("exitAnim");

                    // With a third fragment present the activity animates that one; otherwise
                    // removeVisibleFragment, default false, is passed to animateFragment.
                    if (activity.fragmentStack[2] != null) {
                        activity.animateThirdFragment(enterAnim, exitAnim);
                    } else {
                        activity.animateFragment(enterAnim, exitAnim, bundle.getBoolean("removeVisibleFragment", false));
                    }
                    activity.dismissProgressIndicator();
                }
                //pass IS_OFFLINE param to webview
                sendDataToWebview(obj.toString());
            }

            JsonNode alertNode = node.get("ALERT");
            if (alertNode != null) {
                // The ALERT node is turned back into text and bound to JSAlertMessage; a bind
                // failure throws IOException and ends this method.
                JsResponse.JSAlertMessage alertMessage = appContainer.getObjectMapper().readValue(alertNode.toString(), JsResponse.JSAlertMessage.class);
                activity.alertHandler.showJSAlert(alertMessage, webView);
            }

            JsonNode wsRequestNode = node.get("WS_REQUEST");
            if (wsRequestNode != null) {
                // REQUEST_PAYLOAD and ON_SUCCESS are replaced by the JSON text of their nodes, so
                // an object payload reaches the request body as serialized JSON and a string
                // ON_SUCCESS keeps its quotes.
                JsResponse.WebServiceRequest wsRequest = appContainer.getObjectMapper().readValue(wsRequestNode.toString(), JsResponse.WebServiceRequest.class);
                wsRequest.REQUEST_PAYLOAD = wsRequestNode.path("REQUEST_PAYLOAD").toString();
                wsRequest.ON_SUCCESS = wsRequestNode.path("ON_SUCCESS").toString();
                webServiceRequestFromJS(wsRequest, webView);
            }

            //credentials related data
            JsonNode currentPasswordNode = node.get("CURRENT_PASSWORD");
            if (currentPasswordNode != null) {
                // GET replies with the stored password straight to the sending WebView; any other
                // value stores the top-level PASSWORD field and saves credentials.
                if (currentPasswordNode.asText().equals("GET")) {
                    ObjectNode obj = appContainer.getObjectMapper().createObjectNode();
                    obj.put("PASSWORD", appContainer.getUserManager().getPassword());
                    webView.callJavascriptFunc(obj.toString());
                } else {
                    appContainer.getUserManager().setPassword(node.path("PASSWORD").asText());
                    appContainer.getUserManager().saveCredentials();
                }
            }

            JsonNode saveCredentialsNode = node.get("SAVE_LOGIN_CREDENTIALS");
            // Only the fields present are updated, but the saved flag is set and credentials are
            // written even when none of the four is present.
            if (saveCredentialsNode != null) {

                //save email
                if (saveCredentialsNode.get("EMAIL") != null) {
                    appContainer.getUserManager().setEmail(saveCredentialsNode.path("EMAIL").asText());
                }

                //save password
                if (saveCredentialsNode.get("PASSWORD") != null) {
                    appContainer.getUserManager().setPassword(saveCredentialsNode.path("PASSWORD").asText());
                }

                //save user id
                if (saveCredentialsNode.get("USER_ID") != null) {
                    appContainer.getUserManager().setUserId(saveCredentialsNode.path("USER_ID").asText());
                }
                if (saveCredentialsNode.get("TOKEN") != null) {
                    appContainer.getUserManager().setToken(saveCredentialsNode.path("TOKEN").asText());
                }

                appContainer.getUserManager().setCredentialSaved(true);
                appContainer.getUserManager().saveCredentials();
            }

            // HYBRID_DATA may be a single entry or an array of entries, each written by
            // writeJsDataToFile.
            JsonNode hybridDataNode = node.get("HYBRID_DATA");
            if (hybridDataNode != null) {
                if (hybridDataNode.isArray()) {
                    for (JsonNode currentNode : hybridDataNode) {
                        writeJsDataToFile(currentNode);
                    }
                } else {
                    writeJsDataToFile(hybridDataNode);
                }
            }

            JsonNode loadModuleNode = node.get("LOAD_MODULE");
            if (loadModuleNode != null) {
                //load dashboard module
                String moduleName = loadModuleNode.path("NAME").asText();

                // Only DASHBOARD and DEEP_LINK are acted on; other module names do nothing.
                if (moduleName.equals("DASHBOARD")) {
                    //navigate to DashboardFragment
                    if (loadModuleNode.path("NAVIGATE_TO_DASHBOARD").asBoolean() && activity.fragmentStack[1] instanceof DashboardFragment) {
                        activity.fragmentStack[1].sendNetworkStatusToWebView();
                        activity.fragmentStack[1].sendDataToWebview(constructHybridMessage("NAVIGATE_TO_DASHBOARD", null));
                    }

                    //load dashboard fragment
                    ArrayList<String> jsMessageList = new ArrayList<>();
                    if (loadModuleNode.get("MESSAGE") != null) {
                        // Each MESSAGE field becomes its own envelope whose DATA maps the field
                        // name to the value's JSON text, e.g. field OPEN with value {"id":5}
                        // yields KEY OPEN and DATA {"OPEN":"{\"id\":5}"}.
                        Iterator<Map.Entry<String, JsonNode>> messageFields = loadModuleNode.get("MESSAGE").fields();

                        while (messageFields.hasNext()) {
                            Map.Entry<String, JsonNode> messageField = messageFields.next();
                            ObjectNode data = appContainer.getObjectMapper().createObjectNode();
                            data.put(messageField.getKey(), messageField.getValue().toString());

                            jsMessageList.add(constructHybridMessage(messageField.getKey(), data));
                        }
                    }

                    int enterAnim = 0, exitAnim = 0;

                    // TRANSITION_DATA is read from the top level of the message, not from
                    // LOAD_MODULE; a slide type with right-to-left orientation gives
                    // slide_in_right and slide_out_left.
                    JsonNode transitionDataNode = node.get("TRANSITION_DATA");
                    if (transitionDataNode != null) {
                        JsResponse.TransitionData transitionData = convertJsTransitionToNativeType(
                                transitionDataNode.path("TRANSITION_TYPE").asInt(),
                                transitionDataNode.path("TRANSITION_ORIENTATION").asInt()
                        );

                        enterAnim = transitionData.enterTransition;
                        exitAnim = transitionData.exitTransition;
                    }

                    if (loadModuleNode.path("CLEAR_DEEPLINK_DATA").asBoolean()) {
                        activity.notificationData = null;
                    }
                    String pageToLoad = "index.html";
                    // Without a dashboard at stack index 1 a page is always loaded, sliding right
                    // to left when no transition was given. With one, BRING_LAST_VIEW true gives a
                    // null page, which makes loadDashboardFragment show the existing page, and the
                    // default slide runs left to right.
                    if (activity.fragmentStack[1] == null || !(activity.fragmentStack[1] instanceof DashboardFragment)) {
                        pageToLoad = loadModuleNode.path("PAGE_TO_LOAD").asText();
                        if (pageToLoad == null || pageToLoad.isEmpty()) {
                            pageToLoad = "index.html";
                        }
                        if (enterAnim == 0) {
                            enterAnim = R.anim.slide_in_right;
                            exitAnim = R.anim.slide_out_left;
                        }
                    } else {
                        if (!loadModuleNode.path("BRING_LAST_VIEW").asBoolean()) {
                            pageToLoad = loadModuleNode.path("PAGE_TO_LOAD").asText();
                            if (pageToLoad == null || pageToLoad.isEmpty()) {
                                pageToLoad = "index.html";
                            }
                        } else {
                            pageToLoad = null;
                        }
                        if (enterAnim == 0) {
                            enterAnim = R.anim.slide_in_left;
                            exitAnim = R.anim.slide_out_right;
                        }
                    }

                    loadDashboardFragment(pageToLoad, jsMessageList, enterAnim, exitAnim);

                } else if (moduleName.equals("DEEP_LINK")) {
                    processDeeplinkData();
                }
            }

            //screen recording from javascript
            JsonNode screenRecordingNode = node.get("SCREEN_RECORDING");
            if (screenRecordingNode != null) {
                String action = screenRecordingNode.path("ACTION").asText();
                if (action.equals("START")) {
                    appContainer.getScreenRecorder().startRecording();
                    appContainer.getScreenRecorder().setUserProperties(screenRecordingNode.path("USER_IDENTIFIER").asText(), screenRecordingNode.get("USER_PROPERTIES"));
                } else if (action.equals("STOP")) {
                    appContainer.getScreenRecorder().stopRecording();
                }
            }

            JsonNode exitAppNode = node.get("EXIT_APP");
            if (exitAppNode != null) {
                // Double-press exit: the first EXIT_APP shows a toast and records the time;
                // another within 2000 ms cancels all requests and finishes the activity. E.g.
                // presses at 10000 and 11500 ms: 10000 + 2000 > 11500, so the app closes.
                if (mBackPressedTime + 2000 > System.currentTimeMillis()) {
                    appContainer.getRequestHandler().cancelAllRequests();
                    activity.finish();
                    return;
                }
                activity.showToast(getString(R.string.exit_from_app), Toast.LENGTH_SHORT);
                mBackPressedTime = System.currentTimeMillis();
            }

            //Send data to google analytics from js
            JsonNode gaEventNode = node.get("GA_EVENT");
            if (gaEventNode != null) {
                JsonNode screenNode = gaEventNode.path("SCREEN");
                JsonNode eventNameNode = gaEventNode.path("EVENT_NAME");

                // path() returns a missing node for an absent key and isNull() is false for it, so
                // only an explicit JSON null skips these calls; an absent SCREEN or EVENT_NAME
                // passes empty text.
                if (!screenNode.isNull()) {
                    appContainer.getAnalyticsHandler().setCurrentScreen(screenNode.asText(), activity.getLocalClassName());
                }
                if (!eventNameNode.isNull()) {
                    JsonNode dataNode = gaEventNode.path("DATA");
                    appContainer.getAnalyticsHandler().sendEvent(eventNameNode.asText(), dataNode);
                }
            }

            //refresh current webview
            JsonNode refreshCurrentPageNode = node.get("REFRESH_CURRENT_PAGE");
            // Ignored during a deep-link flow. Setting pageReload first lets the reloaded page's
            // PAGE_LOADED pick up a parked response; the download flag is then cleared so later
            // results go straight to the page.
            if (refreshCurrentPageNode != null && !activity.deepLinkFlow) {
                pageReload = true;
                beforeWebViewRefresh();
                webView.reload();
                ZLog.Companion.debug("Current web page reloaded");

                isZipDownloading = false;
            }

            //send device size to webview
            JsonNode sendDeviceSizeNode = node.get("SEND_DEVICE_SIZE");
            if (sendDeviceSizeNode != null) {
                ObjectNode obj = appContainer.getObjectMapper().createObjectNode();
                obj.put("DEVICE_SIZE", appContainer.getDeviceDetail().getScreenSize());
                // Replies to the WebView that sent the message rather than the one from
                // getWebviewId.
                webView.callJavascriptFunc(obj.toString());
            }

            // Share dialog options
            JsonNode shareNode = node.get("SHARE");
            if (shareNode != null) {
                // The flag lets onPause dismiss this indicator once the chooser covers the
                // fragment.
                if (shareNode.path("SHOW_PLEASE_WAIT").asBoolean()) {
                    shareDialogOpened = true;
                    activity.showProgressIndicator();
                }
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                // Text and url are joined with a newline; missing fields become empty text.
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareNode.path("text").asText() + "\n" + shareNode.path("url").asText());

                if (!shareNode.path("subject").asText().isEmpty())
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareNode.path("subject").asText());

                shareIntent.setType("text/plain");

                Intent receiverIntent = new Intent(activity, ShareDialogCallbackReceiver.class);
                // Mutable, so the system can fill in the chosen app.
                // FLAG_CANCEL_CURRENT replaces any earlier share callback.
                PendingIntent pi = PendingIntent.getBroadcast(activity, 0, receiverIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
                // The IntentSender from the PendingIntent makes the chooser notify
                // ShareDialogCallbackReceiver when the user picks a target.
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share_dialog_title), pi.getIntentSender()));
                ZLog.Companion.debug("Share dialog opened");
            }

            if (node.get("CHANGE_URL") != null) {
                activity.alertHandler.showChangeUrlInputDialog(null);
            }

            //upload log files to server
            if (node.get("UPLOAD_LOGS") != null) {
                ZLog.Companion.uploadLogFilesToServer(appContext);
            }

        } catch (IOException exception) {
            ZLog.Companion.exception(exception);
        }
    }

    /**
     * Any fragment at stack index 2 is removed first. An existing dashboard at index 1 with a root
     * view is reused: a null pageToLoad only animates back to it and forwards the messages,
     * otherwise its arguments are updated and loadPage runs. Failing that, a new DashboardFragment
     * gets the same arguments, plus firstTime when the splash fragment is at index 0.
     */
    public void loadDashboardFragment(String pageToLoad, ArrayList<String> jsMessageList, int enterAnim, int exitAnim) {
        ZLog.Companion.debug("Dashboard fragment load called");
        if (activity.fragmentStack[2] != null) {
            // commitAllowingStateLoss lets the removal go ahead even after the activity state has
            // been saved, though the removal may then be lost on restore.
            activity.getSupportFragmentManager()
                    .beginTransaction()
                    .remove(activity.fragmentStack[2])
                    .commitAllowingStateLoss();
        }

        if (activity.fragmentStack[1] != null && activity.fragmentStack[1] instanceof DashboardFragment && activity.fragmentStack[1].getRootView() != null) {
            DashboardFragment dashboardFragment = (DashboardFragment) activity.fragmentStack[1];

            if (pageToLoad == null) {
                activity.animateFragment(enterAnim, exitAnim, true);

                forwardMessagesFromOtherModule(dashboardFragment, jsMessageList);
            } else {
                // The reused dashboard reads its new page, animations and messages from its
                // existing arguments bundle, which must be non-null.
                Bundle bundle = dashboardFragment.getArguments();
                bundle.putString("pageToLoad", pageToLoad);
                bundle.putInt("enterAnim", enterAnim);
                bundle.putInt("exitAnim", exitAnim);
                bundle.putStringArrayList("jsMessageList", jsMessageList);
                bundle.putBoolean("removeVisibleFragment", true);
                dashboardFragment.loadPage();
            }
        } else {
            if (activity.fragmentStack[1] != null && activity.fragmentStack[1] instanceof DashboardFragment) {
                // A dashboard without a root view is logged and replaced by a new instance.
                ZLog.Companion.exception("Loading dashboard when there is an existing dashboard fragment at stack index 1 without any root view");
            }

            DashboardFragment dashboardFragment = new DashboardFragment();
            Bundle bundle = new Bundle();
            if (activity.fragmentStack[0] instanceof SplashFragment) {
                bundle.putBoolean("firstTime", true);
            }
            bundle.putString("pageToLoad", pageToLoad);
            bundle.putInt("enterAnim", enterAnim);
            bundle.putInt("exitAnim", exitAnim);
            bundle.putStringArrayList("jsMessageList", jsMessageList);
            bundle.putBoolean("removeVisibleFragment", true);
            dashboardFragment.setArguments(bundle);
            activity.loadFragment(dashboardFragment, true);
        }
    }

    /**
     * Detaches the JavaScript bridge named android and both clients before loading about:blank,
     * clears cache, history, focus and form data, then destroys the view; the WebView cannot be
     * used afterwards.
     */
    public void destroyWebview(CustomWebView webView) {
        webView.removeAllViews();
        webView.removeJavascriptInterface("android");
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);

        webView.loadUrl("about:blank");

        //cleanup webview cache and form data/autofill passwords
        webView.clearCache(true);
        webView.clearHistory();
        webView.clearAnimation();
        webView.clearFocus();
        webView.clearFormData();

        webView.destroy();
    }

    /**
     * Marks validation in progress and sets isZipDownloading before anything is sent, so
     * web-service results are parked until validation and any download finish. The login JSON
     * arrives through a callback, where the check request is built with that JSON as its body and
     * queued.
     */
    public void validateAppVersion(final boolean firstTimeBool) {
        isZipDownloading = true;
        activity.appValidationState = MainActivity.VALIDATING;

        appContainer.getZrxJsonGenerator().getLoginJson(null, new Function1<String, Unit>() {
            @Override
            public Unit invoke(String json) {
                String url = Constants.getFullUrl("clients/check");
                CustomStringRequest stringRequest = new CustomStringRequest(appContext,
                        Request.Method.POST,
                        url,
                        json,
                        response -> {
                            ZLog.Companion.debug("App validate request success");

                            // A successful check clears any stored maintenance message. A
                            // non-empty upgrade message shows the upgrade alert and leaves the
                            // state at VALIDATING; otherwise the state becomes VALIDATED and the
                            // post-validation steps run.
                            SharedPreferences sharedPreferences = activity.getSharedPreferences("appInfo", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString(ErrorMessage.MAINTENANCE_MSG_KEY, null);
                            editor.apply();

                            String upgradeMsg = appContainer.getZrxJsonParser().parseValidateRequestResponse(response);
                            if (upgradeMsg != null && !upgradeMsg.isEmpty()) {
                                activity.alertHandler.showUpgradeAlert(upgradeMsg, true, firstTimeBool);
                            } else {
                                activity.appValidationState = MainActivity.VALIDATED;
                                afterValidateAppRequest(firstTimeBool);
                            }
                        },
                        error -> {
                            ZLog.Companion.error("App validate request failed. Error code : " + ((error.networkResponse != null) ? error.networkResponse.statusCode : ""));
                            // An auth failure with a response is parsed as a server message: a
                            // typed one shows a server alert and stores its text only for the
                            // maintenance type, an untyped one shows the upgrade alert with false
                            // as its second argument. Other failures reuse a stored maintenance
                            // message, and without one continue with the post-validation steps
                            // while the state stays NOT_VALIDATED.
                            activity.appValidationState = MainActivity.NOT_VALIDATED;
                            SharedPreferences sharedPreferences = activity.getSharedPreferences("appInfo", Context.MODE_PRIVATE);

                            if (error instanceof AuthFailureError && error.networkResponse != null) {
                                ErrorMessage serverResponse = appContainer.getZrxJsonParser().parseErrorMessage(error.networkResponse.data);
                                SharedPreferences.Editor editor = sharedPreferences.edit();

                                if (serverResponse.type != null && !serverResponse.type.isEmpty()) {
                                    //display alert dialog
                                    if (serverResponse.type.equals(ErrorMessage.TYPE_MAINTENANCE)) {
                                        editor.putString(ErrorMessage.MAINTENANCE_MSG_KEY, serverResponse.message);
                                    } else {
                                        editor.putString(ErrorMessage.MAINTENANCE_MSG_KEY, null);
                                    }
                                    editor.apply();
                                    activity.alertHandler.showServerAlert(serverResponse, firstTimeBool);
                                } else {
                                    editor.putString(ErrorMessage.MAINTENANCE_MSG_KEY, null);
                                    editor.apply();
                                    activity.alertHandler.showUpgradeAlert(serverResponse.message, false, firstTimeBool);
                                }
                            } else {
                                // The stored message lets a maintenance notice still show when the
                                // server cannot be reached.
                                String maintenanceMessage = sharedPreferences.getString(ErrorMessage.MAINTENANCE_MSG_KEY, null);
                                if (maintenanceMessage != null) {
                                    ErrorMessage serverResponse = new ErrorMessage();
                                    serverResponse.type = ErrorMessage.TYPE_MAINTENANCE;
                                    serverResponse.message = maintenanceMessage;
                                    serverResponse.name = "";

                                    activity.alertHandler.showServerAlert(serverResponse, firstTimeBool);
                                } else {
                                    afterValidateAppRequest(firstTimeBool);
                                }
                            }
                        });

                // onStop cancels requests carrying this tag; the check is sent without
                // authentication.
                stringRequest.setTag("validate-request");
                stringRequest.setAuthenticateRequired(false);
                appContainer.getRequestHandler().addRequestToQueue(stringRequest);
                return Unit.INSTANCE;
            }
        });

    }

    /**
     * While online with hybrid zip files still missing, a download starts and isZipDownloading
     * stays set, so results keep being parked. Otherwise the bottom fragment handles finished
     * downloads, the flag is cleared and a parked response is sent, then a separate DEEP_LINK_FLOW
     * message if a deep link is active. Notification backlog events go out whenever online.
     */
    public void afterValidateAppRequest(boolean firstTimeBool) {
        if (NetworkManager.isOnline && !appContainer.getHybridZipFileManager().isAllFilesDownloaded()) {
            activity.zipDownloadManager.downloadHybridZipFiles(false, 0);
        } else {
            if (!appContainer.getHybridZipFileManager().getDownloadedZipList().isEmpty()) {
                activity.fragmentStack[0].handlePostZipDownload(activity.fragmentStack);
            }

            isZipDownloading = false;
            ObjectNode message = appContainer.getObjectMapper().createObjectNode();
            if (wsResponseData != null) {
                try {
                    message.setAll(appContainer.getObjectMapper().readValue(wsResponseData, ObjectNode.class));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                wsResponseData = null;
            }
            if (message.size() > 0) {
                sendDataToWebview(message.toString());
                // Emptied so the DEEP_LINK_FLOW message below does not resend the parked response.
                message.removeAll();
            }

            if (activity.deepLinkFlow) {
                message.put("DEEP_LINK_FLOW", true);
                sendDataToWebview(message.toString());
            }
        }

        if (NetworkManager.isOnline) {
            appContainer.getNotificationHandler().sendNotificationBacklogEvents();
        }
    }

    /**
     * Lets each added fragment in the stack push the downloaded list to its page, then clears the
     * list once; false is passed so no fragment clears it before the others have read it.
     */
    public void handlePostZipDownload(BaseFragment[] fragmentStack) {
        HybridZipFileManager hybridZipFileManager = appContainer.getHybridZipFileManager();
        for (BaseFragment fragment : fragmentStack) {
            if (fragment != null && fragment.isAdded()) {
                fragment.afterZipFileDownload(false);
            }
        }
        hybridZipFileManager.clearDownloadedZipList();
    }

    /**
     * When this fragment's WebView is not found, only the indicator is hidden and isZipDownloading
     * keeps its value.
     */
    public void afterZipFileDownload(boolean removeListObject) {
        activity.dismissProgressIndicator();
        CustomWebView webView = activity.findViewById(getWebviewId());
        if (webView != null) {
            HybridZipFileManager hybridZipFileManager = appContainer.getHybridZipFileManager();
            ConcurrentHashMap<String, Integer> fileList = hybridZipFileManager.getFileList();

            ArrayNode node = appContainer.getObjectMapper().valueToTree(hybridZipFileManager.getDownloadedZipList());
            ObjectNode downloadedZipList = appContainer.getObjectMapper().createObjectNode();

            // A complete download (list non-empty and no files pending in getFileList) sends
            // DOWNLOADED_ZIP_LIST, then any parked response as a separate message. Otherwise a
            // deep-link flag goes out alone, the parked response follows, and an analytics event
            // records progress when files remain.
            if ((node != null && node.size() > 0) && fileList.isEmpty()) {
                downloadedZipList.putArray("DOWNLOADED_ZIP_LIST").addAll(node);
                webView.callJavascriptFunc(downloadedZipList.toString());
                if (removeListObject) hybridZipFileManager.clearDownloadedZipList();
                isZipDownloading = false;
                // A response parked during the download goes out after the list.
                if (wsResponseData != null) {
                    sendDataToWebview(wsResponseData);
                    wsResponseData = null;
                }
            } else {
                if (activity.deepLinkFlow) {
                    downloadedZipList.put("DEEP_LINK_FLOW", true);
                    webView.callJavascriptFunc(downloadedZipList.toString());
                    downloadedZipList.removeAll();
                }

                isZipDownloading = false;
                if (wsResponseData != null) {
                    try {
                        downloadedZipList.setAll(appContainer.getObjectMapper().readValue(wsResponseData, ObjectNode.class));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    wsResponseData = null;
                    activity.dismissProgressIndicator();
                }
                if (downloadedZipList.size() > 0) {
                    sendDataToWebview(downloadedZipList.toString());
                }

                if (!hybridZipFileManager.isAllFilesDownloaded()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("process_type", "foreground");
                    bundle.putString("type", "download");
                    // Percentage of files finished: e.g. 3 downloaded and 1 pending gives 3 * 100
                    // / (3 + 1) = 75; the download timer restarts after its duration is logged.
                    bundle.putFloat("percentage", (hybridZipFileManager.getDownloadedZipList().size() * 100f) / (hybridZipFileManager.getDownloadedZipList().size() + hybridZipFileManager.getFileList().size()));
                    bundle.putLong("download_time", hybridZipFileManager.getDownloadDuration());
                    hybridZipFileManager.resetDownloadTimer();

                    appContainer.getAnalyticsHandler().logEvent("zip", bundle);
                }
            }
        }
    }

    protected void onNetworkChange(boolean val) {

    }

    //open app in play store
    public void openPlayStore() {
        // Opens the store app page with a referrer; if no activity handles the market URI, the
        // same page opens over http in a browser. The activity finishes in both cases.
        Uri uri = Uri.parse("market://details?id=com.elsario.zoomrx&referrer=utm_source%3Dexisting_user%26utm_medium%3Dapp_update");
        Intent playStoreIntent = new Intent(Intent.ACTION_VIEW, uri);
        playStoreIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            startActivity(playStoreIntent);
        } catch (ActivityNotFoundException e) {
            ZLog.Companion.exception(e);

            //open app using web browser
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=com.elsario.zoomrx&referrer=utm_source%3Dexisting_user%26utm_medium%3Dapp_update")));
        }
        activity.finish();
    }

    // convert transition type from js to native
    public JsResponse.TransitionData convertJsTransitionToNativeType(int transitionType, int transitionOrientation) {
        // Slide picks enter and exit animations by orientation, fade uses fade_in and fade_out,
        // and any other type gives 0 for both, which handleCommonJsResponse treats as no
        // transition given. A slide with an unknown orientation assigns neither field here.
        JsResponse.TransitionData transitionData = new JsResponse.TransitionData();

        if (transitionType == JsResponse.TRANSITION_TYPE_SLIDE) {
            switch (transitionOrientation) {
                case JsResponse.TRANSITION_RIGHT_TO_LEFT:
                    transitionData.enterTransition = R.anim.slide_in_right;
                    transitionData.exitTransition = R.anim.slide_out_left;
                    break;
                case JsResponse.TRANSITION_LEFT_TO_RIGHT:
                    transitionData.enterTransition = R.anim.slide_in_left;
                    transitionData.exitTransition = R.anim.slide_out_right;
                    break;
                case JsResponse.TRANSITION_TOP_TO_BOTTOM:
                    transitionData.enterTransition = R.anim.slide_in_up;
                    transitionData.exitTransition = R.anim.slide_out_down;
                    break;
                case JsResponse.TRANSITION_BOTTOM_TO_TOP:
                    transitionData.enterTransition = R.anim.slide_in_down;
                    transitionData.exitTransition = R.anim.slide_out_up;
                    break;
            }
        } else if (transitionType == JsResponse.TRANSITION_TYPE_FADE) {
            transitionData.enterTransition = R.anim.fade_in;
            transitionData.exitTransition = R.anim.fade_out;
        } else {
            transitionData.enterTransition = 0;
            transitionData.exitTransition = 0;
        }
        return transitionData;
    }

    @Override
    public void onPause() {
        // Hides the indicator shown when the share chooser opened, as the chooser pauses this
        // fragment.
        if(shareDialogOpened){
            activity.dismissProgressIndicator();
            shareDialogOpened = false;
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        //cancel the pending validate request
        appContainer.getRequestHandler().cancelRequestWithTag("validate-request");

        // Validation state resets to NOT_VALIDATED and parking stops, so a later
        // validateAppVersion starts over.
        activity.appValidationState = MainActivity.NOT_VALIDATED;
        isZipDownloading = false;

        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Destroys the hidden deep-link WebView if processDeeplinkData created one.
        super.onDestroy();
        if (deeplinkWebview != null)
            destroyWebview(deeplinkWebview);
    }

    /**
     * Hook run just before REFRESH_CURRENT_PAGE reloads the page; empty here for subclasses to
     * override.
     */
    public void beforeWebViewRefresh(){

    }
}
