package com.elsario.zoomrx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;

import com.elsario.zoomrx.util.CryptoUtil;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class DashboardTest extends AppHost {
    private MainActivity activity;
    private WebView page;

    @Before
    public void startApp() {
        activity = launch();
        page = dashboardLoaded();
    }

    private JsonNode ask(String message, String replyKey) {
        int before = messages().size();
        send(page, message);
        waitFor(replyKey, () -> lastMessage(replyKey) != null && messages().lastIndexOf(lastMessage(replyKey)) >= before);
        return lastMessage(replyKey);
    }

    private void signIn() {
        ask("{\"KEY\":\"SAVE_LOGIN_CREDENTIALS\",\"DATA\":{\"EMAIL\":\"ana@example.com\",\"PASSWORD\":\"secret\",\"USER_ID\":\"101\",\"TOKEN\":\"tok-101\"}}", "SAVE_LOGIN_CREDENTIALS");
    }

    @Test
    public void signInIsStoredEncryptedReadBackAndCleared() {
        signIn();
        SharedPreferences prefs = activity.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        assertNotEquals("ana@example.com", prefs.getString("email", null));
        assertEquals("ana@example.com", new CryptoUtil().decrypt(activity, prefs.getString("email", null)));
        assertTrue(new File(activity.appContainer.getFileHandler().userDirPath).isDirectory());
        JsonNode credentials = ask("{\"KEY\":\"GET_CREDENTIALS\",\"DATA\":{}}", "GET_CREDENTIALS").path("DATA");
        assertEquals("101", credentials.path("USER_ID").asText());
        assertEquals("17", credentials.path("CLIENT_ID").asText());

        UserManager restarted = new UserManager((ZoomRxApp) activity.getApplication(), new CryptoUtil());
        assertEquals("ana@example.com", restarted.getEmail());
        assertEquals("tok-101", restarted.getToken());

        ask("{\"KEY\":\"CLEAR_CREDENTIALS\",\"DATA\":{}}", "CLEAR_CREDENTIALS");
        assertFalse(ask("{\"KEY\":\"GET_CREDENTIALS\",\"DATA\":{}}", "GET_CREDENTIALS").has("DATA"));
        assertEquals("17", prefs.getString("clientId", null));
    }

    @Test
    public void wsRequestIsProxiedAndHybridDataWrittenIntoUserFiles() throws Exception {
        signIn();
        JsonNode reply = ask("{\"KEY\":\"WS_REQUEST\",\"DATA\":{\"REQUEST_ID\":\"r1\",\"URL\":\"users/login.json\",\"REQUEST_METHOD\":\"POST\","
                + "\"REQUEST_PAYLOAD\":{\"email\":\"ana@example.com\",\"password\":\"secret\"},\"AUTHENTICATION\":true}}", "WS_RESPONSE").path("WS_RESPONSE");
        assertTrue(reply.path("SUCCESS").asBoolean());
        assertEquals("tok-101", reply.path("RESPONSE").path("TOKEN").asText());
        assertEquals("101", server.received().get(server.received().size() - 1).path("user").asText());
        assertTrue(new File(activity.appContainer.getFileHandler().userDirPath, "user.js").exists());
    }

    @Test
    public void wsRequestFailuresAnswerWithTheirCause() {
        JsonNode denied = ask("{\"KEY\":\"WS_REQUEST\",\"DATA\":{\"REQUEST_ID\":\"r2\",\"URL\":\"users/login.json\",\"REQUEST_METHOD\":\"POST\","
                + "\"REQUEST_PAYLOAD\":{\"email\":\"ana@example.com\",\"password\":\"wrong\"}}}", "WS_RESPONSE").path("DATA");
        assertEquals(401, denied.path("RESPONSE_CODE").asInt());
        assertEquals("Wrong e-mail or password", denied.path("SERVER_ERROR_MSG").path("error").path("message").asText());

        server.close();
        JsonNode unreachable = ask("{\"KEY\":\"WS_REQUEST\",\"DATA\":{\"REQUEST_ID\":\"r3\",\"URL\":\"users/login.json\",\"REQUEST_METHOD\":\"GET\"}}", "WS_RESPONSE").path("DATA");
        assertEquals("SERVER_NOT_REACHABLE", unreachable.path("LOCAL_ERROR_MSG").asText());
    }

    @Test
    public void requestMarkedSendLaterIsKeptOfflineAndSentInOrderWhenOnline() throws Exception {
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        int port = java.net.URI.create(server.url()).getPort();
        server.close();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onLost(connectivity.getActiveNetwork());
        }
        for (String id : new String[]{"a", "b"}) {
            JsonNode offline = ask("{\"KEY\":\"WS_REQUEST\",\"DATA\":{\"REQUEST_ID\":\"" + id + "\",\"URL\":\"users/saveJsonFile?n=" + id
                    + "\",\"REQUEST_METHOD\":\"POST\",\"REQUEST_PAYLOAD\":{\"n\":\"" + id + "\"},\"SEND_LATER_IF_OFFLINE\":true}}", "WS_RESPONSE").path("DATA");
            assertEquals("IS_OFFLINE", offline.path("LOCAL_ERROR_MSG").asText());
        }
        assertTrue(new File(activity.appContainer.getFileHandler().commonFilesDirPath, "HWSOL").length() > 0);

        server = new com.elsario.zoomrx.stub.AppServerStub(serverData, port);
        shadowOf(connectivity).setActiveNetworkInfo(online);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(connectivity.getActiveNetwork());
        }
        waitFor("both kept requests", () -> received("users/saveJsonFile").size() == 2);
        assertEquals("a", received("users/saveJsonFile").get(0).path("body").path("n").asText());
        assertEquals("b", received("users/saveJsonFile").get(1).path("body").path("n").asText());
        assertEquals("false", lastMessage("NETWORK_STATUS").path("DATA").path("IS_OFFLINE").asText());
    }

    @Test
    public void loadModuleDashboardOpensPageWithMessagesAndBackGoesToPage() {
        send(page, "{\"KEY\":\"LOAD_MODULE\",\"DATA\":{\"NAME\":\"DASHBOARD\",\"PAGE_TO_LOAD\":\"page2.html\",\"MESSAGE\":{\"GREETING\":{\"x\":1}}}}");
        WebView second = dashboardLoaded();
        assertNotEquals(page, second);
        assertTrue(shadowOf(second).getLastLoadedUrl().endsWith("hybridApp/page2.html"));
        assertEquals("{\"x\":1}", lastMessage("GREETING").path("DATA").path("GREETING").asText());

        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("BACK_PRESSED", messages().get(messages().size() - 1).path("KEY").asText());

        page = second;
        ask("{\"KEY\":\"EXIT_APP\",\"DATA\":{}}", "EXIT_APP");
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        ask("{\"KEY\":\"EXIT_APP\",\"DATA\":{}}", "EXIT_APP");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refreshPageReloadsTheDashboard() {
        ask("{\"KEY\":\"REFRESH_PAGE\",\"DATA\":{}}", "REFRESH_PAGE");
        assertEquals(1, shadowOf(page).getReloadInvocations());
        send(page, "{\"KEY\":\"PAGE_LOADED\",\"DATA\":{}}");
        assertEquals("WEBVIEW_TO_FOREGROUND", messages().get(messages().size() - 2).path("KEY").asText());
    }

    @Test
    public void pageServicesAnswerTheirMessages() throws Exception {
        ask("{\"KEY\":\"FILE_WRITE\",\"DATA\":{\"FILE\":\"notes.js\",\"DATA\":\"var N = 1;\",\"APP_SPECIFIC\":true}}", "FILE_WRITE");
        assertEquals("var N = 1;", Files.readString(new File(activity.appContainer.getFileHandler().commonFilesDirPath, "notes.js").toPath()));

        JsonNode device = ask("{\"KEY\":\"GET_DEVICE_DETAILS\",\"DATA\":{}}", "GET_DEVICE_DETAILS").path("DATA");
        assertTrue(device.path("user_agent").asText().startsWith("ZoomRx Android App-7.4.3"));
        assertEquals("17", device.path("client_id").asText());

        ask("{\"KEY\":\"STATUS_BAR\",\"DATA\":{\"COLOR\":[10,20,30],\"IS_DARK_COLOR\":true}}", "STATUS_BAR");
        assertEquals(android.graphics.Color.rgb(10, 20, 30), activity.getWindow().getStatusBarColor());

        ask("{\"KEY\":\"SCREEN_RECORDING\",\"DATA\":{\"ACTION\":\"START\",\"USER_IDENTIFIER\":\"101\",\"USER_PROPERTIES\":{\"plan\":\"pro\"}}}", "SCREEN_RECORDING");
        assertTrue(com.smartlook.sdk.smartlook.Smartlook.isRecording());
        assertEquals("pro", com.smartlook.sdk.smartlook.Smartlook.getUserProperties().getString("plan"));
        ask("{\"KEY\":\"SCREEN_RECORDING\",\"DATA\":{\"ACTION\":\"STOP\"}}", "SCREEN_RECORDING");
        assertFalse(com.smartlook.sdk.smartlook.Smartlook.isRecording());

        assertTrue(ask("{\"KEY\":\"NO_SUCH_KEY\",\"DATA\":{}}", "NO_SUCH_KEY").path("STATUS").path("SUCCESS").asBoolean());
    }

    @Test
    public void changeUrlStoresAValidUrlAndRefusesAnInvalidOne() {
        for (String url : new String[]{"not a url", "https://staging.example.com/"}) {
            send(page, "{\"KEY\":\"CHANGE_URL\",\"DATA\":{}}");
            android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((android.widget.EditText) shadowOf(dialog).getView()).setText(url);
            dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertEquals("Invalid url", ShadowToast.getTextOfLatestToast());
        assertEquals("https://staging.example.com/", activity.getSharedPreferences("appInfo", Context.MODE_PRIVATE).getString("server_url", null));
        assertEquals("https://staging.example.com/clients/check.json", Constants.getFullUrl("clients/check"));
    }

    @Test
    public void socialShareOpensChooserAndLogsTheChosenApp() throws Exception {
        ask("{\"KEY\":\"SOCIAL_SHARE\",\"DATA\":{\"TEXT\":\"Join me\",\"URL\":\"https://example.com/r/1\"}}", "SOCIAL_SHARE");
        android.content.Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_CHOOSER, chooser.getAction());
        android.content.Intent shared = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertEquals("Join me\nhttps://example.com/r/1", shared.getStringExtra(android.content.Intent.EXTRA_TEXT));

        // The system fills in the app the user picked and sends the chooser's callback.
        android.app.PendingIntent callback = android.app.PendingIntent.getBroadcast(activity, 0,
                new android.content.Intent(activity, com.elsario.zoomrx.receiver.ShareDialogCallbackReceiver.class),
                android.app.PendingIntent.FLAG_NO_CREATE | android.app.PendingIntent.FLAG_MUTABLE);
        callback.send(activity, 0, new android.content.Intent().putExtra(android.content.Intent.EXTRA_CHOSEN_COMPONENT,
                new android.content.ComponentName("com.example.chat", "com.example.chat.Share")));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag("ZLog").stream()
                .anyMatch(l -> String.valueOf(l.msg).contains("Selected app is: com.example.chat/com.example.chat.Share")));
    }

    @Test
    public void ratingPromptRunsTheReviewFlowAndLogsItsOutcome() {
        ask("{\"KEY\":\"ALERT\",\"DATA\":{\"ALERT_TYPE\":\"CUSTOM_RATING_PROMPT\"}}", "ALERT");
        // No Play Store here: the flow's request fails, and that outcome is what gets logged.
        waitFor("the review flow's outcome", () -> org.robolectric.shadows.ShadowLog.getLogsForTag("ZLog").stream()
                .anyMatch(l -> String.valueOf(l.msg).contains("Review Error")));
    }

    @Test
    public void backgroundAndForegroundAreToldAndVersionCheckedAgain() throws Exception {
        Files.writeString(serverData.resolve("zips.json"), "{\"hybridApp/7.4.3/zip_files/android/core.zip\": 1700000000, "
                + "\"hybridApp/7.4.3/zip_files/android/extra.zip\": " + (System.currentTimeMillis() / 1000 + 5) + "}");
        Files.createDirectories(serverData.resolve("hybridApp/7.4.3/zip_files/android/extra"));
        Files.writeString(serverData.resolve("hybridApp/7.4.3/zip_files/android/extra/extra.js"), "var EXTRA = 1;");
        controller.pause().stop();
        assertEquals("APP_TO_BACKGROUND", messages().get(messages().size() - 1).path("KEY").asText());
        Thread.sleep(1000);
        controller.start().resume();
        waitFor("DOWNLOADED_ZIP_LIST", () -> hasMessage("DOWNLOADED_ZIP_LIST"));
        assertTrue(hasMessage("APP_FROM_BACKGROUND"));
        assertEquals(2, received("clients/check.json").size());
        assertEquals("extra", lastMessage("DOWNLOADED_ZIP_LIST").path("DATA").path("DOWNLOADED_ZIP_LIST").get(0).asText());
        assertTrue(new File(activity.appContainer.getFileHandler().hybridDirPath, "extra.js").exists());
    }

    @Test
    public void recreatedActivityFindsItsDashboardAgain() {
        controller.recreate();
        MainActivity recreated = controller.get();
        assertTrue(recreated.fragmentStack[0] instanceof DashboardFragment);
        assertEquals("index.html", recreated.fragmentStack[0].getArguments().getString("pageToLoad"));
    }

    @Test
    public void fileChooserAnswersThePageWithPickedFilesOrNone() {
        android.net.Uri picked = android.net.Uri.parse("content://media/1");
        for (android.content.Intent result : new android.content.Intent[]{new android.content.Intent().setData(picked), null}) {
            android.net.Uri[][] answer = new android.net.Uri[1][];
            shadowOf(page).getWebChromeClient().onShowFileChooser(page, value -> answer[0] = value, new FileChooser());
            android.content.Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(android.content.Intent.ACTION_CHOOSER, request.getAction());
            shadowOf(activity).receiveResult(request, result == null ? android.app.Activity.RESULT_CANCELED : android.app.Activity.RESULT_OK, result);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(result == null ? 0 : 1, answer[0].length);
        }
    }

    private static class FileChooser extends android.webkit.WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[]{"*/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public android.content.Intent createIntent() { return null; }
    }

    private java.util.List<JsonNode> received(String path) {
        try {
            return server.received().stream().filter(r -> r.path("path").asText().equals(path)).collect(java.util.stream.Collectors.toList());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
