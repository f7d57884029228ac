package com.elsario.zoomrx;

/**
 * App-wide constants. SERVER_URL ends with '/', so paths are appended as they are; the change-URL
 * dialog replaces it and stores it in the "server_url" preference, which ZoomRxApp reads back at
 * start.
 */
public class Constants {
    public static String SERVER_URL = "https://api.example.com/";
    public static final String FCM_TOKEN_KEY = "fcm_token";

    public enum ServiceType {
        VOICE_RECORDING
    }

    /** The server's JSON form of the path, e.g. surveys/submit/12.json. */
    public static String getFullUrl(String path) {
        return getFullUrl(path, true);
    }

    /** Without isJson the path is sent as it is. */
    public static String getFullUrl(String path, boolean isJson) {
        return SERVER_URL + path + (isJson ? ".json" : "");
    }
}
