/*
 * Sends POST and GET requests through a Volley queue and keeps two retry lists, one for native
 * requests and one for requests from the web layer. Both lists are loaded from file storage at
 * construction and written back in full after every change. A native request that fails with no
 * HTTP status and has sendLater set is stored. A later retry sends the head of a list and, on
 * success, removes it and sends the next entry, so a list drains one entry at a time until a send
 * fails or the list is empty. Both queue helpers give each request one attempt, a 60-second
 * timeout and no caching.
 */
package com.elsario.zoomrx.request

import android.util.Patterns
import android.webkit.URLUtil
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.elsario.zoomrx.AppContainerInterface
import com.elsario.zoomrx.Constants
import com.elsario.zoomrx.ZoomRxApp
import com.elsario.zoomrx.log.ZLog
import com.elsario.zoomrx.request.multipart.MultiPartRequest
import com.elsario.zoomrx.type.JsResponse.WebServiceRequest
import com.elsario.zoomrx.type.NativeWebRequest

open class RequestHandler constructor(
    private val appContext: ZoomRxApp,
    private val requestQueue: RequestQueue
) {

    private val appContainer: AppContainerInterface = appContext.appContainer

    /**
     * Loaded once at construction; if the file handler returns null, an empty list is used
     * instead. The list changes only through the save and remove methods below, which write the
     * whole list back under the same key.
     */
    private val jsWebServiceRetryList: ArrayList<WebServiceRequest> = appContainer.fileHandler
        .deSerializeObjectAsList(ArrayList::class.java, WebServiceRequest::class.java, "HWSOL", true) as ArrayList<WebServiceRequest>?
        ?: arrayListOf()
    private val nativeWebServiceRetryList: ArrayList<NativeWebRequest> = appContainer.fileHandler
        .deSerializeObjectAsList(ArrayList::class.java, NativeWebRequest::class.java, "NWSOL", true) as ArrayList<NativeWebRequest>?
        ?: arrayListOf()

    fun checkIfValidUrl(url: String) : Boolean {
        return Patterns.WEB_URL.matcher(url).matches() && URLUtil.isNetworkUrl(url)
    }

    open fun sendWsRequest(
        nativeWebRequest: NativeWebRequest, retryAlreadyFailedReq: Boolean, successCallback: (() -> Unit)? = null,
        failureCallback: (() -> Unit)? = null
    ) {

        val request = CustomStringRequest(
            appContext, Request.Method.POST,
            Constants.getFullUrl(
                nativeWebRequest.url,
                nativeWebRequest.url == "clients/updateDeviceInformation"
            ),
            nativeWebRequest.postData, { response ->

                removeNativeWebRequest(nativeWebRequest)
                // By this point the request has been removed from the stored list. If it was never
                // stored, the removal does nothing but the list is still written back.
                successCallback?.invoke()

                // retryFailedNativeRequests passes true here, so each successful retry sends the
                // next stored request and the chain continues through the list.
                if (retryAlreadyFailedReq) {
                    retryFailedNativeRequests()
                }
            },
            { error ->
                val errCode = error.networkResponse?.statusCode ?: 0
                // A status of 0 means no HTTP response arrived, for example a timeout or no
                // connection. Failures that do carry a server status are never stored, and the
                // failure callback runs in both cases.
                if (errCode == 0 && nativeWebRequest.sendLater) {
                    saveFailedNativeRequest(nativeWebRequest)
                }

                failureCallback?.invoke()

            }
        )
        //Send request without retry and set longer timeout
        request.tag = "native-request"
        request.setAuthenticateRequired(nativeWebRequest.authenticate)

        addRequestToQueue(request)
    }

    open fun nativeRequestOnFailureCallback(key: String?) {}

    open fun addRequestToQueue(request: CustomStringRequest) {
        // With zero retries and a zero backoff multiplier, Volley tries once and waits up to 60000
        // ms.
        request.retryPolicy = DefaultRetryPolicy(
            60000,
            0, 0f
        )
        request.setShouldCache(false)
        requestQueue.add(request)
    }

    open fun addRequestToQueue(request: MultiPartRequest) {
        request.retryPolicy = DefaultRetryPolicy(
            60000,
            0, 0f
        )
        request.setShouldCache(false)
        requestQueue.add(request)
    }

    fun startRequestQueue() {
        requestQueue.start()
    }

    fun stopRequestQueue() {
        requestQueue.stop()
    }

    fun cancelAllRequests() {
        // The predicate accepts every request, so all requests are cancelled whatever their tag.
        requestQueue.cancelAll { true }
    }

    fun cancelRequestWithTag(tag: String) {
        requestQueue.cancelAll(tag)
    }

    open fun retryFailedJSWebRequests() {
        // Only the head of the list is sent. On success it is removed, the response is parsed, and
        // the method calls itself for the next entry. On failure the chain stops and the entry
        // stays at the head for the next call.
        val webServiceRequest = getNextJSWebServiceRequest() ?: return
        // Any method other than "GET" is sent as POST.
        val method = if (webServiceRequest.REQUEST_METHOD == "GET") Request.Method.GET else Request.Method.POST
        val request = CustomStringRequest(appContext, method, Constants.SERVER_URL + webServiceRequest.URL,
            webServiceRequest.REQUEST_PAYLOAD,
            { response ->
                ZLog.debug("RETRY WS Request from JS success. URL: ${webServiceRequest.URL}")
                removeJSWebServiceRequest(webServiceRequest)
                appContainer.zrxJsonParser.parseHybridDataFromServer(response)
                retryFailedJSWebRequests()
            },
            { error ->
                ZLog.error("RETRY WS Request from JS failed. Error Code : ${error.networkResponse?.statusCode ?: ""}")
            }
        )

        request.tag = "WS_REQUEST_TAG"
        request.setAuthenticateRequired(webServiceRequest.AUTHENTICATION)

        addRequestToQueue(request)

    }

    open fun retryFailedNativeRequests() {
        val nativeWebRequest = getNextNativeWebRequest() ?: return
        sendWsRequest(nativeWebRequest, true)
    }

    open fun getNextJSWebServiceRequest(): WebServiceRequest? {
        return if (jsWebServiceRetryList.isEmpty()) null else jsWebServiceRetryList[0]
    }

    open fun saveFailedJSWebServiceRequest(webServiceRequest: WebServiceRequest) {
        jsWebServiceRetryList.add(webServiceRequest)
        appContainer.fileHandler.serializeObject(jsWebServiceRetryList, "HWSOL", true)
    }

    open fun removeJSWebServiceRequest(webServiceRequest: WebServiceRequest) {
        if (jsWebServiceRetryList.contains(webServiceRequest)) {
            jsWebServiceRetryList.remove(webServiceRequest)
            appContainer.fileHandler.serializeObject(jsWebServiceRetryList, "HWSOL", true)
        }
    }

    open fun getNextNativeWebRequest(): NativeWebRequest? {
        return if (nativeWebServiceRetryList.isEmpty()) null else nativeWebServiceRetryList[0]
    }

    open fun saveFailedNativeRequest(nativeWebRequest: NativeWebRequest) {
        // contains compares by equality. An equal request that is already stored is kept unless
        // overwrite is set; with overwrite, the first entry with the same url is removed and the
        // new one is appended at the end. A request equal to no stored entry is appended even if
        // another entry has the same url.
        if (nativeWebServiceRetryList.contains(nativeWebRequest)) {
            if (!nativeWebRequest.overwrite) return

            // The loop breaks right after remove, so it never goes on iterating over a list it has
            // just changed.
            for (req in nativeWebServiceRetryList) {
                if (req.url == nativeWebRequest.url) {
                    nativeWebServiceRetryList.remove(req)
                    break
                }
            }

        }

        nativeWebServiceRetryList.add(nativeWebRequest)
        appContainer.fileHandler.serializeObject(nativeWebServiceRetryList, "NWSOL", true)

    }

    open fun removeNativeWebRequest(nativeWebRequest: NativeWebRequest) {
        nativeWebServiceRetryList.remove(nativeWebRequest)
        appContainer.fileHandler.serializeObject(nativeWebServiceRetryList, "NWSOL", true)
    }
}
