/*
 * Downloads queued zip bundles, each on its own thread, and later extracts them into the hybrid
 * app directory. downloadHybridZipFiles marks each pending fileList entry DOWNLOADING and calls
 * downloadZipFile. That thread streams the body through downloadFile into hybridApp_new/ and ends
 * in zipFileDownloadCallback, which drops the entry on success or marks it ERROR and may retry.
 * checkForNewZips fills the list beforehand, and unzipNewHybridZips consumes the staged files
 * afterwards. The progress counters and the stop flag are shared by all download threads.
 */
package com.elsario.zoomrx.hybridZip

import android.os.Bundle

import com.fasterxml.jackson.databind.node.ObjectNode
import com.elsario.zoomrx.AppContainerInterface
import com.elsario.zoomrx.Constants
import com.elsario.zoomrx.log.ZLog

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.net.URLConnection
import java.util.zip.ZipInputStream

import javax.net.ssl.HttpsURLConnection

open class HybridZipDownloadManager(private val appContainer: AppContainerInterface) {

    interface DownloadCompleteListener {
        fun updateDownloadStatusOnServer(downloadErrors: ArrayList<*>?)
    }

    val zipFileManager: HybridZipFileManager = appContainer.hybridZipFileManager
    var statusUpdateListener: DownloadCompleteListener? = null
    /**
     * Checked before each buffer read; once true, no more bytes are read, and a download cut short
     * this way reports failure because its byte count falls short of the announced size.
     */
    var stopZipDownload = false

    val downloadErrors = ArrayList<String>()
    /**
     * The total grows by each file's announced length when its transfer starts, so the percentage
     * can drop as new files begin.
     */
    @Volatile
    private var totalDownloadSize: Long = 0
    @Volatile
    private var currentProgress: Long = 0

    @Synchronized
    fun incrementTotalDownloadSize(fileSize: Long) {
        totalDownloadSize += fileSize
    }

    @Synchronized
    fun incrementCurrentProgress(currentDownloadedSize: Long) {
        currentProgress += currentDownloadedSize
    }

    /**
     * E.g. 5,000,000 of 20,000,000 bytes gives 25.0; before any size is added this is 0f/0, which
     * is NaN.
     */
    val downloadProgress: Float
        get() = currentProgress * 100f / totalDownloadSize

    fun addDownloadErrors(message: String) {
        downloadErrors.add(message)
    }

    fun updateDownloadErrorsOnServer() {
        statusUpdateListener?.updateDownloadStatusOnServer(downloadErrors)
    }

    fun downloadHybridZipFiles(shouldRetry : Boolean, retryCount : Int) {
        val filesToDownload = zipFileManager.fileList
        zipFileManager.startDownloadTimer()
        for (zg in filesToDownload) {
            val zipFileName = zg.key
            // NOT_STARTED and ERROR entries are both started; skipping DOWNLOADING keeps a
            // repeated call from launching a second thread for a file already in flight.
            if (zg.value == HybridZipFileManager.DownloadState.DOWNLOADING) continue
            zipFileManager.updateFileStatus(zipFileName, HybridZipFileManager.DownloadState.DOWNLOADING)
            zipFileManager.saveFileSyncList()
            downloadZipFile(zipFileName, shouldRetry, retryCount)
        }
    }

    /**
     * Synchronized so download threads update fileList and its saved copy one at a time. zipName
     * is the text between the last '/' and the last '.', e.g. "zips/core.zip" gives "core", while
     * fileList stays keyed by the full path.
     */
    @Synchronized
    open fun zipFileDownloadCallback(fileUrl : String, success : Boolean, errorMessage : String?, shouldRetry : Boolean, retryCount : Int) {
        val zipName = fileUrl.substring(fileUrl.lastIndexOf('/')+1, fileUrl.lastIndexOf('.'))
        val filesToDownload = zipFileManager.fileList
        if(success)    {
            filesToDownload.remove(fileUrl)
            zipFileManager.addDownloadedZipToList(zipName)
        }
        else {
            ZLog.error("Hybrid Zip file download failed : $fileUrl")
            zipFileManager.updateFileStatus(fileUrl, HybridZipFileManager.DownloadState.ERROR)
            zipFileManager.addZipToFailedList(fileUrl, retryCount)
            // With noOfZipRetry = 2, a file first tried at retryCount 0 is retried at 1 and 2, so
            // it gets at most three attempts, each on a new thread.
            if(shouldRetry && retryCount < noOfZipRetry) {
                zipFileManager.updateFileStatus(fileUrl, HybridZipFileManager.DownloadState.DOWNLOADING)
                downloadZipFile(fileUrl, true, retryCount+1)
            }
        }
        zipFileManager.saveFileSyncList()
    }

    /**
     * Each staged file is unzipped into hybridDirPath and the success share is logged, e.g. 3 of 4
     * gives 75.0; with nothing staged, no event is logged.
     */
    fun unzipNewHybridZips(processType: String) {
        val fileDirPath = appContainer.fileHandler.appBasePath + "hybridApp_new"
        val fileDir = File(fileDirPath)
        val files = fileDir.listFiles()
        if(files==null || files.size==0) {
            return
        }

        var successCount = 0
        for(file in files) {
            try {
                val zipInputStream = ZipInputStream(FileInputStream(file))
                val extractedZipStatus = appContainer.fileHandler.unzip(zipInputStream, appContainer.fileHandler.hybridDirPath)
                if (!extractedZipStatus) {
                    ZLog.error("Hybrid zip extract failed : ${file.name}")
                } else {
                    ++successCount
                }
                // Deleted even when extraction failed; only a FileNotFoundException leaves it in
                // place.
                file.delete()
            } catch (e : FileNotFoundException) {
                ZLog.exception(e)
            }
        }
        val analyticsBundle = Bundle()
        analyticsBundle.putString("process_type", processType)
        analyticsBundle.putString("type", "extract")
        analyticsBundle.putFloat("percentage", successCount * 100F / files.size)
        appContainer.analyticsHandler.logEvent("zip", analyticsBundle)
    }

    /**
     * Saves under the last path segment of fileUrl and returns a node with "failed" and "message",
     * the keys the caller reads.
     */
    fun downloadFile(urlConn: URLConnection, fileUrl: String, fileSize: Int): ObjectNode {
        val responseNode = appContainer.objectMapper.createObjectNode()
        var failed = false
        try {
            val zipPath = appContainer.fileHandler.appBasePath + "hybridApp_new/"
            File(zipPath).mkdirs()
            val inputStream = urlConn.inputStream
            incrementTotalDownloadSize(fileSize.toLong())
            val zipFileName = fileUrl.substring(fileUrl.lastIndexOf('/')+1)
            ZLog.debug("Zip Download started : $zipFileName")
            val fos = FileOutputStream(zipPath + zipFileName)
            var currentDownloadSize = 0L
            val buffer = ByteArray(8192)
            var length = 0
            while (!stopZipDownload && inputStream.read(buffer).also { length = it } != -1) {
                fos.write(buffer, 0, length)
                currentDownloadSize += length.toLong()
                incrementCurrentProgress(length.toLong())
            }
            // Fewer bytes than announced means the download was cut short
            if(currentDownloadSize == fileSize.toLong())    {
                ZLog.debug("Hybrid Zip file downloaded : $zipFileName")
                responseNode.put("message", "Zip downloaded.")
            } else {
                responseNode.put("message", "Zip download stopped.")
                failed = true
            }
            fos.flush()
            fos.close()
            inputStream.close()
        } catch (e: IOException) {
            responseNode.put("message", e.message)
            ZLog.exception(e)
            failed = true
        }

        responseNode.put("failed", failed)
        return responseNode
    }

    /**
     * The = { } makes this return a lambda, so nothing connects until downloadZipFile invokes it
     * on its own thread; both a response and an IOException end in zipFileDownloadCallback.
     */
    fun createUrlConnectionForZipDownload(fileUrl: String, shouldRetry: Boolean, retryCount : Int) = {
        try
        {
            val conn: URLConnection
            val url = URL(Constants.SERVER_URL + fileUrl)
            if (Constants.SERVER_URL.contains("https"))
            {
                conn = url.openConnection() as HttpsURLConnection
            }
            else
            {
                conn = url.openConnection()
            }
            conn.setRequestProperty("User-Agent", appContainer.deviceDetail.getUserAgent())
            if (appContainer.userManager.userId != null)
                conn.setRequestProperty("User-Id", appContainer.userManager.userId)
            conn.connectTimeout = 60000
            conn.readTimeout = 60000

            val fileSize = conn.contentLength
            val responseNode = if(fileSize>0) {
                downloadFile(conn, fileUrl, fileSize)
            } else {
                // contentLength is -1 when no length is sent; this node copies downloadFile's
                // keys, so a size of 0 or less is handled as a failed download that may be
                // retried.
                val errorNode = appContainer.objectMapper.createObjectNode()
                errorNode.put("failed", true)
                errorNode.put("message", "Invalid file : $fileUrl")
                errorNode
            }
            zipFileDownloadCallback(fileUrl, !responseNode.get("failed").asBoolean(), responseNode.get("message").asText(), shouldRetry, retryCount)
        }
        catch (ex: IOException)
        {
            ZLog.exception(ex)
            zipFileDownloadCallback(fileUrl, false, ex.message, shouldRetry, retryCount)
        }
    }

    fun downloadZipFile(fileUrl: String, shouldRetry: Boolean, retryCount : Int)
    {
        val download = createUrlConnectionForZipDownload(fileUrl, shouldRetry, retryCount)
        val thread = Thread(Runnable {
            download()
        })
        thread.priority = Thread.MAX_PRIORITY
        thread.name = fileUrl
        thread.start()
    }

    /**
     * Queues as NOT_STARTED each zip newer than lastSyncTimestamp, leaving already listed entries
     * and null timestamps alone, and does not move the timestamp. Returns true whenever fileList
     * is non-empty, older leftovers included.
     */
    fun checkForNewZips(zipTimestamps: Map<String, Long?>): Boolean {
        val lastSyncTimestamp = zipFileManager.lastSyncTimestamp
        val filesToDownload = zipFileManager.fileList

        for (fn in zipTimestamps.keys) {
            val ts = zipTimestamps[fn]
            if(ts!=null) {
                if (lastSyncTimestamp < ts && !filesToDownload.containsKey(fn)) {
                    filesToDownload[fn] = HybridZipFileManager.DownloadState.NOT_STARTED
                }
            }
        }

        return !zipFileManager.isAllFilesDownloaded
    }

    companion object {
        const val noOfZipRetry = 2
    }
}
