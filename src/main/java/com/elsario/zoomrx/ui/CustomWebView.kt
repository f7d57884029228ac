/*
 * Wraps WebView with a two-way bridge: page scripts call android.returnResult(text) to reach
 * Kotlin, and Kotlin calls the page's messageToJavascript.
 */
package com.elsario.zoomrx.ui

import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.elsario.zoomrx.log.ZLog

open class CustomWebView : WebView{
    constructor(context: Context) : super(context)

    // Exposes returnResult() to page scripts under the name "android"
    open fun createJavascriptInterface(func : (String) -> Unit) {
        addJavascriptInterface(object{
            @JavascriptInterface
            fun returnResult(result: String) {
                func(result)
            }
        }, "android")
    }

    open fun callJavascriptFunc(jsData:String){
        // jsData is spliced in unquoted, so it must be a valid script expression such as a JSON
        // literal; any result is dropped.
        evaluateJavascript("messageToJavascript($jsData)", null)
        ZLog.debug("To Js: $jsData")
    }
}
