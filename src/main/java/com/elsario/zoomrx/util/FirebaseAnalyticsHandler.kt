/*
 * Turns category/action/label events, JSON objects and screen names into Firebase Analytics
 * events. The first two sendEvent overloads build an event name from the action and store the
 * lowercased category and label as parameters. The JSON overload maps each top-level field to a
 * typed parameter. Every sendEvent path ends in the open logEvent, while setCurrentScreen logs a
 * SCREEN_VIEW event directly, bypassing logEvent.
 */
package com.elsario.zoomrx.util

import android.os.Bundle
import com.fasterxml.jackson.databind.JsonNode
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.Locale

open class FirebaseAnalyticsHandler (private val mFirebaseAnalytics:FirebaseAnalytics){

    fun sendEvent(gaCategory:String, gaAction:String, gaLabel:String, gaValue:Long) {
        // For example "Add Item" becomes add_item; ROOT keeps the name independent of the device
        // language, while category and label use the device locale.
        val eventName = gaAction.replace(' ','_').toLowerCase(Locale.ROOT)//replace spaces with underscores and convert to lower-case

        val bundle = Bundle()
        bundle.putString("category",gaCategory.toLowerCase(Locale.getDefault()))
        bundle.putString("label",gaLabel.toLowerCase(Locale.getDefault()))
        bundle.putLong("value",gaValue)

        logEvent(eventName, bundle)
    }

    fun sendEvent(gaCategory:String, gaAction:String, gaLabel:String?) {
        val eventName = gaAction.replace(' ','_').toLowerCase(Locale.ROOT)//replace spaces with underscores and convert to lower-case

        val bundle = Bundle()
        bundle.putString("category",gaCategory.toLowerCase(Locale.getDefault()))
        // A null label is stored as a null string parameter.
        bundle.putString("label",gaLabel?.toLowerCase(Locale.getDefault()))

        logEvent(eventName, bundle)
    }

    fun sendEvent(eventName: String, data: JsonNode?) {
        val bundle = Bundle()

        // A null node gives a null iterator, so the loop is skipped and an empty bundle is logged.
        val iterFields = data?.fields()
        while (iterFields?.hasNext() == true) {
            val entry = iterFields.next()
            val key = entry.key
            val value = entry.value

            when {
                value.isBoolean ->
                    bundle.putBoolean(key, value.asBoolean())
                value.isInt ->
                    bundle.putInt(key, value.asInt())
                // Only float nodes match here; a double node such as 3.5, or a long, falls through
                // to the string branch.
                value.isFloat ->
                    bundle.putFloat(key, value.floatValue())
                else ->
                    bundle.putString(key, value.asText())
            }
        }

        logEvent(eventName, bundle)
    }

    open fun logEvent(eventName:String, bundle: Bundle?){
        mFirebaseAnalytics.logEvent(eventName, bundle ?: Bundle())
    }

    open fun setUserId(userId: String?){
        mFirebaseAnalytics.setUserId(userId)
    }

    open fun setCurrentScreen(screenName:String?, screenClass:String?){
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, screenClass)
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName)
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
    }
}
