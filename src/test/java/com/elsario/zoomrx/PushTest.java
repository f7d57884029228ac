/*
 * Drives the push path end to end on the app hosted by AppHost, whose controller, server,
 * serverData and page helpers it reuses. Each push is a RemoteMessage handed to a newly created
 * FCMEventListener. Status reports are read back from the requests the server recorded for
 * updatePushStatus. The tests then check shown notifications, deeplink pages, backlogs, zip
 * downloads, tokens and log uploads. Work after a push is awaited with waitFor rather than assumed
 * to be done.
 */
package com.elsario.zoomrx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.elsario.zoomrx.fcm.FCMEventListener;
import com.elsario.zoomrx.fcm.NotificationDismissedReceiver;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

public class PushTest extends AppHost {
    /**
     * Metadata with pnId 41, no login needed and a survey deeplink with id 12; it also serves as a
     * tap's server_data and a dismissal's notificationData.
     */
    private static final String META = "{\"pnId\":41,\"require_login\":false,\"deeplink_details\":{\"page\":\"survey\",\"id\":12}}";

    /**
     * Adds only the keys that are non-null, so a null argument tests a message missing that key; a
     * fresh service is built and created for every push.
     */
    private void push(String notification, String meta) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        if (notification != null) {
            message.addData("notificationData", notification);
        }
        if (meta != null) {
            message.addData("notificationMetaData", meta);
        }
        Robolectric.buildService(FCMEventListener.class).create().get().onMessageReceived(message.build());
    }

    /**
     * Flattens the notifications arrays of every updatePushStatus request body into one list, in
     * the order the server received them.
     */
    private List<JsonNode> statuses() {
        try {
            return server.received().stream().filter(r -> r.path("path").asText().equals("sentPushNotifications/updatePushStatus"))
                    .flatMap(r -> java.util.stream.StreamSupport.stream(r.path("body").path("notifications").spliterator(), false))
                    .collect(Collectors.toList());
        } catch (java.io.IOException e) {
            // Wrapped unchecked so that statuses() can run inside the lambdas passed to waitFor.
            throw new AssertionError(e);
        }
    }

    /**
     * Launches, waits for the dashboard, then pauses and stops the activity so the app is in the
     * background; notification permission is granted only afterwards.
     */
    private void inBackground() {
        launch();
        dashboardLoaded();
        controller.pause().stop();
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test
    public void pushIsReportedAndShownOnTheUpdatesChannel() {
        inBackground();
        push("{\"title\":\"New survey\",\"body\":\"Tell us about your week\"}", META);
        // The push's status is awaited before the notification is read; the test expects a shown
        // push under notification id 1.
        waitFor("status 3", () -> statuses().stream().anyMatch(s -> s.path("event").asInt() == 3));
        Notification shown = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("ZoomRx-Updates", shown.getChannelId());
        assertEquals("New survey", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tell us about your week", shown.extras.getString(Notification.EXTRA_TEXT));
        // push_notification_id carries META's pnId, 41, as text.
        assertEquals("41", statuses().get(0).path("push_notification_id").asText());
    }

    /**
     * A sticky service notification is built before the push arrives, and the push must leave its
     * content intent alone.
     */
    @Test
    public void pushLeavesTheServiceNotificationItsOwnTap() throws Exception {
        inBackground();
        ZoomRxApp app = (ZoomRxApp) RuntimeEnvironment.getApplication();
        Notification service = app.getAppContainer().getNotificationHandler().buildStickyNotification(app,
                Constants.ServiceType.VOICE_RECORDING, R.string.audio_recording, R.drawable.microphone, null);
        push("{\"title\":\"New survey\",\"body\":\"Tell us about your week\"}", META);
        waitFor("the push shown", () -> shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1) != null);
        // Showing the push adds no notification_data extra to the service notification's own tap
        // intent.
        assertFalse(shadowOf(service.contentIntent).getSavedIntent().hasExtra("notification_data"));
    }

    /**
     * The first push comes while the activity is still in front and is only reported with event 7.
     * The rest come in the background, and of these only pnId 43 passes: unparseable metadata,
     * missing metadata and a login requirement without credentials all stop the other pushes.
     */
    @Test
    public void pushRulesDiscardInFrontAndNeedMetadataAndLogin() {
        launch();
        dashboardLoaded();
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        push("Plain text", META);
        waitFor("status 7", () -> statuses().stream().anyMatch(s -> s.path("event").asInt() == 7));
        controller.pause().stop();
        push("Plain text", "not json");
        push("Plain text", null);
        push("Plain text", "{\"pnId\":42,\"require_login\":true}");
        push("Plain text", "{\"pnId\":43,\"require_login\":false}");
        waitFor("status 3 of pnId 43", () -> statuses().stream().anyMatch(s -> s.path("push_notification_id").asText().equals("43")));
        // Only one notification exists, so the push sent in front was not shown either;
        // notificationData that is not JSON becomes the text as it stands.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals("Plain text", shadowOf(notifications).getNotification(1).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void unsentStatusStaysInTheBacklogUntilTheNextVersionCheck() throws Exception {
        inBackground();
        // The port is kept so that a new server can take the same address the app already uses.
        int port = java.net.URI.create(server.url()).getPort();
        // With the server closed, the status cannot be sent and must stay in the backlog.
        server.close();
        push("Plain text", META);
        MainActivity activity = controller.get();
        waitFor("the backlog", () -> activity.appContainer.getNotificationHandler().getHasNotificationEventBacklog());
        // A new server on the old port and data folder.
        server = new com.elsario.zoomrx.stub.AppServerStub(serverData, port);
        // Bringing the activity back to the front leads to the backlog being sent, then cleared.
        controller.start().resume();
        waitFor("the backlog sent", () -> statuses().stream().anyMatch(s -> s.path("event").asInt() == 3));
        waitFor("the backlog cleared", () -> !activity.appContainer.getNotificationHandler().getHasNotificationEventBacklog());
    }

    @Test
    public void zipsPushDownloadsInTheBackgroundAndReportsStatus8() throws Exception {
        inBackground();
        Files.createDirectories(serverData.resolve("hybridApp/7.5.0/zip_files/android/extra"));
        Files.writeString(serverData.resolve("hybridApp/7.5.0/zip_files/android/extra/extra.js"), "var EXTRA = 2;");
        // A timestamp 100 seconds past the current clock, so the zip counts as newer than the last
        // sync, which must be strictly earlier.
        long now = System.currentTimeMillis() / 1000 + 100;
        // No notificationData is set: a zips action downloads extra.zip of version 7.5.0 without
        // showing anything.
        push(null, "{\"pnId\":44,\"action\":\"zips\",\"version\":\"7.5.0\",\"serverTime\":" + now + ",\"timeStamps\":{\"extra.zip\":" + now + "}}");
        waitFor("status 8", () -> statuses().stream().anyMatch(s -> s.path("event").asInt() == 8));
        // The test expects extra.js, the file placed in the server's extra folder, to appear
        // unpacked in the hybrid folder.
        assertTrue(new File(controller.get().appContainer.getFileHandler().hybridDirPath, "extra.js").exists());
        assertTrue(received("hybridApp/7.5.0/zip_files/android/extra.zip"));
    }

    /**
     * A tap on a notification that launches the activity cold, with META as the tap's server_data.
     */
    @Test
    public void notificationTapAtColdStartOpensTheDeeplinkPage() {
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("from_notification", true).putExtra("server_data", META);
        controller = Robolectric.buildActivity(MainActivity.class, tap).setup();
        waitFor("status 4", () -> statuses().stream().anyMatch(s -> s.path("event").asInt() == 4));
        WebView deeplink = deeplinkPage();
        // The deeplink WebView loads the deeplink page of the hybrid app.
        assertTrue(shadowOf(deeplink).getLastLoadedUrl().endsWith("hybridApp/deeplink/index.html"));
        send(deeplink, "{\"KEY\":\"PAGE_LOADED\",\"DATA\":{}}");
        JsonNode link = lastMessage("DEEP_LINK").path("DATA");
        assertEquals("notification", link.path("type").asText());
        // Only after PAGE_LOADED does the page get DEEP_LINK, typed as notification and carrying
        // META's id 12.
        assertEquals(12, link.path("deeplink_details").path("id").asInt());
    }

    @Test
    public void linkFromABrowserReachesTheDeeplinkPage() {
        launch();
        dashboardLoaded();
        // The user taps the link in the browser: the app comes back to the front with it.
        controller.pause().stop();
        controller.start();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example.com/survey/12#start")));
        controller.resume();
        waitFor("DEEP_LINK_FLOW", () -> hasMessage("DEEP_LINK_FLOW"));
        // The dashboard page has to ask for the DEEP_LINK module before the deeplink page is
        // created.
        send(page(0), "{\"KEY\":\"LOAD_MODULE\",\"DATA\":{\"NAME\":\"DEEP_LINK\"}}");
        send(deeplinkPage(), "{\"KEY\":\"PAGE_LOADED\",\"DATA\":{}}");
        JsonNode link = lastMessage("DEEP_LINK").path("DATA");
        assertEquals("email", link.path("type").asText());
        assertEquals("//app.example.com/survey/12#start", link.path("deeplink_details").path("url").asText());
    }

    @Test
    public void dismissingANotificationReportsStatus5() {
        inBackground();
        // The receiver is called directly with the extras a dismissed notification carries.
        new NotificationDismissedReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent().putExtra("from_notification", true).putExtra("notificationData", META));
        waitFor("status 5", () -> statuses().stream().anyMatch(s -> s.path("event").asInt() == 5));
    }

    @Test
    public void newTokenIsStoredAndSentForASignedInUser() throws Exception {
        launch();
        WebView page = dashboardLoaded();
        // Signs user 101 in, so that a new token has a user to be sent for.
        send(page, "{\"KEY\":\"SAVE_LOGIN_CREDENTIALS\",\"DATA\":{\"EMAIL\":\"ana@example.com\",\"PASSWORD\":\"secret\",\"USER_ID\":\"101\",\"TOKEN\":\"tok-101\"}}");
        Robolectric.buildService(FCMEventListener.class).create().get().onNewToken("token-2");
        waitFor("the device information", () -> received("clients/updateDeviceInformation.json"));
        JsonNode sent = server.received().stream().filter(r -> r.path("path").asText().equals("clients/updateDeviceInformation.json")).findFirst().get();
        // The new token is sent as Client.device_token, and the request names user 101.
        assertEquals("token-2", sent.path("body").path("Client").path("device_token").asText());
        assertEquals("101", sent.path("user").asText());
    }

    @Test
    public void channelsExistAndNotificationPermissionIsAsked() {
        MainActivity activity = launch();
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // All three channels must exist after launch alone.
        for (String channel : new String[]{"ZoomRx-Updates", "ZoomRx-Service", "ZoomRx-Alerts"}) {
            assertNotNull(channel, notifications.getNotificationChannel(channel));
        }
        // POST_NOTIFICATIONS must be among the permissions the activity last requested.
        assertTrue(List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.POST_NOTIFICATIONS));
    }

    @Test
    public void logsRollInTheFilesFolderAndUploadsLogsPushSendsThem() throws Exception {
        inBackground();
        File logs = new File(RuntimeEnvironment.getApplication().getFilesDir(), "logs");
        // The current log must already hold data; on failure the message shows its length.
        assertTrue(String.valueOf(new File(logs, "ZLog-latest.log").length()), new File(logs, "ZLog-latest.log").length() > 0);
        send(page(0), "{\"KEY\":\"SAVE_LOGIN_CREDENTIALS\",\"DATA\":{\"EMAIL\":\"ana@example.com\",\"PASSWORD\":\"secret\",\"USER_ID\":\"101\",\"TOKEN\":\"tok-101\"}}");
        // An uploadLogs push has no notificationData, and it needs the sign-in above, since the
        // upload lands under that user's id, 101.
        push(null, "{\"pnId\":45,\"action\":\"uploadLogs\"}");
        waitFor("the logs", () -> Files.exists(serverData.resolve("uploads/logs/101/ZLog-latest.log")));
    }

    private WebView deeplinkPage() {
        BaseFragment front = controller.get().fragmentStack[0];
        // controller.get() is read anew on each poll, because the deeplink WebView on the front
        // fragment may appear only later.
        waitFor("the deeplink page", () -> controller.get().fragmentStack[0].deeplinkWebview != null);
        return controller.get().fragmentStack[0].deeplinkWebview;
    }

    /**
     * Checked against every path the server received, with its IOException made unchecked for use
     * in waitFor lambdas.
     */
    private boolean received(String path) {
        try {
            return receivedPaths().contains(path);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
