/*
 * Builds JSON strings with Jackson for login, survey responses, web-service replies passed to
 * JavaScript, and notification status events. Each method starts from a fresh node made by the
 * container's ObjectMapper, merges in optional caller-supplied JSON text, and returns the
 * serialized result. getLoginJson returns it through a callback given to getDeviceData.
 * getJSWebServiceResponse wraps constructWSResponseForJS under "WS_RESPONSE", and
 * getNotificationStatusData reads and rewrites the notification handler's event backlog on each
 * call.
 */
package com.elsario.zoomrx.json

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.elsario.zoomrx.AppContainerInterface
import com.elsario.zoomrx.log.ZLog
import com.elsario.zoomrx.type.JsResponse
import com.elsario.zoomrx.type.SurveyRunTimeDetails
import java.io.IOException

open class ZrxJsonGenerator(private val appContainer: AppContainerInterface) {

    open fun getLoginJson(additionalData: String?, callback : (String)->Unit) {
        val rootNode = appContainer.objectMapper.createObjectNode()
        try {
            val client = rootNode.putObject("Client")
            // The Client node is filled only inside this callback. Device fields go in first, so
            // keys from additionalData replace device keys with the same name.
            appContainer.deviceDetail.getDeviceData{ deviceData ->
                client.setAll<ObjectNode>(deviceData)
                if(additionalData != null && additionalData.isNotEmpty()) {
                    client.setAll<ObjectNode>(appContainer.objectMapper.readValue(additionalData, ObjectNode::class.java))
                }
                callback(rootNode.toString())
            }
        }catch (e : IOException) {
            ZLog.exception(e)
            // On IOException the callback still receives the root, with whatever Client holds at
            // that point.
            callback(rootNode.toString())
        }
    }

    /** @return root node in json format. */
    fun getSurveyResponseJson(surveyRunTimeDetails: SurveyRunTimeDetails, additionalData: String?): String? {
        val rootNode = appContainer.objectMapper.createObjectNode()
        try {
            val responseNode = rootNode.putObject("Response")

            responseNode
                .put("time_taken", (surveyRunTimeDetails.timeTaken / 1000.0).toString())
                .put("device_type", appContainer.deviceDetail.getDeviceInfo())

            if (additionalData != null && additionalData.isNotEmpty()) {
                // This is merged after time_taken and device_type, so same-named keys replace
                // them. The voice counts added below replace any same-named keys from here.
                responseNode.setAll<ObjectNode>(appContainer.objectMapper.readValue(additionalData, ObjectNode::class.java))
            }

            // The voice fields appear only when at least one voice response was recorded.
            if (surveyRunTimeDetails.voiceResponseCount > 0) {
                responseNode
                    .put("voice_questions_answered", surveyRunTimeDetails.voiceResponseCount)
                    .put("recordings_with_pauses", surveyRunTimeDetails.voicePausedCount)
                    .put("re_recorded_voice_responses", surveyRunTimeDetails.voiceTrashedCount)
            }
            return rootNode.toString()
        } catch (e: IOException) {
            ZLog.exception(e)
            // This path returns null when additionalData is not valid JSON.
            return null
        }
    }

    open fun constructWSResponseForJS(response: JsResponse.WebServiceResponse): ObjectNode {
        val wsResponseNode = appContainer.objectMapper.createObjectNode()
        var wsResponse: JsonNode? = null
        var wsErrMsg: JsonNode? = null
        try {
            // Both fields must hold JSON text. If RESPONSE fails to parse, the shared try skips
            // SERVER_ERROR_MSG too, and both stay null.
            wsResponse = if (response.RESPONSE == null) null else appContainer.objectMapper.readTree(response.RESPONSE)
            if (response.SERVER_ERROR_MSG != null) {
                wsErrMsg = appContainer.objectMapper.readTree(response.SERVER_ERROR_MSG)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        wsResponseNode
                .put("SUCCESS", response.SUCCESS)
                .put("REQUEST_URL", response.REQUEST_URL)
                .put("REQUEST_ID", response.REQUEST_ID)
                .put("LOCAL_ERROR_MSG", response.LOCAL_ERROR_MSG)
                .put("RESPONSE_CODE", response.RESPONSE_CODE)
        // Jackson stores a null value as JSON null, so both keys are always present in the output.
        wsResponseNode.set<JsonNode>("RESPONSE", wsResponse)
        wsResponseNode.set<JsonNode>("SERVER_ERROR_MSG", wsErrMsg)
        return wsResponseNode
    }

    fun getJSWebServiceResponse(response: JsResponse.WebServiceResponse?): String {
        val rootNode = appContainer.objectMapper.createObjectNode()
        val wsResponseNode = rootNode.putObject("WS_RESPONSE")
        // A null response throws here and is not caught.
        wsResponseNode.setAll<ObjectNode>(constructWSResponseForJS(response!!))
        return rootNode.toString()
    }

    /** Builds the notification event JSON, appends it to the event backlog and returns it. */
    open fun getNotificationStatusData(eventType: Int?, serverDataJson: String?): String? {
        return try {
            var currentDataNode: ObjectNode
            val serverData = appContainer.objectMapper.readValue(serverDataJson, JsonNode::class.java)
            // asInt gives 0 for a missing pnId, so a missing or zero id returns null and leaves
            // the backlog untouched.
            val pushNotificationId = serverData.path("pnId").asInt()

            if (pushNotificationId == 0) {
                return null
            }


            val eventNode = appContainer.objectMapper.createObjectNode()
            eventNode
                .put("push_notification_id", pushNotificationId.toString())
                .put("event", eventType)
                .put("timestamp", System.currentTimeMillis())

            if (serverData.has("downloaded")) {
                // The downloaded and error values are copied exactly as the server data holds
                // them.
                eventNode.set<JsonNode>("DOWNLOADED_ZIP_LIST", serverData.path("downloaded"))
            }
            if (serverData.has("error")) {
                eventNode.set<JsonNode>("FAILED_ZIP_LIST", serverData.path("error"))
            }

            /* if notification event has back log, append new event to it.
                 * else, create new JSON with key "notifications" and a notification array.*/

            if (appContainer.notificationHandler.hasNotificationEventBacklog) {
                val backLogData = appContainer.notificationHandler.fetchNotificationEventBackLogData()

                // The stored backlog is parsed and the new event appended. withArray creates
                // "notifications" if the backlog lacks it.
                currentDataNode = appContainer.objectMapper.readValue(backLogData, ObjectNode::class.java)
                currentDataNode.withArray("notifications").add(eventNode)
            } else {
                currentDataNode = appContainer.objectMapper.createObjectNode()
                currentDataNode.putArray("notifications").add(eventNode)
            }
            appContainer.notificationHandler.addNotificationEventToBacklog(currentDataNode.toString())
            // The return value is the whole backlog document, including earlier events, not just
            // the new event.
            currentDataNode.toString()
        } catch (e: IOException) {
            ZLog.exception(e)
            null
        }
    }
}
