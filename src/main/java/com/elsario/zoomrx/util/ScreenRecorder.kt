/*
 * Controls Smartlook session recording: constructing an instance runs setup, and the start and
 * stop methods check the current recording state first, so repeated calls do nothing.
 */
package com.elsario.zoomrx.util

import android.os.Bundle
import android.webkit.WebView
import com.fasterxml.jackson.databind.JsonNode
import com.smartlook.sdk.smartlook.Smartlook

class ScreenRecorder {
    init {
        Smartlook.setup("YOUR_SMARTLOOK_API_KEY")
    }

    fun startRecording(){
        if (Smartlook.isRecording().not()) {
            Smartlook.startRecording()
            // Runs only when this call actually started recording.
            Smartlook.unregisterBlacklistedClass(WebView::class.java)
        }
    }

    fun stopRecording(){
        if (Smartlook.isRecording()) {
            Smartlook.stopRecording()
        }
    }

    fun setUserProperties(userId:String?, extraProperties:JsonNode?){
        userId?.let { Smartlook.setUserIdentifier(it) }
        extraProperties?.let {
            val properties = Bundle()
            val fields = it.fields()

            while (fields.hasNext()) {
                val field = fields.next()
                // Every value is stored as text, so numbers and booleans arrive as strings.
                properties.putString(field.key, field.value.asText())
            }

            Smartlook.setUserProperties(properties,true)
        }
    }
}
