/*
 * Fetches S3 upload settings for a survey from the server, caches them in the instance, and
 * uploads files to S3 with them, reporting each outcome through a Callback. getCredentials must
 * complete before sendFileToS3, because the upload reads the key pair and bucket that the response
 * handler caches. Once both keys and the bucket are cached, later getCredentials calls skip the
 * network and complete at once. They keep doing so until resetCredentials clears the cache. The
 * image and voice paths from the same response are exposed through getters.
 */
package com.elsario.zoomrx.util;

import android.content.Context;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.databind.JsonNode;
import com.elsario.zoomrx.AppContainerInterface;
import com.elsario.zoomrx.Constants;
import com.elsario.zoomrx.ZoomRxApp;
import com.elsario.zoomrx.log.ZLog;
import com.elsario.zoomrx.request.CustomStringRequest;

import java.io.File;
import java.io.IOException;

public class AWSUtil {
    /**
     * All five values come from one server response and are cleared together by resetCredentials.
     * They belong to the instance, so a new AWSUtil starts with an empty cache.
     */
    private String cachedAccessKey, cachedSecretKey, bucketName, voiceFilePath, imageFilePath;

    public void getCredentials(final ZoomRxApp application, String surveyId, final Callback callback) {
        final AppContainerInterface appContainer = application.getAppContainer();
        // Only the two keys and the bucket decide a cache hit; the voice and image paths are not
        // checked.
        if(cachedAccessKey != null && cachedSecretKey != null && bucketName != null) {
            if (callback != null) {
                callback.onCompleted();
            }
            return;
        }
        // This authenticated GET is only queued here, so the callback fires later from the
        // listeners below rather than from this method.
        CustomStringRequest request = new CustomStringRequest(application, Request.Method.GET, Constants.getFullUrl("surveys/getAwsS3Key/" + surveyId), "",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ZLog.Companion.debug("Get AWSUtil credentials request success");
                        try {
                            JsonNode node = appContainer.getObjectMapper().readValue(response, JsonNode.class);
                            // Jackson's path() never returns null, so a key missing from the JSON
                            // yields an empty string here, and an empty string still counts as
                            // cached in the check above.
                            cachedAccessKey = node.path("access_key").asText();
                            cachedSecretKey = node.path("secret_key").asText();
                            bucketName = node.path("bucket_name").asText();
                            voiceFilePath = node.path("voice_file_path").asText();
                            imageFilePath = node.path("image_file_path").asText();
                            if (callback != null) {
                                callback.onCompleted();
                            }
                        } catch (IOException e) {
                            // A malformed body is only logged, and neither onCompleted nor onError
                            // is called in that case.
                            ZLog.Companion.exception(e);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The status code is appended only when a response arrived, so a timeout or a lost
                // connection logs an empty code.
                String errorCode = "";
                if(error.networkResponse != null) {
                    errorCode += error.networkResponse.statusCode;
                }
                ZLog.Companion.error("Get AWSUtil credentials request failed. Error code : " + errorCode);
                if (callback != null) {
                    callback.onError();
                }
            }
        });
        // The tag lets the request queue cancel this request by name.
        request.setTag("get-aws-credential-request");
        request.setAuthenticateRequired(true);
        appContainer.getRequestHandler().addRequestToQueue(request);

    }

    public void sendFileToS3(ZoomRxApp app, String remoteTarget, File fileToSend, final Callback callback) {
        TransferObserver transferObserver;
        try {
            // This reads the cached key pair and bucket, so getCredentials must have completed
            // first. Any exception while building the client or starting the upload is printed and
            // reported through onError.
            BasicAWSCredentials credentials = new BasicAWSCredentials(cachedAccessKey, cachedSecretKey);
            AmazonS3Client client = new AmazonS3Client(credentials);
            // The "s3_endpoint" setting, when given, points the client at another S3 host.
            String endpoint = app.getSharedPreferences("appInfo", Context.MODE_PRIVATE).getString("s3_endpoint", null);
            if (endpoint != null) client.setEndpoint(endpoint);
            TransferUtility transferUtility = TransferUtility.builder().context(app).defaultBucket(bucketName)
                    .s3Client(client).build();
            // The object key joins the target and the file name; for example, target surveys/12
            // and file clip.m4a give surveys/12/clip.m4a in the default bucket.
            transferObserver = transferUtility.upload(remoteTarget + "/" + fileToSend.getName(), fileToSend);
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) callback.onError();
            return;
        }
        // Without a callback the upload still runs, just with no listener attached.
        if(callback == null) {
            return;
        }
        transferObserver.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                // Only end states are reported; in-progress and waiting states fall through with
                // no call.
                switch(state) {
                    case FAILED:
                    case CANCELED:
                        callback.onError();
                        break;
                    case COMPLETED:
                        callback.onCompleted();
                        break;
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                // This is a fraction from 0 to 1, not a percentage; for example, 512 of 2048 bytes
                // gives 0.25.
                float progress = bytesCurrent / (float) bytesTotal;
                callback.onFileUploadProgress(progress);
                ZLog.Companion.debug("uploading..." + progress);
            }

            @Override
            public void onError(int id, Exception ex) {
                ex.printStackTrace();
                callback.onError();
            }
        });
    }

    public String getImageFilePath() {
        return this.imageFilePath;
    }

    public String getVoiceFilePath() {
        return voiceFilePath;
    }

    /**
     * Clearing the keys and bucket makes the next getCredentials call fetch again instead of using
     * the cache.
     */
    public void resetCredentials() {
        cachedAccessKey = null;
        cachedSecretKey = null;
        bucketName = null;
        voiceFilePath = null;
        imageFilePath = null;
    }

    /**
     * getCredentials calls only onCompleted and onError; onFileUploadProgress is called only
     * during sendFileToS3.
     */
    public interface Callback {
        public void onError();
        public void onFileUploadProgress(float progress);
        public void onCompleted();
    }
}
