/*
 * WebView for survey questions. After each started page load, it sends the page a JSON payload
 * with the action, visible height, survey and wave ids, and microphone and camera support, then
 * switches the action to CONTINUE for later loads. It also hosts full-screen video:
 * onShowCustomView hides the WebView and lays the video over the decor view, and removeVideoView
 * reverses that. A non-null mFullScreenVideoView is the only marker of that mode. Link navigation
 * is passed to WebViewUtility.externalUrlHandling.
 */
package com.elsario.zoomrx.ui;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.elsario.zoomrx.BaseFragment;
import com.elsario.zoomrx.SurveyFragment;
import com.elsario.zoomrx.log.ZLog;

public class QuestionWebView extends CustomWebView {

    private View mFullScreenVideoView;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private boolean isPageLoadingStarted;
    private String surveyAction;

    public QuestionWebView(final SurveyFragment surveyFragment, String action,String additionalData) {
        super(surveyFragment.activity);
        final WebViewUtility webViewUtility = surveyFragment.appContainer.getWebViewUtility();
        webViewUtility.handleQWebViewCreation(this,surveyFragment);
        surveyAction = action;

        setWebChromeClient(new WebChromeClient() {
            public void onHideCustomView() {
                // On screens that are not extra large, orientation is locked back to portrait when
                // video closes, even if no video view was recorded.
                if (!surveyFragment.isXLargeScreen()){
                    surveyFragment.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                if (QuestionWebView.this.mFullScreenVideoView == null) {
                    return;
                }
                removeVideoView(surveyFragment);
            }

            public void onShowCustomView(View view, CustomViewCallback callback) {
                try {
                    // A second custom view arriving while one is shown is declined at once through
                    // its own callback.
                    if (QuestionWebView.this.mFullScreenVideoView != null) {
                        callback.onCustomViewHidden();
                        return;
                    }
                    // Unspecified orientation lets the device rotate while the video plays.
                    surveyFragment.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    QuestionWebView.this.mFullScreenVideoView = view;
                    // The video is added over the whole decor view, filling it in both directions.
                    QuestionWebView.this.setVisibility(View.GONE);
                    ((FrameLayout) surveyFragment.activity.getWindow().getDecorView())
                            .addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    QuestionWebView.this.mCustomViewCallback = callback;
                }catch (RuntimeException exception){
                    ZLog.Companion.exception(exception);
                }
            }
        });
        setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url)
            {
                // A finish without a matching start sends nothing; the flag limits the payload to
                // one per started load.
                if (!QuestionWebView.this.isPageLoadingStarted) {
                    super.onPageFinished(view, url);
                    return;
                }
                QuestionWebView.this.isPageLoadingStarted = false;
                Rect visibleFrame = new Rect();
                surveyFragment.activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
                float deviceScaledDensity = getResources().getDisplayMetrics().scaledDensity;
                ObjectNode payload = new ObjectMapper().createObjectNode();
                payload.put("ACTION", QuestionWebView.this.surveyAction);
                // Height is in scaled-density units, which include font scale. Example: 1920
                // visible px at scaledDensity 3.0 gives 640.0.
                payload.put("DEVICE_HEIGHT", visibleFrame.height() / deviceScaledDensity);
                // additionalData is captured once, so it goes out with every finished load, not
                // just the first.
                if((additionalData != null) && (!additionalData.isEmpty())){
                    payload.put("ADDITIONAL_DATA",additionalData);
                }
                payload.put("SURVEY_ID",surveyFragment.surveyManager.surveyId);
                payload.put("WAVE_ID",surveyFragment.surveyManager.waveId);
                PackageManager packageManager = surveyFragment.activity.appContext.getPackageManager();
                // Feature support is sent as the strings "1" or "0" rather than as booleans.
                payload.put("VOICE_SUPPORT",packageManager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE) ? "1" : "0");
                payload.put("CAMERA_SUPPORT",packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) ? "1" : "0");
                QuestionWebView.this.callJavascriptFunc(payload.toString());
                // Only the first load sends the constructor's action; every later load sends
                // CONTINUE.
                QuestionWebView.this.surveyAction = "CONTINUE";
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
                QuestionWebView.this.isPageLoadingStarted = true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                // Returning true stops the WebView from loading the URL itself.
                return webViewUtility.externalUrlHandling(request.getUrl(), surveyFragment.activity);
            }
        });
    }

    /**
     * This does nothing when no video is full screen. Otherwise it shows the WebView again, removes
     * the video view and notifies the callback.
     */
    public void removeVideoView(BaseFragment baseFragment) {
        if (this.mFullScreenVideoView != null) {
            setVisibility(View.VISIBLE);
            ((FrameLayout) baseFragment.activity.getWindow().getDecorView()).removeView(
                    this.mFullScreenVideoView);
            this.mCustomViewCallback.onCustomViewHidden();
            // Clearing the field turns isVideoInFullScreenMode false and lets the next
            // onShowCustomView proceed.
            this.mFullScreenVideoView = null;
        }
    }

    public boolean isVideoInFullScreenMode() {
        return mFullScreenVideoView != null;
    }
}
