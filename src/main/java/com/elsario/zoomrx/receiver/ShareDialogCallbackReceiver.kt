package com.elsario.zoomrx.receiver

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.elsario.zoomrx.ZoomRxApp
import com.elsario.zoomrx.log.ZLog

/**
 *  [ShareDialogCallbackReceiver] records the apps that are selected by the user from share dialog.
 *  It records the identifier for the app that is selected by the user.
 */
class ShareDialogCallbackReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {

        // The cast fails if the application object is not a ZoomRxApp.
        val appContainer = (context.applicationContext as ZoomRxApp).getAppContainer()
        // the chosen component is delivered as a ComponentName, not a String
        val chosenApp: String? = if (intent.hasExtra(Intent.EXTRA_CHOSEN_COMPONENT)){
            intent.getExtras()?.getParcelable<ComponentName>(Intent.EXTRA_CHOSEN_COMPONENT)?.flattenToString()
        } else null
        ZLog.debug("Share Dialog: Received Intent after app selection. Selected app is: $chosenApp")
        val bundle = Bundle()
        bundle.putString("type", "referral")
        // Without the chooser extra this is null, and the share event is still logged, just with
        // no medium.
        bundle.putString("selected_medium", chosenApp)
        appContainer.analyticsHandler.logEvent("share", bundle)

    }

}
