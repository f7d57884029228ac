/*
 * Hosts the app's screens as fragments held in a three-slot array: slot 0 is the visible fragment,
 * and slots 1 and 2 hold fragments being loaded or animated in. onCreate sets up the window and
 * either starts the splash fragment or restores saved fragments by tag. It also records how the
 * app was opened (launch, notification or link) into public fields. onStart and onStop pair up to
 * register network monitoring, hand zip downloads between the foreground and background managers,
 * and tell the visible fragment's web view about background and network changes. Zip download
 * results flow from the download manager into foregroundZipDownloadCallback, which unzips the
 * files and hands control to the visible fragment on the UI thread.
 */
package com.elsario.zoomrx;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.core.splashscreen.SplashScreen;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.elsario.zoomrx.fcm.NotificationChannelHandler;
import com.elsario.zoomrx.hybridZip.HybridZipDownloadManager;
import com.elsario.zoomrx.hybridZip.HybridZipFileManager;
import com.elsario.zoomrx.hybridZip.ZipDownloadUtil;
import com.elsario.zoomrx.log.ZLog;
import com.elsario.zoomrx.network.NetworkManager;
import com.elsario.zoomrx.ui.AlertHandler;
import com.elsario.zoomrx.ui.CustomWebView;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

public class MainActivity extends FragmentActivity {

    /**
     * Slot 0 is the fragment on screen and receives back presses, resumes and network events; slot
     * 1 holds the fragment animateFragment brings in; slot 2 holds the one loadThirdFragment adds
     * and animateThirdFragment brings in.
     */
    public BaseFragment[] fragmentStack;
    public HybridZipDownloadManager zipDownloadManager;
    public AppContainerInterface appContainer;
    public Bundle bundle;
    public AlertHandler alertHandler;
    public Dialog loadingProgress;
    private Toast toast;

    /**
     * Set by handleIntentURI: mailData holds the opened link's scheme-specific part and
     * notificationData the tapped notification's server payload; deepLinkFlow is raised by either.
     */
    public String mailData, notificationData;
    public boolean deepLinkFlow;

    public boolean TVRecordingDeeplinkFlow;
    /**
     * Set in onStop and on restore in onCreate, then read and cleared at the start of onStart, so
     * a return from background is logged once per return.
     */
    public boolean isAppFromBackground;
    /**
     * Holds one of the three constants below; onLost resets it to NOT_VALIDATED, and onAvailable
     * asks the visible fragment to validate the app version only while it is NOT_VALIDATED.
     */
    public byte appValidationState;
    public ZoomRxApp appContext;
    /**
     * Milliseconds since the epoch of the latest start; set in onCreate and overwritten on each
     * onStart.
     */
    public long appStartTime;
    public static final byte NOT_VALIDATED = 0;
    public static final byte VALIDATING = 1;
    public static final byte VALIDATED = 2;

    public MainActivity() {
        // Three slots: visible, second and third fragment.
        fragmentStack = new BaseFragment[3];
        deepLinkFlow = false;
        TVRecordingDeeplinkFlow = false;
        isAppFromBackground = false;
        appValidationState = NOT_VALIDATED;
    }

    /**
     * Obtained in onStart and used in onStop to unregister the callback registered there.
     */
    ConnectivityManager connectivityManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The AndroidX splash screen must be installed before super.onCreate for its theme switch
        // to apply.
        SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);
        Window window = getWindow();

        // lets the window draw the system bar backgrounds so the status bar color can be set
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // clears the status bar translucency
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // The root view is created in code and given a fixed id; on a fresh start the splash
        // layout is inflated into it below.
        FrameLayout rootView = new FrameLayout(this);
        rootView.setId(R.id.activityRootView);
        SurfaceView surfaceView = new SurfaceView(this);
        surfaceView.setVisibility(View.INVISIBLE);
        rootView.addView(surfaceView);
        setContentView(rootView);

        appContext = (ZoomRxApp) getApplicationContext();
        // Seeds the shared online flag before any fragment or request code runs; the network
        // callback keeps it updated from onStart on.
        NetworkManager.isOnline = NetworkManager.checkNetworkConnectivity(appContext);
        if (appStartTime == 0) {
            appStartTime = System.currentTimeMillis();
        }
        appContext.checkAppData();
        appContainer = appContext.getAppContainer();
        alertHandler = new AlertHandler(this, appContext);
        BuildVariantHandler.INSTANCE.init(appContext, alertHandler);
        // Create all notification channels
        NotificationChannelHandler.Companion.createNotificationChannels(this);
        // Phones are locked to portrait; extra-large screens may rotate, which
        // onConfigurationChanged handles.
        if (!appContainer.getDeviceDetail().isXLargeScreen()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        createLoadingDialog();

        bundle = new Bundle();
        bundle.putString("type", "launch");
        bundle.putBoolean("is_offline", !NetworkManager.isOnline);
        appContainer.getAnalyticsHandler().logEvent("app_open", bundle);

        // Implement zip download manager Callback to handle zip file download call back
        zipDownloadManager = new HybridZipDownloadManager(appContainer) {
            @Override
            public synchronized void zipFileDownloadCallback(String path, boolean isSuccess, String errorMsg, boolean canRetry, int retryCount) {
                super.zipFileDownloadCallback(path, isSuccess, errorMsg, canRetry, retryCount);
                // Runs the base handling first, then this activity's reaction for the visible
                // fragment; both run inside the manager's synchronized method, so callbacks on
                // this manager are handled one at a time.
                foregroundZipDownloadCallback(path, isSuccess, canRetry, retryCount);
            }
        };

        // Replaces the default back behaviour: every back press goes to the visible fragment in
        // slot 0 and nothing else happens here.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                fragmentStack[0].onBackPressed();
            }
        });

        // Runs before any fragment is added or restored, so the deep-link and notification fields
        // are already in place.
        handleIntentURI(getIntent());

        // A fresh launch shows the splash layout and splash fragment; a recreated activity instead
        // finds its fragments by the tags saved in onSaveInstanceState, since the fragment manager
        // re-adds them itself.
        if (savedInstanceState == null) {
            getLayoutInflater().inflate(R.layout.splash, rootView);
            loadFragment(new SplashFragment(), false);
        } else {
            String tag = savedInstanceState.getString("fragment0");
            if (tag != null) {
                // A restored visible fragment means the app came back from the background, so
                // onStart will take the background path; appRestarted marks the fragment as
                // recreated, and the progress dialog covers the reload.
                isAppFromBackground = true;
                fragmentStack[0] = (BaseFragment) getSupportFragmentManager().findFragmentByTag(tag);
                if (fragmentStack[0] != null) {
                    fragmentStack[0].appRestarted = true;
                    fragmentStack[0].activity.showProgressIndicator();
                }

            }
            // Only slots 0 and 1 are looked up, so slot 2 stays null after recreation.
            tag = savedInstanceState.getString("fragment1");
            if (tag != null) {
                fragmentStack[1] = (BaseFragment) getSupportFragmentManager().findFragmentByTag(tag);
                if (fragmentStack[1] != null)
                    fragmentStack[1].appRestarted = true;
            }
            ZLog.Companion.debug("App resumed from a saved instance state.");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Keys are "fragment0" to "fragment2", matching the lookups in onCreate.
        for (int i = 0; i < fragmentStack.length; i++) {
            if (fragmentStack[i] != null) {
                outState.putString("fragment" + i, fragmentStack[i].getTag());
                // A recreated dashboard is told to load index.html, whatever page it showed
                // before.
                if (fragmentStack[i] instanceof DashboardFragment) {
                    fragmentStack[i].getArguments().putString("pageToLoad", "index.html");
                }
            }
        }
        ZLog.Companion.debug("Saving instance state.");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // A running activity receives later notification taps and links here, updating the same
        // deep-link fields.
        handleIntentURI(intent);
        super.onNewIntent(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        NetworkManager.isOnline = NetworkManager.checkNetworkConnectivity(appContext);
        dismissAllNotifications();
        // The foreground takes over: any background zip download is stopped, and this activity's
        // manager may download again after onStop stopped it.
        if (ZipDownloadUtil.Companion.isZipDownloadingInBackground()) {
            ZipDownloadUtil.Companion.getZipDownloadManager().setStopZipDownload(true);
        }
        zipDownloadManager.setStopZipDownload(false);
        // The flag is copied and then cleared before use, so a later onStart without an onStop in
        // between does not repeat the background handling.
        boolean isFromBackground = isAppFromBackground;
        isAppFromBackground = false;
        // While the activity is visible, incoming push notifications are discarded; onStop turns
        // this back off.
        appContainer.getNotificationHandler().setDiscardPushNotifications(true);
        if (isFromBackground) {
            fragmentStack[0].onAppFromBackground();
            ZLog.Companion.debug("App from background");
            bundle = new Bundle();
            bundle.putString("type", "background");
            bundle.putBoolean("is_offline", !NetworkManager.isOnline);
            appContainer.getAnalyticsHandler().logEvent("app_open", bundle);
        }
        appStartTime = System.currentTimeMillis();
        appContext.setAppManuallyUpgraded(false);

        connectivityManager = getSystemService(ConnectivityManager.class);
        // Registered on each start and unregistered in onStop, so callbacks arrive only while the
        // activity is started.
        connectivityManager.registerDefaultNetworkCallback(networkCallback);
    }

    /**
     * Network callbacks arrive off the main thread, so the fragment's web view and network-change
     * calls are posted with runOnUiThread.
     */
    ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(@NonNull Network network) {
            super.onAvailable(network);
            // Acts only on the change from offline to online, so another onAvailable while already
            // online does not retry the requests again.
            if (!NetworkManager.isOnline) {
                NetworkManager.isOnline = true;
                ZLog.Companion.debug("Network state changed : ONLINE");
                if (appValidationState == NOT_VALIDATED) {
                    fragmentStack[0].validateAppVersion(false);
                }
                // Requests that failed while offline, from both the web side and native code, are
                // resent once the connection returns.
                appContainer.getRequestHandler().retryFailedJSWebRequests();
                appContainer.getRequestHandler().retryFailedNativeRequests();
                sendMessageToFragment(true);
            }
        }

        @Override
        public void onLost(@NonNull Network network) {
            super.onLost(network);

            // Any lost default network marks the app offline and forces version validation again
            // on the next reconnect.
            NetworkManager.isOnline = false;
            ZLog.Companion.debug("Network state changed : OFFLINE");
            appValidationState = NOT_VALIDATED;
            sendMessageToFragment(false);
        }

        public void sendMessageToFragment(Boolean online) {
            ObjectNode data = appContainer.getObjectMapper().createObjectNode();
            data.put("IS_OFFLINE", !online);
            String hybridMessage;
            // Splash and dashboard fragments take a wrapped hybrid message of type NETWORK_STATUS;
            // other fragments get the bare JSON, for example {"IS_OFFLINE":true} when going
            // offline.
            if (fragmentStack[0] instanceof SplashFragment || fragmentStack[0] instanceof DashboardFragment) {
                hybridMessage = ((BaseFragmentNew) fragmentStack[0]).constructHybridMessage("NETWORK_STATUS", data);
                runOnUiThread(() -> fragmentStack[0].sendDataToWebview(hybridMessage));
            } else {
                hybridMessage = data.toString();
                runOnUiThread(() -> fragmentStack[0].sendDataToWebview(hybridMessage));
            }
            runOnUiThread(() -> fragmentStack[0].onNetworkChange(online));
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume is forwarded to the visible fragment, so slot 0 must be set by the time the
        // activity resumes.
        fragmentStack[0].onAppResume();
    }

    /**
     * Called once per finished or failed file, with three outcomes. When all files are done, it
     * unzips them and hands over to the visible fragment. A retryable failure under the retry
     * limit only shows a toast and logs. Anything else hands over only when no file is still
     * downloading.
     */
    public synchronized void foregroundZipDownloadCallback(String path, final boolean isSuccess, final boolean canRetry, int retryCount) {
        HybridZipFileManager manager = zipDownloadManager.getZipFileManager();
        ConcurrentHashMap<String, Integer> map = manager.getFileList();

        if (isSuccess) {
            if (manager.isAllFilesDownloaded()) {
                // if it all files success
                //call unzip

                long downloadTime = manager.getDownloadDuration();
                // The timer is reset only after the duration has been read just above, so
                // download_time covers the whole download.
                manager.resetDownloadTimer();
                zipDownloadManager.unzipNewHybridZips("foreground");
                ZLog.Companion.debug("Files unzipped");
                bundle = new Bundle();
                bundle.putString("process_type", "foreground");
                bundle.putString("type", "download");
                bundle.putFloat("percentage", 100);
                bundle.putLong("download_time", downloadTime);
                appContainer.getAnalyticsHandler().logEvent("zip", bundle);

                // During splash, the splash fragment continues its start-up flow through
                // afterZipFileDownload; any other visible fragment gets the general post-download
                // handling with the whole stack.
                if (fragmentStack[0] != null) {
                    if (fragmentStack[0] instanceof SplashFragment)
                        runOnUiThread(new AfterZipDownloadRunnable());
                    else
                        runOnUiThread(new PostZipDownloadRunnable());
                }
                return;
            }
        } else {

            // Example: if noOfZipRetry were 3, a retryable failure reported with retryCount 2
            // shows the toast and returns, while retryCount 3 falls through to the final check
            // below.
            if (canRetry && retryCount < HybridZipDownloadManager.noOfZipRetry) {
                // file failed due to network or server error
                // so it will retrying
                runOnUiThread(new ShowToastRunnable());
                bundle = new Bundle();
                bundle.putString("process_type", "foreground");
                bundle.putString("type", "retry");
                bundle.putInt("retry_count", retryCount);
                bundle.putString("filename", path);
                appContainer.getAnalyticsHandler().logEvent("zip", bundle);
                return;
            }

        }
        // no file left DOWNLOADING
        if (!map.containsValue(HybridZipFileManager.DownloadState.DOWNLOADING)) {
            // Reached on a success with files still pending, or on a final failure. For example,
            // with three files where two finished and the last fails for good, none is
            // DOWNLOADING, so the visible fragment handles the end of the download; a success
            // while another file is still DOWNLOADING does nothing yet.
            runOnUiThread(new PostZipDownloadRunnable());
        }

    }

    /**
     * These runnables run on the UI thread and act on whatever fragment is in slot 0 when they
     * run, not when they were posted.
     */
    class ShowToastRunnable implements Runnable {
        @Override
        public void run() {
            showToast(getString(R.string.zip_retry_msg), Toast.LENGTH_LONG);
        }
    }

    class PostZipDownloadRunnable implements Runnable {
        @Override
        public void run() {
            fragmentStack[0].handlePostZipDownload(fragmentStack);
        }
    }

    class AfterZipDownloadRunnable implements Runnable {
        @Override
        public void run() {
            fragmentStack[0].afterZipFileDownload(true);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only logs the new orientation.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            ZLog.Companion.debug("Orientation changed : PORTRAIT");
        } else {
            ZLog.Companion.debug("Orientation changed : LANDSCAPE");
        }
        // On extra-large screens, the dashboard web view is stretched back to full width after a
        // rotation.
        if (appContainer.getDeviceDetail().isXLargeScreen()) {
            View webview = findViewById(R.id.dashboardWebView);
            if (webview != null) {
                FrameLayout.LayoutParams webviewParam = (FrameLayout.LayoutParams) webview.getLayoutParams();
                webviewParam.width = FrameLayout.LayoutParams.MATCH_PARENT;
                webview.setLayoutParams(webviewParam);
            }
        } else {
            // On smaller screens, the survey may rotate only while its video is full screen;
            // everything else is locked back to portrait.
            if (fragmentStack.length > 0 && fragmentStack[0] instanceof SurveyFragment) {
                if (((SurveyFragment) fragmentStack[0]).isVideoInFullScreen()) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    /**
     * One source is handled per intent, checked in this order: push notification extras, then a
     * VIEW link, then a service notification.
     */
    private void handleIntentURI(Intent intent) {
        if (intent.getBooleanExtra("from_notification", false)) {
            // A scheduled TV recording notification only raises its flag; it sends no status and
            // logs no analytics.
            if (intent.getBooleanExtra("scheduled_tv_recording", false)) {
                TVRecordingDeeplinkFlow = true;
            } else {
                notificationData = intent.getStringExtra("server_data");
                deepLinkFlow = true;
                // Reports the tap to the notification handler with the server payload, then logs
                // the campaign.
                appContainer.getNotificationHandler().sendNotificationStatus(4, notificationData);
                Bundle bundle = new Bundle();
                bundle.putString("source", "Notification");
                bundle.putString("medium", "APNS");
                bundle.putString("campaign", "Notification");
                appContainer.getAnalyticsHandler().logEvent("campaign", bundle);
                ZLog.Companion.debug("Push Notification CLICKED");
            }
        } else if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW)) {
            Uri intentUri = intent.getData();
            if (intentUri != null) {
                // Keeps the encoded text after the scheme's colon; the '#' fragment is not part of
                // it, so it is appended back to keep the full link.
                mailData = intentUri.getEncodedSchemeSpecificPart();
                String fragment = intentUri.getFragment();
                if (fragment != null)
                    mailData += ("#" + fragment);
                deepLinkFlow = true;
                Bundle bundle = new Bundle();
                bundle.putString("source", "Browser");
                bundle.putString("medium", "Email");
                bundle.putString("campaign", "Deeplink");
                appContainer.getAnalyticsHandler().logEvent("campaign", bundle);
            }
        } else if (intent.getBooleanExtra("from_service_notification", false)) {
            Constants.ServiceType type = (Constants.ServiceType) intent.getSerializableExtra("service");
            if (type == Constants.ServiceType.VOICE_RECORDING) {
            }
        }
    }

    /**
     * Clears every notification this app has shown; called on each start.
     */
    private void dismissAllNotifications() {
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    public void createLoadingDialog() {
        // Created once; later calls keep the existing dialog.
        if (loadingProgress != null) {
            return;
        }
        ZLog.Companion.debug("Loading Progress Created");
        loadingProgress = new Dialog(this);
        loadingProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingProgress.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // The dialog cannot be closed by back presses or outside taps, only by
        // dismissProgressIndicator or onStop.
        loadingProgress.setCancelable(false);
        loadingProgress.setContentView(R.layout.loading_animation_layout);

    }

    public void changeStatusBarColor(int color, Boolean isLightText) {
        getWindow().setStatusBarColor(color);
        View decor = getWindow().getDecorView();
        int bitwiseControl = decor.getSystemUiVisibility();
        // Light text clears the light-status-bar flag, giving light icons; otherwise the flag is
        // set for dark icons. The bitwise mask keeps all other visibility flags.
        if (isLightText) {
            bitwiseControl = bitwiseControl & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            bitwiseControl = bitwiseControl | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(bitwiseControl);
    }

    /**
     * Runs after a fragment swap animation ends, once the new fragment is in slot 0.
     */
    public void fragmentAnimationCallback() {
        CustomWebView webView = findViewById(fragmentStack[0].getWebviewId());
        String screenName;
        if (fragmentStack[0] instanceof DashboardFragment)
            screenName = "dashboard";
        else
            screenName = "survey";
        appContainer.getAnalyticsHandler().setCurrentScreen(screenName, getLocalClassName());
        // indexOf finds slot 0 itself, so the tag reads "DASHBOARD@0" or "SURVEY@0".
        webView.setTag(screenName.toUpperCase() + "@" + Arrays.asList(fragmentStack).indexOf(fragmentStack[0]));
    }

    /**
     * Brings the slot 1 fragment in over slot 0 using the given animation resources; if slot 1 or
     * either root view is missing, nothing changes.
     */
    public void animateFragment(int in, int out, boolean removeVisibleFragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (fragmentStack[1] == null)
            return;
        View incomingView = fragmentStack[1].getRootView();
        if (incomingView == null)
            return;
        View outgoingView = fragmentStack[0].getRootView();
        if (outgoingView == null)
            return;

        Animation animationIn = AnimationUtils.loadAnimation(appContext, in);
        Animation animationOut = AnimationUtils.loadAnimation(appContext, out);

        animationOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The swap happens only when the outgoing animation ends, so slot 0 keeps the old
                // fragment until then; it is skipped if the activity is finishing.
                if (!isFinishing()) {
                    BaseFragment tempFragment = fragmentStack[0];
                    fragmentStack[0] = fragmentStack[1];
                    fragmentStack[1] = tempFragment;

                    // The newly visible fragment now handles its delayed JS messages.
                    fragmentStack[0].handleDelayedJSMessage();
                    // With removal, the previous fragment, now in slot 1, is removed and the slot
                    // emptied; without it, the previous fragment stays in slot 1 for a later swap
                    // back. The commit allows state loss because the animation may end after state
                    // was saved.
                    if (removeVisibleFragment) {
                        transaction.remove(fragmentStack[1]).commitAllowingStateLoss();
                        fragmentStack[1] = null;
                    }

                    fragmentAnimationCallback();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Visibility changes at once; the animations only play on top of it.
        incomingView.setVisibility(View.VISIBLE);
        outgoingView.setVisibility(View.GONE);
        incomingView.startAnimation(animationIn);
        outgoingView.startAnimation(animationOut);
    }

    /**
     * Swaps slots 0 and 2 at once, before the views are checked, then animates the old visible
     * fragment out and removes it when the animation ends.
     */
    public void animateThirdFragment(int in, int out) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        BaseFragment tempFragment = fragmentStack[0];
        fragmentStack[0] = fragmentStack[2];
        fragmentStack[2] = tempFragment;

        View incomingView = fragmentStack[0].getRootView();
        if (incomingView == null)
            return;
        incomingView.setVisibility(View.VISIBLE);
        View outgoingView = fragmentStack[2].getRootView();
        if (outgoingView == null)
            return;
        outgoingView.setVisibility(View.GONE);

        Animation animationIn = AnimationUtils.loadAnimation(appContext, in);
        Animation animationOut = AnimationUtils.loadAnimation(appContext, out);

        animationOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!isFinishing()) {
                    transaction.remove(fragmentStack[2]).commitAllowingStateLoss();
                    fragmentStack[2] = null;
                    fragmentAnimationCallback();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        incomingView.startAnimation(animationIn);
        outgoingView.startAnimation(animationOut);
    }

    /**
     * Tags are "f_" plus the current time in milliseconds; these are the tags saved and looked up
     * on recreation. Any third fragment is always removed, and the new fragment replaces slot 1 or
     * slot 0, removing the fragment it replaces in the same transaction.
     */
    public void loadFragment(BaseFragment fragment, boolean isSecondFragment) {
        String tag = "f_" + System.currentTimeMillis();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(android.R.id.content, fragment, tag);
        if (fragmentStack[2] != null)
            transaction.remove(fragmentStack[2]);

        if (isSecondFragment) {
            if (fragmentStack[1] != null)
                transaction.remove(fragmentStack[1]);
            fragmentStack[1] = fragment;
        } else {
            if (fragmentStack[0] != null)
                transaction.remove(fragmentStack[0]);
            fragmentStack[0] = fragment;
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * Adds the fragment into slot 2, removing any fragment already there.
     */
    public void loadThirdFragment(BaseFragment fragment) {
        String tag = "f_" + System.currentTimeMillis();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(android.R.id.content, fragment, tag);
        if (fragmentStack[2] != null)
            transaction.remove(fragmentStack[2]);

        fragmentStack[2] = fragment;
        transaction.commitAllowingStateLoss();
    }

    public void openAppSettings() {
        // Opens the system details page for this package in a new task, kept out of history and
        // recents.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", "com.elsario.zoomrx", null);
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void showToast(String text, int length) {
        // Cancels the previous toast, so only one is shown at a time.
        if (toast != null) {
            toast.cancel();
        }
        // Any length greater than 2 gives a long toast; any other value gives a short one.
        toast = Toast.makeText(appContext, text, length > 2 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    public void onStop() {
        ZLog.Companion.debug("App to background");
        // Mirrors onStart: marks the return as from background, unregisters network monitoring,
        // stops the foreground download and resets file statuses, lets the background manager
        // download, allows pushes again and saves the sync list.
        isAppFromBackground = true;
        bundle = new Bundle();
        connectivityManager.unregisterNetworkCallback(networkCallback);
        zipDownloadManager.setStopZipDownload(true);
        appContainer.getHybridZipFileManager().resetAllFileStatus();
        if (ZipDownloadUtil.Companion.getZipDownloadManager() != null)
            ZipDownloadUtil.Companion.getZipDownloadManager().setStopZipDownload(false);
        appContainer.getNotificationHandler().setDiscardPushNotifications(false);
        zipDownloadManager.getZipFileManager().saveFileSyncList();

        // Open dialogs are closed so none stays attached while the activity is stopped.
        if (loadingProgress != null && loadingProgress.isShowing())
            loadingProgress.dismiss();
        if (alertHandler.getZoomRxAlertDialog() != null) {
            alertHandler.getZoomRxAlertDialog().dismiss();
        }
        // Splash and dashboard get a wrapped APP_TO_BACKGROUND message with no data; other
        // fragments get {"APP_TO_BACKGROUND":true}.
        if (fragmentStack.length > 0) {
            String data;
            ObjectNode objectNode = appContainer.getObjectMapper().createObjectNode();
            objectNode.put("APP_TO_BACKGROUND", true);
            if (fragmentStack[0] instanceof SplashFragment || fragmentStack[0] instanceof DashboardFragment) {
                data = ((BaseFragmentNew) fragmentStack[0]).constructHybridMessage("APP_TO_BACKGROUND", null);
                fragmentStack[0].sendDataToWebview(data);
            } else {
                fragmentStack[0].sendDataToWebview(objectNode.toString());
            }
        }
        super.onStop();

    }

    /**
     * Not shown while the splash fragment is visible, and it needs createLoadingDialog to have
     * run, as onCreate does. Showing is posted to the UI thread, so callers may be on any thread.
     */
    public void showProgressIndicator() {
        ZLog.Companion.debug("Loading Progress Shown");
        if (fragmentStack[0] != null && fragmentStack[0] instanceof SplashFragment) {
            return;
        }
        if (!loadingProgress.isShowing() && !isFinishing()) {
            runOnUiThread(() -> loadingProgress.show());
        }
    }

    /**
     * Dismissal is posted to the UI thread, so it runs after the isShowing check; nothing happens
     * if no dialog is showing.
     */
    public void dismissProgressIndicator() {
        ZLog.Companion.debug("Loading Progress Dismissed");
        if (loadingProgress != null && loadingProgress.isShowing()) {
            runOnUiThread(() -> loadingProgress.dismiss());
        }
    }
}
