/*
 * Parses server JSON replies with the container's ObjectMapper into return values and app state.
 * It covers error messages, validate-request replies that update the zip file list, sync time and
 * client id, survey script downloads, hybrid data files, and lists of missing uploads. Most
 * methods log an IOException through ZLog and fall back to a default (a generic ErrorMessage,
 * null, false or an empty list) rather than throwing. parseHybridDataFromServer writes only those
 * files whose relative path passes isPathWithinBase.
 */
package com.elsario.zoomrx.json

import com.fasterxml.jackson.databind.JsonNode
import com.elsario.zoomrx.AppContainerInterface
import com.elsario.zoomrx.R
import com.elsario.zoomrx.SurveyManager
import com.elsario.zoomrx.ZoomRxApp
import com.elsario.zoomrx.hybridZip.HybridZipFileManager
import com.elsario.zoomrx.log.ZLog
import com.elsario.zoomrx.type.ErrorMessage
import java.io.IOException

open class ZrxJsonParser(private val appContext: ZoomRxApp) {
    private val appContainer: AppContainerInterface = appContext.appContainer

    /**
     * message, code and name come from the "error" object, but button_name, url and type come from
     * the top level. An unparsable reply or one without "error" gets the default title and message
     * from resources.
     */
    fun parseErrorMessage(response: ByteArray?): ErrorMessage {
        var error: ErrorMessage? = null
        try {
            val jsonResponse = appContainer.objectMapper.readValue(response, JsonNode::class.java)
            val jsonError = jsonResponse["error"]
            if (jsonError != null) {
                error = ErrorMessage()
                error.message = jsonError.path("message").asText()
                error.code = jsonError.path("code").asInt()
                error.name = jsonError.path("name").asText()
                error.buttonName = jsonResponse.path("button_name").asText()
                error.url = jsonResponse.path("url").asText()
                error.type = jsonResponse.path("type").asText()
            }
        } catch (e: IOException) {
            ZLog.exception(e)
        }
        if (error == null) {
            error = ErrorMessage()
            error.name = appContext.getString(R.string.alert_default_title)
            error.message = appContext.getString(R.string.alert_default_msg)
        }
        return error
    }

    fun parseValidateRequestResponse(response: String?): String? {
        if (response == null) {
            return null
        }
        val rootNode: JsonNode
        val message : String
        try {
            // A failure in this first step returns null. Once message is read, it is returned even
            // if the later steps fail.
            rootNode = appContainer.objectMapper.readValue(response, JsonNode::class.java)
            message = rootNode.path("message").asText()
        } catch (e: IOException) {
            ZLog.exception(e)
            return null
        }
        try {
            val zipFileManager = appContainer.hybridZipFileManager
            // Each element of new_files is read as text. A missing array adds nothing.
            val newZipFiles = rootNode.path("new_files")
            val itr = newZipFiles.elements()
            val fileList = zipFileManager.fileList
            while(itr.hasNext()){
                val fileName = itr.next().asText()
                // Existing entries keep their current value, and only unseen names are added, as
                // NOT_STARTED.
                if(!fileList.containsKey(fileName)) {
                    fileList[fileName] = HybridZipFileManager.DownloadState.NOT_STARTED
                }
            }
            // A missing server_time stores 0.
            zipFileManager.lastSyncTimestamp = rootNode.path("server_time").asLong()
            appContainer.userManager.clientId = rootNode.path("CLIENT_ID").asText()
            // The updated list is persisted after new names are added, so the additions survive
            // beyond memory.
            zipFileManager.saveFileSyncList()
            return message
        } catch (e: IOException) {
            ZLog.exception(e)
        }
        return message
    }

    fun parseSurveyDownloadResponse(response: String?, surveyManager: SurveyManager): Boolean {
        try {
            // A null response returns false without parsing. The directory string is concatenated
            // directly, so it must end with a separator.
            val surveyJS =  appContainer.objectMapper.readValue(response ?: return false, JsonNode::class.java).path("survey_json").asText()
            appContainer.fileHandler.writeStringToFile(surveyJS, surveyManager.surveyJSFileDirectory + "survey.js")
        } catch (e: IOException) {
            ZLog.exception(e)
            return false
        }
        // Returns true once a response has parsed and its survey.js was handed to the writer.
        return true
    }

    open fun parseHybridDataFromServer(response: String?): String? {
        var currentPage: String? = null
        try {

            val rootNode = appContainer.objectMapper.readValue(response, JsonNode::class.java)
            // Without PAGE_TO_LOAD the method returns null. The page is read before any write, so
            // it is still returned if a write throws IOException.
            val pageToLoad = rootNode["PAGE_TO_LOAD"]
            if (pageToLoad != null) {
                currentPage = pageToLoad.asText()
            }
            val hybridData = rootNode["HYBRID_DATA"]

            if (hybridData != null && !hybridData.isNull) {
                // HYBRID_DATA may be a single object or an array of objects, each carrying
                // DATA_TO_WRITE and FILE_TO_WRITE.
                if (hybridData.isArray) {
                    for (data in hybridData) {
                        val dataToWrite = data.path("DATA_TO_WRITE").asText()
                        val fileToWrite = data.path("FILE_TO_WRITE").asText()
                        if (isPathWithinBase(fileToWrite)) {
                            appContainer.fileHandler.writeDataToUserSpecificFile(dataToWrite, null, fileToWrite)
                        } else {
                            ZLog.debug("Skipping hybrid data with invalid file path: $fileToWrite")
                        }
                    }
                } else {
                    val dataToWrite = hybridData.path("DATA_TO_WRITE").asText()
                    val fileToWrite = hybridData.path("FILE_TO_WRITE").asText()
                    if (isPathWithinBase(fileToWrite)) {
                        appContainer.fileHandler.writeDataToUserSpecificFile(dataToWrite, null, fileToWrite)
                    } else {
                        ZLog.debug("Skipping hybrid data with invalid file path: $fileToWrite")
                    }
                }
            }
        } catch (e: IOException) {
            ZLog.exception(e)
        }
        return currentPage
    }

    private fun isPathWithinBase(relativePath: String): Boolean {
        var depth = 0
        // Segments are split on '/' and '\', and empty and "." segments are ignored. "a/../b" goes
        // 1, 0, 1 and passes. "a/../../x" reaches -1 at the second ".." and fails.
        for (segment in relativePath.split('/', '\\')) {
            when (segment) {
                "", "." -> {}
                ".." -> {
                    depth--
                    if (depth < 0) {
                        return false
                    }
                }
                else -> depth++
            }
        }
        return true
    }

    fun parseSurveySubmitErrorResponse(response: String?): ArrayList<String> {
        val missingFileList = ArrayList<String>()
        try {
            // get returns null when MISSING_FILES is absent. A missing VOICE_FILES or IMAGE_FILES
            // array iterates as empty.
            val missingS3Files = appContainer.objectMapper.readValue(response, JsonNode::class.java).get("MISSING_FILES")
            if(missingS3Files != null) {
                for (file in missingS3Files.path("VOICE_FILES")) {
                    // Each id gets its extension, so "abc" becomes "abc.amr" here and "abc.jpg"
                    // below.
                    missingFileList.add(file.asText() + ".amr")
                }
                for (file in missingS3Files.path("IMAGE_FILES")) {
                    missingFileList.add(file.asText() + ".jpg")
                }
            }
        } catch (e: IOException) {
            ZLog.exception(e)
        }
        return missingFileList
    }
}
