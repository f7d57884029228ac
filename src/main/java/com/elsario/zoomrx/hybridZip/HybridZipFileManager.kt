/*
 * Holds zip download state that is saved with Jackson through FileHandler. fileList maps each
 * pending zip path to a DownloadState value and loses the entry when its download succeeds, so an
 * empty map means everything is done. Members marked JsonIgnore stay out of the saved form, and
 * unknown properties are skipped when it is read back.
 */
package com.elsario.zoomrx.hybridZip

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.elsario.zoomrx.log.ZLog
import com.elsario.zoomrx.util.FileHandler

import java.util.concurrent.ConcurrentHashMap

@JsonIgnoreProperties(ignoreUnknown = true)
class HybridZipFileManager {
    @JsonIgnore
    var fileHandler : FileHandler? = null
    val fileList: ConcurrentHashMap<String, Int> = ConcurrentHashMap()
    @get:JsonIgnore
    val downloadedZipList = ArrayList<String>()
    val failedZipList: ConcurrentHashMap<String, Int> = ConcurrentHashMap()
    private var downloadTimer:Long = 0
    var lastSyncTimestamp : Long = 0
        set(value) {
            field = value
            ZLog.debug("Last sync timestamp updated: $value")
        }


    fun startDownloadTimer() {
        downloadTimer = System.currentTimeMillis()
    }

    /**
     * Whole seconds since startDownloadTimer, truncated, e.g. 2,999 ms gives 2.
     */
    val downloadDuration: Long get() {
        val endTime = System.currentTimeMillis()
        return (endTime - downloadTimer)/1000
    }

    fun updateFileStatus(fileName: String, status : Int) {
        fileList[fileName] = status
    }

    @get:JsonIgnore
    val isAllFilesDownloaded: Boolean
        get() = fileList.size == 0

    fun addDownloadedZipToList(zipName : String) {
        if(!downloadedZipList.contains(zipName))
            downloadedZipList.add(zipName)
    }

    fun clearDownloadedZipList()   {
        downloadedZipList.clear()
    }

    fun addZipToFailedList(zipName: String, retryCount : Int)  {
        failedZipList[zipName] = retryCount
    }

    fun clearFailedZipList()    {
        failedZipList.clear()
    }

    /**
     * Keeps every key, so all queued zips become eligible for download again.
     */
    fun resetAllFileStatus()   {
        for (fn in fileList.keys) {
            fileList[fn] = DownloadState.NOT_STARTED
        }
    }

    constructor() {}
    /**
     * The no-argument constructor leaves fileHandler null, so it must be set before
     * saveFileSyncList, whose !! otherwise throws NullPointerException.
     */
    constructor(fileHandler: FileHandler?) {
        this.fileHandler = fileHandler
    }

    object DownloadState {
        const val NOT_STARTED = 0
        const val DOWNLOADING = 1
        const val ERROR = 2
    }

    @Synchronized
    fun saveFileSyncList() {
        fileHandler!!.serializeObject(this, "HSN", true)
    }

    fun resetDownloadTimer() {
        downloadTimer = 0
    }

}
