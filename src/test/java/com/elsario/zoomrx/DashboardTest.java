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
        waitFor(replyKey, () -> messages().size() > before && lastMessage(replyKey) != null && messages().indexOf(lastMessage(replyKey)) >= before);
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

    private java.util.List<JsonNode> received(String path) {
        try {
            return server.received().stream().filter(r -> r.path("path").asText().equals(path)).collect(java.util.stream.Collectors.toList());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
