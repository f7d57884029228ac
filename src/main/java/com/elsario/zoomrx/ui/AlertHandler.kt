/*
 * Shows at most one dialog at a time for the activity. Each show method dismisses the tracked
 * dialog, builds a new one through the overridable factory, records it in zoomRxAlertDialog and
 * shows it. The variants cover plain OK messages, server errors, alerts requested by the web view
 * (whose button presses go back to it as JSON), upgrade prompts with analytics logging, and a
 * dialog that edits and saves the server URL. Several buttons hand control to the first fragment
 * in the activity's stack.
 */
package com.elsario.zoomrx.ui

import android.content.Context.MODE_PRIVATE
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.fasterxml.jackson.databind.node.ObjectNode
import com.elsario.zoomrx.AppContainerInterface
import com.elsario.zoomrx.Constants
import com.elsario.zoomrx.MainActivity
import com.elsario.zoomrx.R
import com.elsario.zoomrx.ZoomRxApp
import com.elsario.zoomrx.log.ZLog
import com.elsario.zoomrx.type.ErrorMessage
import com.elsario.zoomrx.type.JsResponse

open class AlertHandler (
    private val activity: MainActivity,
    private val appContext: ZoomRxApp
) {
    val appContainer: AppContainerInterface = appContext.appContainer
    /**
     * Holds the last dialog created here so the next one can dismiss it; it stays null until the
     * first dialog is built.
     */
    var zoomRxAlertDialog : ZoomRxAlertDialog? = null

    /**
     * Open so that subclasses can supply a different dialog; every builder in this class gets its
     * dialog from here.
     */
    protected open fun createZoomrxAlertDialog() : ZoomRxAlertDialog {
        return ZoomRxAlertDialog(activity)
    }

    fun showOkAlert(title: Any?, message: Any) {
        zoomRxAlertDialog?.dismiss()

        val alert = createZoomrxAlertDialog()
        alert.setAttributes(message, title)
        alert.setDismissButton(activity.getString(R.string.ok))

        zoomRxAlertDialog = alert
        alert.show()

        ZLog.debug("OK Alert. Message : $message")

    }

    fun showServerAlert(errorMessage: ErrorMessage, appFromBackground: Boolean) {
        zoomRxAlertDialog?.dismiss()

        val alert = createZoomrxAlertDialog()
        alert.setAttributes(errorMessage.message, errorMessage.name)

        // Only a typed error that is not a maintenance error gets a positive button. With a null
        // type or a maintenance type, this method adds no button.
        if (errorMessage.type != null && errorMessage.type != ErrorMessage.TYPE_MAINTENANCE) {
            alert.setPositiveButton(errorMessage.buttonName) { _, _ ->
                if (errorMessage.url != null && errorMessage.url.isNotEmpty()) {
                    val webpage: Uri = Uri.parse(errorMessage.url)
                    val intent = Intent(Intent.ACTION_VIEW, webpage)
                    activity.startActivity(intent)
                } else {
                    activity.fragmentStack[0].afterValidateAppRequest(appFromBackground)
                }
            }
        }

        zoomRxAlertDialog = alert
        alert.show()

        ZLog.debug("Server Alert. Message : ${errorMessage.message}")

    }

    fun showJSAlert(alertMsg: JsResponse.JSAlertMessage, webview: CustomWebView) {
        zoomRxAlertDialog?.dismiss()

        val alert = createZoomrxAlertDialog()
        alert.setAttributes(alertMsg.MESSAGE, alertMsg.TITLE)
        // Not cancelable, so the dialog is meant to close through its buttons, each of which
        // reports back to the web view.
        alert.setCancelable(false)

        // BUTTON0 reports index 0 and BUTTON1 reports index 1, each together with the alert's TAG.
        if (alertMsg.BUTTON0 != null && alertMsg.BUTTON0.isNotEmpty()) {
            alert.setPositiveButton(alertMsg.BUTTON0) { _, _ ->
                sendAlertResponseToWebView(webview, alertMsg.TAG, 0)
            }
        }
        if (alertMsg.BUTTON1 != null && alertMsg.BUTTON1.isNotEmpty()) {
            alert.setNegativeButton(alertMsg.BUTTON1) { _, _ ->
                sendAlertResponseToWebView(webview, alertMsg.TAG, 1)
            }
        }

        zoomRxAlertDialog = alert
        alert.show()

        ZLog.debug("JS Alert. Message : ${alertMsg.MESSAGE}")

        // The button is looked up after show(). It is hidden when BUTTON1 is null or empty and
        // made visible otherwise; if the lookup returns null, nothing is changed.
        val negativeButton = alert.getButton(DialogInterface.BUTTON_NEGATIVE)
        negativeButton?.let { btn ->
            if (alertMsg.BUTTON1 != null && alertMsg.BUTTON1.isNotEmpty()) {
                btn.visibility = View.VISIBLE
            } else {
                btn.visibility = View.GONE
            }
        }

    }

    fun showUpgradeAlert(message: String?, showLaterBtn: Boolean, appFromBackground: Boolean) {
        zoomRxAlertDialog?.dismiss()

        val alert = createZoomrxAlertDialog()

        // Both buttons share one bundle. "optional" records whether Later was offered, and
        // user_action is set just before each logEvent.
        val bundle = Bundle()
        bundle.putBoolean("optional", showLaterBtn)

        alert.setAttributes(message, activity.getString(R.string.upgrade_alert))

        alert.setPositiveButton(activity.getString(R.string.upgrade)) { _, _ ->
            appContext.setAppManuallyUpgraded(true)
            bundle.putString("user_action", "upgrade")
            appContainer.analyticsHandler.logEvent("upgrade_alert", bundle)

            activity.fragmentStack[0].openPlayStore()
        }
        // Without Later, Upgrade is the only button, and this dialog never resumes the
        // validate-app flow.
        if (showLaterBtn) {
            alert.setNegativeButton(activity.getString(R.string.later)) { _, _ ->
                bundle.putString("user_action", "later")
                appContainer.analyticsHandler.logEvent("upgrade_alert", bundle)
                activity.fragmentStack[0].afterValidateAppRequest(appFromBackground)
            }
        }

        zoomRxAlertDialog = alert
        alert.show()
    }

    open fun showChangeUrlInputDialog(callback : (() -> Unit)?) {
        zoomRxAlertDialog?.dismiss()

        val alert = createZoomrxAlertDialog()
        alert.setAttributes(R.string.change_url_msg, R.string.t_change_url)
        alert.setCancelable(false)

        // Filled with the current server URL so it can be edited in place.
        val input = EditText(activity)
        input.setText(Constants.SERVER_URL)
        input.setBackgroundColor(activity.getColor(android.R.color.white))
        input.setTextColor(activity.getColor(android.R.color.black))
        alert.setView(input)

        alert.setDismissButton(activity.getString(R.string.cancel))
        alert.setPositiveButton(activity.getString(R.string.ok)) { _, _ ->
            val url = input.text.toString()
            // The request handler's URL check decides the outcome. A valid URL is saved in the
            // "appInfo" preferences under "server_url" and set on Constants.SERVER_URL, and the
            // hybrid file sync timestamp is reset to -1 and saved. An invalid URL only shows a
            // toast.
            if (appContainer.requestHandler.checkIfValidUrl(url)) {
                val sharedPref = activity.getSharedPreferences("appInfo", MODE_PRIVATE)
                with(sharedPref.edit()) {
                    putString("server_url", url)
                    apply()
                }
                Constants.SERVER_URL = url

                appContainer.hybridZipFileManager.lastSyncTimestamp = -1
                appContainer.hybridZipFileManager.saveFileSyncList()
            } else {
                activity.showToast("Invalid url", Toast.LENGTH_SHORT)
            }

            // Runs after either outcome of the OK press.
            callback?.invoke()
        }

        zoomRxAlertDialog = alert
        alert.show()
    }

    open fun sendAlertResponseToWebView(webView: CustomWebView, tag: String?, buttonIndex: Int) {
        // Builds {"ALERT":{"TAG":...,"BUTTON_INDEX":n}}; for example, tag "t1" and index 1 give
        // {"ALERT":{"TAG":"t1","BUTTON_INDEX":1}}. BUTTON_INDEX is added only when tag is
        // non-null.
        val alertResponse : ObjectNode = appContainer.objectMapper.createObjectNode()
        val alert = alertResponse.putObject("ALERT")
        alert.put("TAG", tag)
        if (tag != null) {
            alert.put("BUTTON_INDEX", buttonIndex)
        }

        val data = alertResponse.toString()

        webView.callJavascriptFunc(data)

    }

    /**
     * Replaces the tracked dialog as the show methods do but does not show it; the caller
     * configures and shows the returned dialog.
     */
    open fun createNewAlertDialog() : ZoomRxAlertDialog {
        zoomRxAlertDialog?.dismiss()
        val alert = createZoomrxAlertDialog()
        zoomRxAlertDialog = alert
        return alert
    }
}
