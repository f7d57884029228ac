/*
 * Works out and reports facts about the running device: a random identifier kept across launches,
 * the screen diagonal in inches and a size class built from it, a user-agent string, and a JSON
 * payload for the server. getDeviceInfo builds on getScreenSize, and getDeviceData combines
 * getDeviceInfo, getDeviceIdentifier, the last sync time and a push token into one object. The
 * identifier and the cached push token both live in the "appInfo" preferences file. getDeviceData
 * hands its result to a callback, which runs at once when a token is cached and otherwise only
 * after Firebase answers.
 */
package com.elsario.zoomrx

import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import com.fasterxml.jackson.databind.node.ObjectNode
import com.google.firebase.messaging.FirebaseMessaging
import com.elsario.zoomrx.log.ZLog
import com.elsario.zoomrx.util.Utils
import java.util.Locale
import java.util.UUID
import kotlin.math.pow
import kotlin.math.sqrt

class DeviceDetail(val appContext: ZoomRxApp, val appContainer: AppContainerInterface) {

    /**
     * Return pseudo unique ID against device
     */
    fun getDeviceIdentifier(): String? {
        // Once an identifier is stored it is returned on every later call, so it stays the same
        // until the app's data is cleared.
        val preferenceManager = appContext.getSharedPreferences("appInfo", Context.MODE_PRIVATE)
        var uniqueID = preferenceManager.getString("UUID", null)
        if (uniqueID == null) {
            uniqueID = UUID.randomUUID().toString()
            val editor = preferenceManager.edit()
            editor.putString("UUID", uniqueID)
            // apply writes to disk in the background, but the in-memory preferences already hold
            // the value, so a second call in the same process returns the same ID.
            editor.apply()
        }
        return uniqueID
    }

    fun getScreenSize(): Float {
        val dm = appContext.resources.displayMetrics
        // Dividing by density*DENSITY_DEFAULT (160 dpi) turns pixels into inches. For example,
        // 1080x1920 at density 3.0 gives 2.25 and 4.0 inches, so the diagonal is about 4.59 and
        // the device counts as a phone.
        val x = (dm.widthPixels.toDouble() / (dm.density * DisplayMetrics.DENSITY_DEFAULT)).pow(2.0)
        val y = (dm.heightPixels.toDouble() / (dm.density * DisplayMetrics.DENSITY_DEFAULT)).pow(2.0)
        return sqrt(x + y).toFloat()
    }

    fun getDeviceInfo(): String? {
        val screenInched = getScreenSize()
        val sBuilder = StringBuilder()
        sBuilder.append('(')
        // The diagonal decides the size class: below 5 inches is phone, 5 up to 6.9 is phablet,
        // and 6.9 or more is tablet; for example, 6.0 gives phablet.
        if (screenInched < 5) {
            sBuilder.append("phone")
        } else if (screenInched < 6.9) {
            sBuilder.append("phablet")
        } else {
            sBuilder.append("tablet")
        }
        // Produces text shaped like "(phone|4.6|<manufacturer>|<model>)", with the diagonal
        // rounded to one decimal place.
        sBuilder.append('|').append(String.format("%.01f", screenInched)).append('|')
        sBuilder.append(Build.MANUFACTURER).append('|').append(Build.MODEL)
        sBuilder.append(')')
        return sBuilder.toString()
    }

    fun isXLargeScreen(): Boolean {
        // This value comes from a resource chosen for the current configuration, so it does not
        // depend on the diagonal that getScreenSize computes.
        return appContext.resources.getBoolean(R.bool.isTablet)
    }

    fun getUserAgent() = "ZoomRx Android App-7.4.3(${Build.MODEL};${Build.VERSION.RELEASE};${Locale.getDefault().language})"

    /**
     * @param callback The callback used to provide device data json
     */
    fun getDeviceData(callback: (ObjectNode) -> Unit) {

        // Both token paths share this lambda, so the payload has the same fields whether the token
        // was cached or just fetched, and each path calls the callback once.
        val constructDeviceDataJSON = { deviceToken: String? ->
            val deviceDataJson = appContainer.objectMapper.createObjectNode()
            deviceDataJson.put("device_type", getDeviceInfo()).put("device_token", deviceToken)
                    .put("device_identifier", getDeviceIdentifier())
            val syncTimestamp = appContainer.hybridZipFileManager.lastSyncTimestamp
            deviceDataJson.put("last_sync_date", (if (syncTimestamp == -1L) 0L else syncTimestamp).toString())
                    .put("time_zone", Utils.getTimeZone()).put("app_version", "7.4.3")
                    .put("device_platform", "Android OS").put("platform_version", Build.VERSION.RELEASE)
            callback.invoke(deviceDataJson)
        }

        val pref = appContext.getSharedPreferences("appInfo", Context.MODE_PRIVATE)
        val savedFcmToken: String? = pref.getString(Constants.FCM_TOKEN_KEY, null)
        // With a cached token the callback runs before getDeviceData returns; otherwise it runs
        // later, in the completion listener.
        if (savedFcmToken == null) {
            FirebaseMessaging.getInstance().token
                    .addOnCompleteListener { task ->
                        if (!task.isSuccessful) {
                            ZLog.exception("Fetching FCM registration token failed")
                            task.exception?.let { ZLog.exception(it) }
                            // On failure nothing is cached, so the next call asks Firebase again,
                            // and the payload carries a null device_token.
                            constructDeviceDataJSON(null)
                        } else {
                            // Get new FCM registration token
                            val deviceToken = task.result
                            // Once the token is cached, later calls skip Firebase and keep sending
                            // this value.
                            pref.edit().putString(Constants.FCM_TOKEN_KEY, deviceToken).apply()
                            ZLog.debug("Token retrieved from firebase")
                            constructDeviceDataJSON.invoke(deviceToken)
                        }
                    }
        } else {
            constructDeviceDataJSON.invoke(savedFcmToken)
        }
    }
}
