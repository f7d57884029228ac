/*
 * Builds and holds the app-wide services that AppContainerInterface exposes. Most services are
 * created lazily on first access; the ObjectMapper is created eagerly and configured in init.
 * Construction immediately touches the crashlytics handler and device detail to tag crash reports
 * with a device key, then sets up logging into a logs folder under the app's files directory. The
 * hybrid zip manager is restored from a serialized copy through the file handler when possible,
 * otherwise created fresh.
 */
package com.elsario.zoomrx

import com.android.volley.toolbox.Volley
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.elsario.zoomrx.fcm.NotificationHandler
import com.elsario.zoomrx.hybridZip.HybridZipFileManager
import com.elsario.zoomrx.json.ZrxJsonGenerator
import com.elsario.zoomrx.json.ZrxJsonParser
import com.elsario.zoomrx.log.ZLog
import com.elsario.zoomrx.request.RequestHandler
import com.elsario.zoomrx.ui.WebViewUtility
import com.elsario.zoomrx.util.AWSUtil
import com.elsario.zoomrx.util.CryptoUtil
import com.elsario.zoomrx.util.FileHandler
import com.elsario.zoomrx.util.FirebaseAnalyticsHandler
import com.elsario.zoomrx.util.FirebaseCrashlyticsHandler
import com.elsario.zoomrx.util.ScreenRecorder

class AppContainer(private val appContext: ZoomRxApp) : AppContainerInterface {
    override val objectMapper = ObjectMapper()
    /**
     * DeviceDetail receives this container itself, not just the app context.
     */
    override val deviceDetail by lazy {
        DeviceDetail(appContext,this)
    }

    override val awsUtil by lazy {
        AWSUtil()
    }

    override val userManager by lazy {
        UserManager(appContext,CryptoUtil())
    }

    override val zrxJsonParser by lazy {
        ZrxJsonParser(appContext)
    }

    override val zrxJsonGenerator by lazy {
        ZrxJsonGenerator(this)
    }

    override val webViewUtility by lazy {
        WebViewUtility()
    }

    override val fileHandler by lazy {
        FileHandler(appContext)
    }

    override val notificationHandler by lazy {
        NotificationHandler(appContext)
    }

    override val requestHandler by lazy{
        RequestHandler(appContext, Volley.newRequestQueue(appContext))
    }

    override val analyticsHandler by lazy{
        FirebaseAnalyticsHandler(FirebaseAnalytics.getInstance(appContext))
    }

    override val crashlyticsHandler by lazy{
        FirebaseCrashlyticsHandler(FirebaseCrashlytics.getInstance())
    }

    override val hybridZipFileManager by lazy{
        constructHybridZipFileManager()
    }

    override val screenRecorder by lazy{
        ScreenRecorder()
    }

    init{
        // Incoming JSON with fields that have no matching property is accepted instead of failing
        // deserialization.
        objectMapper.configure(
            DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false
        )
        // Reading both properties here forces their lazy creation during construction; a null
        // device identifier is stored as an empty string.
        crashlyticsHandler.setCustomKey("device_identifier",deviceDetail.getDeviceIdentifier() ?: "")

        //ZRX Initialization
        ZLog.configureLogger(
            "${appContext.filesDir}/logs",
            crashlyticsHandler
        )
    }

    // Restores the saved manager if one exists, otherwise starts a fresh one
    private fun constructHybridZipFileManager(): HybridZipFileManager {
        // Reads a previously serialized manager through the file handler; the nullable cast gives
        // null when nothing was restored.
        val hybridZipFileManager: HybridZipFileManager? = fileHandler.deSerializeObject(HybridZipFileManager::class.java,
            "HSN", true
        ) as HybridZipFileManager?
        return hybridZipFileManager?.also {
            // A restored instance gets the container's file handler attached here, while a fresh
            // one receives it through its constructor.
            it.fileHandler = fileHandler
        } ?: HybridZipFileManager(fileHandler)
    }
}
