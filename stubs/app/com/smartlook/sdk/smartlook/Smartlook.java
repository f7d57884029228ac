package com.smartlook.sdk.smartlook;

import android.os.Bundle;

/**
 * Stand-in for the Smartlook screen-recording SDK, which no registry here serves: it records
 * nothing and uploads nothing, it only keeps the recording state, the user and the user properties
 * the app gives it.
 */
public final class Smartlook {
    private static String apiKey;
    private static boolean recording;
    private static String userIdentifier;
    private static final Bundle userProperties = new Bundle();

    private Smartlook() {
    }

    public static void setup(String key) {
        apiKey = key;
    }

    public static boolean isRecording() {
        return recording;
    }

    public static void startRecording() {
        recording = apiKey != null;
    }

    public static void stopRecording() {
        recording = false;
    }

    public static void unregisterBlacklistedClass(Class<?> type) {
        // Nothing is recorded, so no class is hidden from a recording.
    }

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static void setUserProperties(Bundle properties, boolean immutable) {
        userProperties.putAll(properties);
    }

    public static Bundle getUserProperties() {
        return userProperties;
    }
}
