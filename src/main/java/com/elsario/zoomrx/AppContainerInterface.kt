/*
 * Declares the set of shared services that the app container provides, each as a read-only
 * property. AppContainer implements it, and fragments such as DashboardFragment reach the web view
 * utility, file handler, request handler and analytics through an appContainer of this type.
 */
package com.elsario.zoomrx

import com.fasterxml.jackson.databind.ObjectMapper
import com.elsario.zoomrx.fcm.NotificationHandler
import com.elsario.zoomrx.hybridZip.HybridZipFileManager
import com.elsario.zoomrx.json.ZrxJsonGenerator
import com.elsario.zoomrx.json.ZrxJsonParser
import com.elsario.zoomrx.request.RequestHandler
import com.elsario.zoomrx.ui.WebViewUtility
import com.elsario.zoomrx.util.AWSUtil
import com.elsario.zoomrx.util.FileHandler
import com.elsario.zoomrx.util.FirebaseAnalyticsHandler
import com.elsario.zoomrx.util.FirebaseCrashlyticsHandler
import com.elsario.zoomrx.util.ScreenRecorder

interface AppContainerInterface {
    val objectMapper : ObjectMapper
    val deviceDetail : DeviceDetail
    val awsUtil : AWSUtil
    val userManager: UserManager
    val zrxJsonParser: ZrxJsonParser
    val zrxJsonGenerator: ZrxJsonGenerator
    val webViewUtility: WebViewUtility
    val fileHandler : FileHandler
    val notificationHandler : NotificationHandler
    /**
     * In AppContainer this comes from a serialized copy on disk when one can be read.
     */
    val hybridZipFileManager : HybridZipFileManager
    val requestHandler : RequestHandler
    val analyticsHandler : FirebaseAnalyticsHandler
    val crashlyticsHandler: FirebaseCrashlyticsHandler
    val screenRecorder : ScreenRecorder
}
