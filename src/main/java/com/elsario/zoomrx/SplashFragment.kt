/*
 * Drives the startup splash screen: it sets the status bar color from a resource array, replaces
 * the activity's root content with an invisible SurfaceView, and starts app version validation.
 * afterValidateAppRequest and afterZipFileDownload then choose between downloading the hybrid zip
 * files and moving on. When some zips are still missing after a download, the fragment reports
 * them to the server and logs a download event before it continues. loadNextFragment retries
 * failed requests for remembered users and then opens either the deep link or a dashboard page.
 */
package com.elsario.zoomrx

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.fasterxml.jackson.databind.node.ArrayNode
import com.elsario.zoomrx.log.ZLog
import com.elsario.zoomrx.network.NetworkManager
import com.elsario.zoomrx.type.NativeWebRequest
import java.io.IOException

class SplashFragment : BaseFragmentNew() {
    override fun onBackPressed() {
        backPressedHandler()
    }

    override fun onAppFromBackground() {

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The array must hold at least three entries, which are read as red, green and blue.
        val rgb = resources.getIntArray(R.array.splash_rgb)
        activity.changeStatusBarColor(Color.rgb(rgb[0], rgb[1], rgb[2]), true)
        return inflater.inflate(R.layout.splash, container, false)
    }

    override fun onStart() {
        super.onStart()
        appContainer.analyticsHandler.setCurrentScreen("splash", activity.localClassName)
        val activityRootView = activity.findViewById<FrameLayout>(R.id.activityRootView)
        activityRootView?.apply {
            // Any earlier content in the activity root is removed before the invisible SurfaceView
            // is added in its place.
            this.removeAllViews()
            val surfaceView = SurfaceView(activity)
            surfaceView.visibility = View.INVISIBLE
            this.addView(surfaceView)
        }
        validateAppVersion(false)
    }

    override fun onDestroyView() {
        (getRootView() as? ViewGroup)?.removeAllViews()
        ZLog.debug("Splash View destroyed")
        super.onDestroyView()
    }

    override fun getRootView(): View? {
        return view?.findViewById(R.id.rootLayout)
    }

    override fun afterValidateAppRequest(fromBackground: Boolean) {
        // The download starts only when the device is online and files are missing. Otherwise a
        // background validation does nothing here, and a foreground one moves straight on.
        if (NetworkManager.isOnline && !appContainer.hybridZipFileManager.isAllFilesDownloaded) {
            activity.zipDownloadManager.downloadHybridZipFiles(shouldRetry = true, retryCount = 1)
        } else if(!fromBackground) loadNextFragment()
    }

    override fun afterZipFileDownload(shouldClearDownloadedZipList: Boolean) {
        val hybridZipFileManager = appContainer.hybridZipFileManager
        // If some zips are still missing, navigation waits for the login JSON callback, which
        // first sends the failure report; if all zips are present, navigation happens at once.
        if (!hybridZipFileManager.isAllFilesDownloaded) {
            val nativeWebRequest = NativeWebRequest()
            nativeWebRequest.url = "users/saveJsonFile"
            // Counted now, because the list may be cleared below before the callback runs.
            val downloadedCount = hybridZipFileManager.downloadedZipList.size
            appContainer.zrxJsonGenerator.getLoginJson(null) { clientDetails ->
                val postDataJson = appContainer.objectMapper.createObjectNode()
                try {
                    // The keys of fileList are sent as the failed list. The array is created
                    // before addAll, so an IOException leaves it in place but possibly empty.
                    postDataJson.putArray("FAILED_ZIP_LIST").addAll(appContainer.objectMapper.valueToTree<ArrayNode>(hybridZipFileManager.fileList.keys.toTypedArray()))
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                // USER_ID is left out of the report entirely when no user is signed in.
                if (appContainer.userManager.userId != null) {
                    postDataJson.put("USER_ID", appContainer.userManager.userId)
                }
                postDataJson.put("CLIENT_DETAILS", clientDetails)
                nativeWebRequest.postData = postDataJson.toString()
                appContainer.requestHandler.sendWsRequest(nativeWebRequest, false)
                val bundle = Bundle()
                bundle.putString("process_type", "foreground")
                bundle.putString("type", "download")
                // The percentage is downloaded / (downloaded + remaining) × 100; for example, 3
                // downloaded and 1 remaining give 75.0.
                bundle.putFloat("percentage", downloadedCount * 100f / (downloadedCount + hybridZipFileManager.fileList.size))
                bundle.putLong("download_time", hybridZipFileManager.downloadDuration)
                appContainer.analyticsHandler.logEvent("zip", bundle)
                // Navigation happens only inside the callback, after the report has been handed to
                // sendWsRequest.
                loadNextFragment()
            }
        } else {
            loadNextFragment()
        }
        // This runs on both branches, after navigation was either started or scheduled.
        if (shouldClearDownloadedZipList) {
            hybridZipFileManager.clearDownloadedZipList()
        }
    }

    fun loadNextFragment() {
        // If the user had logged in, then if any previously failed JS/Native requests have to retry
        if (appContainer.userManager.isCredentialSaved) {
            appContainer.requestHandler.retryFailedJSWebRequests()
            appContainer.requestHandler.retryFailedNativeRequests()
        }
        if (activity.deepLinkFlow) {  // If already app opened with Deep link flow, then app will process the deep link data
            processDeeplinkData()
        } else {
            // The TV-recording deep link flag chooses the alternate page, and both pages load with
            // fade animations.
            loadDashboardFragment(if (activity.TVRecordingDeeplinkFlow) "perxcept_index.html" else "index.html", null, R.anim.fade_in, R.anim.fade_out)
        }
    }
}
