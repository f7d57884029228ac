/*
 * Builds and configures CustomWebView instances for a BaseFragment. Every variant wires the
 * android bridge so each page message is posted to the UI thread and handed to
 * fragment.handleJSResponse with the sending view, then applies the shared settings. The UI
 * variants add display settings. Only createWebViewForUI also installs a chrome client and a
 * client that hands mail and web links to other apps; the background variant has neither.
 */
package com.elsario.zoomrx.ui

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import com.elsario.zoomrx.BaseFragment
import com.elsario.zoomrx.MainActivity

open class WebViewUtility {

    fun createWebViewForUI(fragment: BaseFragment) : CustomWebView {
        // Requires the fragment to be attached; a null activity throws here.
        val context = fragment.activity!!
        val customWebView = CustomWebView(context)
        customWebView.createJavascriptInterface {
            // Bridge calls arrive on a WebView background thread, so the response is moved to the
            // UI thread before the fragment touches views.
            context.runOnUiThread {
                fragment.handleJSResponse(it, customWebView)
            }
        }
        changeCommonWebViewSettings(customWebView)
        changeWebViewSettingsForUI(customWebView)
        customWebView.webChromeClient = CustomWebChromeClient(fragment)
        customWebView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                return externalUrlHandling(request?.url, context)
            }
        }
        return customWebView
    }

    open fun createWebViewForBackgroundHandling(fragment: BaseFragment) : CustomWebView {
        val context = fragment.activity
        val customWebView = CustomWebView(context!!)
        customWebView.createJavascriptInterface {
            fragment.activity!!.runOnUiThread {
                fragment.handleJSResponse(it, customWebView)
            }
        }
        changeCommonWebViewSettings(customWebView)
        return customWebView
    }

    /**
     * Configures an existing view instead of creating one, and leaves its clients as they are.
     */
    fun handleQWebViewCreation(webView: CustomWebView, fragment: BaseFragment) {
        webView.createJavascriptInterface {
            fragment.activity!!.runOnUiThread {
                fragment.handleJSResponse(it, webView)
            }
        }
        changeCommonWebViewSettings(webView)
        changeWebViewSettingsForUI(webView)
    }

    open fun changeCommonWebViewSettings(customWebView:CustomWebView) {
        customWebView.settings.run {
            allowFileAccess = true
            javaScriptEnabled = true
            useWideViewPort = false
            databaseEnabled = true
            domStorageEnabled = true
            // Every load goes to the network, ignoring any cached copy.
            cacheMode = WebSettings.LOAD_NO_CACHE
            allowUniversalAccessFromFileURLs = false
        }
        customWebView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false)
    }

    open fun changeWebViewSettingsForUI(customWebView:CustomWebView) {
        customWebView.settings.setSupportZoom(false)
        customWebView.setBackgroundColor(Color.WHITE)
        customWebView.isVerticalScrollBarEnabled = false
        customWebView.isVerticalFadingEdgeEnabled = false
        customWebView.isHorizontalFadingEdgeEnabled = false
        customWebView.layoutParams =  LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT)
        customWebView.isFocusable = true
        customWebView.requestFocusFromTouch()
    }

    /**
     * Returns true when the link was sent to another app, which tells the WebView not to load it;
     * false lets the WebView load it itself. A mailto link opens a send intent, an https link
     * opens a viewer, and a file link or a null uri returns false.
     */
    open fun externalUrlHandling(uri: Uri?, activity: MainActivity) : Boolean{
        return uri?.run {
            val intent = when (scheme) {
                "mailto" -> Intent(Intent.ACTION_SENDTO, uri)
                "http", "https" -> Intent(Intent.ACTION_VIEW, uri)
                else -> null
            }
            intent?.let {
                activity.startActivity(intent)
                return true
            }
            return false
        } ?: false
    }
}
