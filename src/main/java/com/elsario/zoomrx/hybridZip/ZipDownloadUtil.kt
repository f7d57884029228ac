/*
 * Handles a zip-update notification payload by deciding whether to fetch new hybrid zip files,
 * then reports the outcome to analytics and the server. startDownload reads serverTime, version
 * and pnId, builds a remote base path, and passes a path-to-timestamp map to
 * handleZipUpdateAction. handleZipUpdateAction lazily creates one HybridZipDownloadManager and
 * starts a download when checkForNewZips asks for it. Each per-file callback from that manager
 * runs the manager's own handling first and then zipFileDownloadCallback here, which acts only
 * once no file is still DOWNLOADING. The manager and the background-download flag live in the
 * companion object, so every instance shares them.
 */
package com.elsario.zoomrx.hybridZip

import android.os.Bundle
import com.fasterxml.jackson.databind.JsonNode
import com.elsario.zoomrx.AppContainerInterface
import com.elsario.zoomrx.ZoomRxApp
import com.elsario.zoomrx.log.ZLog
import java.io.IOException

open class ZipDownloadUtil(val appContext: ZoomRxApp) {
    /**
     * Taken from appContext once at construction and used for every later lookup of the zip file
     * manager, analytics, mapper and notification handler.
     */
    val appContainer: AppContainerInterface

    init{
        appContainer = appContext.appContainer
    }
    open fun startDownload(notificationData: JsonNode?) {
        try {
            if(notificationData != null) {
                // Jackson's path().asLong() gives 0 when serverTime is absent or not numeric, so
                // such a payload compares as the oldest possible time.
                val serverTime = notificationData.path("serverTime").asLong()
                val localSyncTime = appContainer.hybridZipFileManager.lastSyncTimestamp
                // The stale check applies only while a background download is running. With local
                // 2000, server 1500 and a download active, the notification is dropped; with no
                // download active, it still goes on to the timestamp comparison.
                if(isZipDownloadingInBackground && localSyncTime > serverTime) {
                    ZLog.debug("Local Sync Time > Server Timestamp. Discarding zip download notification.")
                    return
                }
                val zipFileTimestamps = notificationData.path("timeStamps")
                // With version "5" this gives "hybridApp/5/zip_files/android/", which is prefixed
                // to every zip name below.
                val basePath = "hybridApp/" + notificationData.path("version").asText() +
                        "/zip_files/android/"
                // The push notification id is later sent back to the server as "pnId".
                val pushNotificationId = notificationData.path("pnId").asInt()
                handleZipUpdateAction(zipFileTimestamps, basePath, serverTime, pushNotificationId)
            }
        }catch (e : Exception){
            ZLog.exception(e)
        }
    }

    open fun constructHybridDownloadManager(statusUpdateListener : HybridZipDownloadManager.DownloadCompleteListener): HybridZipDownloadManager {
        val downloadManager: HybridZipDownloadManager = object : HybridZipDownloadManager(appContainer) {
            // @Synchronized on this anonymous subclass serializes callbacks on the manager, so two
            // files finishing together cannot both run the completion summary at once. The
            // manager's own handling runs before the summary here.
            @Synchronized
            override fun zipFileDownloadCallback(fileUrl: String, success: Boolean, errorMessage: String?, shouldRetry: Boolean, retryCount: Int) {
                super.zipFileDownloadCallback(fileUrl,success,errorMessage,shouldRetry, retryCount)
                this@ZipDownloadUtil.zipFileDownloadCallback(fileUrl, success, errorMessage)
            }
        }
        downloadManager.statusUpdateListener = statusUpdateListener
        return downloadManager
    }

    open fun handleZipUpdateAction(zipTimestamps : JsonNode, basePath: String, serverTime: Long?, pushNotificationId: Int) {
        ZLog.debug("Comparing zip files")
        val itr = zipTimestamps.fields()
        val timestamps: MutableMap<String, Long?> = LinkedHashMap()
        while(itr.hasNext()) {
            val pair: Map.Entry<String, JsonNode> = itr.next()
            // With key "core.zip" and value 1700, the map gets
            // "hybridApp/5/zip_files/android/core.zip" -> 1700. LinkedHashMap keeps the
            // notification's order.
            timestamps[basePath + pair.key] = pair.value.asLong()
        }

        // The manager is built only once, so its listener keeps the pushNotificationId value
        // from the first call. Later notifications report status with that first id.
        if(zipDownloadManager == null) {
            zipDownloadManager = constructHybridDownloadManager(object: HybridZipDownloadManager.DownloadCompleteListener {
                override fun updateDownloadStatusOnServer(newDownloadErrors: ArrayList<*>?) {
                    updateZipDownloadStatusOnServer(newDownloadErrors, pushNotificationId)
                }
            })
        }
        // This is non-null here, because it was assigned just above whenever it was null.
        val localZipDownloadManager = zipDownloadManager!!
        val needNewZips = localZipDownloadManager.checkForNewZips(timestamps)
        if(needNewZips) {
            // The flag is raised before downloading so that notifications arriving meanwhile face
            // the stale check in startDownload.
            isZipDownloadingInBackground = true
            val zipFileManager = localZipDownloadManager.zipFileManager
            // The sync time is recorded before the download starts. A null serverTime throws here,
            // and startDownload catches it.
            zipFileManager.lastSyncTimestamp = serverTime!!
            localZipDownloadManager.downloadHybridZipFiles(false, 0)
        }
    }

    open fun zipFileDownloadCallback(fileUrl: String, success: Boolean, errorMessage: String?) {
        // For ".../android/core.zip" this yields "core", the part between the last '/' and the
        // last '.'.
        val fileName = fileUrl.substring(fileUrl.lastIndexOf('/') + 1, fileUrl.lastIndexOf('.'))
        val zipFileManager = appContainer.hybridZipFileManager
        val fileList = zipFileManager.fileList

        val bundle = Bundle()
        // Reading the shared companion field into a local lets the null check hold for the rest of
        // the method.
        val localZipDownloadManager = zipDownloadManager
        if (localZipDownloadManager != null) {
            if (!success) {
                localZipDownloadManager.addDownloadErrors(fileName + " : " + errorMessage)
            }
            // The summary runs only once no entry in fileList is still DOWNLOADING.
            if (!fileList.containsValue(HybridZipFileManager.DownloadState.DOWNLOADING)) {
                // Clearing the flag ends the stale check in startDownload for later notifications.
                isZipDownloadingInBackground = false
                val downloadDuration = zipFileManager.downloadDuration
                // The duration is read before the timer is reset, so the event reports this run's
                // time.
                zipFileManager.resetDownloadTimer()

                bundle.putString("process_type", "background")
                bundle.putString("type", "download")
                bundle.putLong("download_time", downloadDuration)

                var percentageAchieved : Float
                if(zipFileManager.isAllFilesDownloaded) {
                    localZipDownloadManager.unzipNewHybridZips("background")
                    percentageAchieved = 100.0f
                } else {
                    // With 3 zips downloaded and 1 entry left in fileList, this gives 3*100/4 =
                    // 75.0.
                    percentageAchieved = zipFileManager.downloadedZipList.size * 100.0f / (zipFileManager.downloadedZipList.size + zipFileManager.fileList.size)
                }
                localZipDownloadManager.updateDownloadErrorsOnServer()

                bundle.putFloat("percentage", percentageAchieved)
                appContainer.analyticsHandler.logEvent("zip", bundle)
            }
        }
    }

    /**
     * Sends event 8, or event 9 when errors are present, with pnId, plus the downloaded list and
     * the errors as their toString text rather than JSON arrays.
     */
    open fun updateZipDownloadStatusOnServer(downloadErrors: ArrayList<*>?, pushNotificationId: Int) {
        try {
            val message = appContainer.objectMapper.createObjectNode()
            val localZipFileManager = appContainer.hybridZipFileManager
            message.put("pnId", pushNotificationId)
            val downloadedZipList = localZipFileManager.downloadedZipList
            // 8 reports the zip download, 9 the zip download with errors
            var event = 8
            if (!downloadedZipList.isEmpty()) {
                message.put("downloaded", downloadedZipList.toString())
            }
            if (downloadErrors != null && !downloadErrors.isEmpty()) {
                message.put("error", downloadErrors.toString())
                event = 9
            }
            appContainer.notificationHandler.sendNotificationStatus(event, appContainer.objectMapper.writeValueAsString(message))
        } catch (e: IOException) {
            ZLog.exception(e)
        }
    }

    companion object {
        var zipDownloadManager: HybridZipDownloadManager? = null
        var isZipDownloadingInBackground = false
    }
}
