/*
 * Shows a dashboard page in one CustomWebView inside a FrameLayout that is created invisible. The
 * page path comes from the "pageToLoad" argument, resolved by the container's file handler, and
 * loadPage swaps in a new web view to load it again. Lifecycle callbacks find the web view by its
 * id under the root layout to resume, pause or destroy it. Messages from the page's script arrive
 * in handleJSResponse, which logs a first-load analytics event.
 */
package com.elsario.zoomrx

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.fasterxml.jackson.databind.node.ObjectNode
import com.elsario.zoomrx.log.ZLog
import com.elsario.zoomrx.ui.CustomWebView
import java.io.IOException

open class DashboardFragment: BaseFragmentNew(){
    private var surveyManager: SurveyManager? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = FrameLayout(activity)
        rootView.id = R.id.rootLayout
        rootView.visibility = View.INVISIBLE

        surveyManager =
            SurveyManager(
                activity.applicationContext as ZoomRxApp,
                this
            )
        val webView: CustomWebView = appContainer.webViewUtility.createWebViewForUI(this)
        webView.visibility = View.VISIBLE
        webView.id = R.id.dashboardWebView
        // The tag pairs "DASHBOARD@" with this fragment's index in the activity's fragment stack,
        // so the third fragment gets "DASHBOARD@2"; indexOf gives -1 when it is absent.
        webView.tag = "DASHBOARD@${activity.fragmentStack.indexOf(this)}"

        val urlToLoad = appContainer.fileHandler.getHtmlFilePath(arguments?.getString("pageToLoad"))
        webView.loadUrl(urlToLoad)
        webView.clearCache(true)
        rootView.addView(webView)

        ZLog.debug("Dashboard webview created. PageToLoad : $urlToLoad")
        return rootView
    }

    override fun onResume() {
        (getRootView() as? ViewGroup)?.findViewById<CustomWebView>(R.id.dashboardWebView)?.onResume()

        super.onResume()
    }

    override fun onPause() {
        (getRootView() as? ViewGroup)?.findViewById<CustomWebView>(R.id.dashboardWebView)?.onPause()
        super.onPause()
    }

    override fun onBackPressed() {
        // Back presses are not handled natively; they are forwarded to the page as a BACK_PRESSED
        // hybrid message.
        sendDataToWebview(constructHybridMessage("BACK_PRESSED",null))
    }

    override fun getRootView() = view?.findViewById<View>(R.id.rootLayout)

    override fun handleJSResponse(response: String?, webView: CustomWebView): Unit {
        try {
            val json = appContainer.objectMapper.readValue(response, ObjectNode::class.java)
            handleCommonJsResponse(json, webView)
            if ("PAGE_LOADED" == json.path("KEY").asText()) {
                // The event is skipped after an app restart, during a page reload, or when the
                // activity has mailData set.
                if (!appRestarted && !pageReload && activity.mailData == null) {
                    if (arguments?.getBoolean("firstTime")!!) {
                        val bundle = Bundle()
                        bundle.putString("page_name", "dashboard")
                        // Load time is counted in whole seconds since the activity's start time,
                        // so 4700 ms becomes 4.
                        bundle.putLong("load_time", (System.currentTimeMillis() - activity.appStartTime) / 1000)
                        appContainer.analyticsHandler.logEvent("page_load", bundle)
                        // Clearing the flag means later PAGE_LOADED messages do not log the event
                        // again.
                        arguments?.putBoolean("firstTime", false)
                    }
                }
            }
        }catch (e: IOException){
            ZLog.exception(e)
        }
    }

    override fun getWebviewId() = R.id.dashboardWebView    // This method actually returns id of webview in root

    fun loadPage(){
        this.also {
            val rootView = getRootView() as ViewGroup?
            val urlToLoad = appContainer.fileHandler.getHtmlFilePath(it.arguments?.getString("pageToLoad"))
            val oldWebView = rootView?.findViewById<View>(R.id.dashboardWebView) as CustomWebView
            // The old view is detached from the layout before it is destroyed, and the new one
            // takes over the same id.
            rootView.removeAllViews()
            destroyWebview(oldWebView)
            val newWebView = appContainer.webViewUtility.createWebViewForUI(it)
            newWebView.visibility = View.VISIBLE
            newWebView.id = R.id.dashboardWebView
            newWebView.tag = "DASHBOARD@${activity.fragmentStack.indexOf(it)}"
            newWebView.loadUrl(urlToLoad)
            newWebView.clearCache(true)
            rootView.addView(newWebView)
        }
    }

    override fun onStop() {
        // Pending requests tagged "survey-download-request" are cancelled whenever the fragment
        // stops.
        appContainer.requestHandler.cancelRequestWithTag("survey-download-request")
        super.onStop()
    }

    override fun onDestroyView() {
        (getRootView() as? ViewGroup)?.let {
            val webView = it.findViewById<View>(R.id.dashboardWebView) as? CustomWebView
            // Views are removed from the root first, so the web view is already detached when it
            // is destroyed.
            it.removeAllViews()
            webView?.also {
                destroyWebview(it)
            }
        }
        ZLog.debug("Dashboard View destroyed")
        super.onDestroyView()
    }
}
