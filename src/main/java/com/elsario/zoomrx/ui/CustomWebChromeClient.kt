/*
 * Handles file inputs in the web view: it stores the page's file callback on the fragment and
 * launches a system chooser for any file type through the fragment's launcher.
 */
package com.elsario.zoomrx.ui

import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.elsario.zoomrx.BaseFragment

open class CustomWebChromeClient constructor(val fragment: BaseFragment) : WebChromeClient() {

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams
    ): Boolean {

        fragment.uploadFile = filePathCallback

        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.putExtra(
            Intent.EXTRA_ALLOW_MULTIPLE,
            fileChooserParams.mode == FileChooserParams.MODE_OPEN_MULTIPLE
        )
        intent.setType("*/*")

        fragment.webViewFileChooserLauncher.launch(Intent.createChooser(intent, "File Chooser"))

        // Returning true tells WebView that this client has taken the request, so filePathCallback
        // must later be answered through the fragment.
        return true
    }

}
