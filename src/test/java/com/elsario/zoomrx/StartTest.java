/*
 * Checks app start-up against the test server, which answers from JSON files under serverData.
 * Most tests rewrite one of these files (app.json for the version check, zips.json for the zip
 * list) before launch() to choose the server's reply. They then wait for a dialog, a request or a
 * message the app sends to its page. The private helpers at the end find the VIEW intent an
 * activity started, click a dialog button and run what the click posted, wait for the newest shown
 * alert, and wrap receivedPaths so lambdas can call it.
 */
package com.elsario.zoomrx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class StartTest extends AppHost {
    @Test
    public void firstStartChecksVersionDownloadsZipsAndLoadsDashboard() throws Exception {
        MainActivity activity = launch();
        WebView dashboard = dashboardLoaded();
        String hybridDir = activity.appContainer.getFileHandler().hybridDirPath;
        assertTrue(new File(hybridDir, "core.js").exists());
        // The whole request list, in order: the version check first, then the one zip. Any extra
        // request or a different order fails the test.
        assertEquals(List.of("clients/check.json", "hybridApp/7.4.3/zip_files/android/core.zip"), receivedPaths());
        // hybridDirPath is joined to index.html with no separator, so this passes only if the path
        // ends with its own slash.
        assertEquals("file://" + hybridDir + "index.html", shadowOf(dashboard).getLastLoadedUrl());
        assertFalse(dashboard.getSettings().getAllowUniversalAccessFromFileURLs());
        assertTrue(hasMessage("NETWORK_STATUS"));
    }

    @Test
    public void zipThatCannotBeHadIsRetriedThenReported() throws Exception {
        // Lists one zip that the test expects cannot be downloaded. Only its path and timestamp
        // are supplied.
        Files.writeString(serverData.resolve("zips.json"), "{\"hybridApp/7.4.3/zip_files/android/gone.zip\": 1700000000}");
        launch();
        dashboardLoaded();
        waitFor("the report", () -> paths().contains("users/saveJsonFile"));
        // Two requests for the zip means the first try plus one retry, made before the failure is
        // reported.
        assertEquals(2, paths().stream().filter(p -> p.endsWith("gone.zip")).count());
        JsonNode report = server.received().stream().filter(r -> r.path("path").asText().equals("users/saveJsonFile")).findFirst().get();
        // The report names the zip under FAILED_ZIP_LIST. Its first entry is the full zip path.
        assertEquals("hybridApp/7.4.3/zip_files/android/gone.zip", report.path("body").path("FAILED_ZIP_LIST").get(0).asText());
    }

    @Test
    public void optionalUpgradeOffersLaterAndGoesOn() throws Exception {
        // The minimum is 7.0.0 and the latest is 7.5.0, so the dialog offers the upgrade but still
        // has a negative button that lets start-up go on.
        Files.writeString(serverData.resolve("app.json"), "{\"min_version\": \"7.0.0\", \"latest_version\": \"7.5.0\", \"client_id\": \"17\"}");
        launch();
        AlertDialog alert = waitForAlert();
        assertTrue(shadowOf(alert).getMessage().toString().contains("7.5.0"));
        // Declining the upgrade must still lead to the dashboard. dashboardLoaded only returns
        // once the dashboard has loaded.
        click(alert, AlertDialog.BUTTON_NEGATIVE);
        dashboardLoaded();
    }

    @Test
    public void upgradeOpensStoreAndForcedUpgradeHasNoLater() throws Exception {
        // Minimum and latest are both 8.0.0, so the upgrade is forced and the negative button must
        // not be shown.
        Files.writeString(serverData.resolve("app.json"), "{\"min_version\": \"8.0.0\", \"latest_version\": \"8.0.0\"}");
        MainActivity activity = launch();
        AlertDialog alert = waitForAlert();
        assertFalse(alert.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
        click(alert, AlertDialog.BUTTON_POSITIVE);
        // The positive button opens the store listing by package id, and the launcher activity
        // finishes.
        assertTrue(startedView(activity).getDataString().contains("details?id=com.elsario.zoomrx"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void serverAlertShowsItsButton() throws Exception {
        // A server alert brings its own button label and URL, and the dialog's positive button
        // uses both.
        Files.writeString(serverData.resolve("app.json"), "{\"alert\": {\"message\": \"Please read our new terms\", \"type\": \"info\", \"button_name\": \"Read\", \"url\": \"https://example.com/terms\"}}");
        MainActivity activity = launch();
        AlertDialog alert = waitForAlert();
        assertEquals("Read", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        click(alert, AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://example.com/terms", startedView(activity).getDataString());
    }

    @Test
    public void maintenanceMessageIsKeptForAnOfflineStart() throws Exception {
        Files.writeString(serverData.resolve("app.json"), "{\"maintenance_message\": \"Back at noon\"}");
        launch();
        assertEquals("Back at noon", shadowOf(waitForAlert()).getMessage().toString());
        // The first activity is torn down and the dialog shadow is reset, so the second
        // waitForAlert cannot return the old dialog. Closing the server makes the second launch
        // offline, so the message must come from what the app kept.
        controller.pause().stop().destroy();
        ShadowAlertDialog.reset();
        server.close();
        launch();
        assertEquals("Back at noon", shadowOf(waitForAlert()).getMessage().toString());
    }

    @Test
    public void offlineStartGoesToDashboardAndChecksWhenOnline() throws Exception {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        // The active network is cleared to make the app see itself as offline. The old value is
        // kept in online so it can be restored later.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The port is saved before closing, so the server made again on it answers at the same URL
        // the app already uses.
        int port = java.net.URI.create(server.url()).getPort();
        server.close();
        MainActivity activity = launch();
        dashboardLoaded();
        // An offline start reaches the dashboard without downloading the hybrid bundle.
        assertFalse(new File(activity.appContainer.getFileHandler().hybridDirPath, "core.js").exists());
        server = new com.elsario.zoomrx.stub.AppServerStub(serverData, port);
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // The return of the network is signalled by calling each registered callback's onAvailable
        // directly.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(connectivity.getActiveNetwork());
        }
        waitFor("the version check", () -> paths().contains("clients/check.json"));
        // asBoolean(true) treats a missing IS_OFFLINE as offline, so only an explicit false counts
        // as back online.
        assertTrue(messages().stream().anyMatch(m -> m.path("KEY").asText().equals("NETWORK_STATUS") && !m.path("DATA").path("IS_OFFLINE").asBoolean(true)));
    }

    /**
     * Takes started intents one at a time and skips any that are not VIEW. It returns the first
     * VIEW intent, or null once none are left.
     */
    private static Intent startedView(MainActivity activity) {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && !Intent.ACTION_VIEW.equals(intent.getAction()));
        return intent;
    }

    private static void click(AlertDialog alert, int button) {
        alert.getButton(button).performClick();
        // idle() runs the work the click posted to the main looper, so the dialog's result has
        // happened before the caller asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private AlertDialog waitForAlert() {
        // The newest dialog must also be showing; a dismissed one from earlier does not count.
        waitFor("an alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * receivedPaths throws IOException, which lambdas given to waitFor cannot do, so the failure
     * becomes an AssertionError.
     */
    private List<String> paths() {
        try {
            return receivedPaths();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
