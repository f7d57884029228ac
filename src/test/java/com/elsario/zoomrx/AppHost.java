package com.elsario.zoomrx;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.elsario.zoomrx.stub.AppServerStub;
import com.elsario.zoomrx.stub.S3Stub;
import com.elsario.zoomrx.stub.TvUploadStub;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Hosts the app as a device would: the server's stand-in on localhost with a copy of
 * stubs/server-data and the S3 stand-in beside it, the app's "server_url" and "s3_endpoint" settings
 * pointing at them, the launcher activity, and the
 * page's part of each WebView (its messages through the "android" interface, what the app sends
 * back through messageToJavascript).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = RecordingWebView.class)
public abstract class AppHost {
    static final ObjectMapper JSON = new ObjectMapper();
    protected AppServerStub server;
    protected S3Stub s3;
    protected TvUploadStub tvUpload;
    protected org.robolectric.android.controller.ServiceController<com.elsario.zoomrx.voice.VoiceRecorderService> recorderService;
    protected Path serverData;
    protected ActivityController<MainActivity> controller;

    @Before
    public void startServer() throws IOException {
        serverData = Files.createTempDirectory("server-data");
        try (Stream<Path> files = Files.walk(Path.of("stubs/server-data"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = serverData.resolve(Path.of("stubs/server-data").relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                }
            }
        }
        server = new AppServerStub(serverData, 0);
        s3 = new S3Stub(serverData, 0);
        tvUpload = new TvUploadStub(serverData);
        System.setProperty("tv_upload_url", tvUpload.url());
        System.setProperty("server_url", server.url());
        System.setProperty("s3_endpoint", s3.url());
        // The device's own identity, which CryptoUtil salts with.
        android.provider.Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // androidx.startup keeps its initializers done across tests; a new process runs this one for its own app.
        new com.elsario.zoomrx.initializer.AudioUtilInitializer().create(org.robolectric.RuntimeEnvironment.getApplication());
        RecordingWebView.SCRIPTS.clear();
        // Each test is a new app process: no recording or background download is left over.
        com.elsario.zoomrx.nativeQuestion.PerxceptVoiceQuestion.Companion.setCurrentQuestion(null);
        com.elsario.zoomrx.hybridZip.ZipDownloadUtil.Companion.setZipDownloadManager(null);
        com.elsario.zoomrx.hybridZip.ZipDownloadUtil.Companion.setZipDownloadingInBackground(false);
        if (Boolean.getBoolean("showLogs")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
    }

    @After
    public void stopServer() throws IOException {
        server.close();
        s3.close();
        tvUpload.close();
    }

    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Binds the app's recorder service as Android would, with unbinding reporting no disconnection. */
    protected void hostRecorderService() {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        recorderService = Robolectric.buildService(com.elsario.zoomrx.voice.VoiceRecorderService.class).create();
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new android.content.Intent(app, com.elsario.zoomrx.voice.VoiceRecorderService.class),
                new android.content.ComponentName(app, com.elsario.zoomrx.voice.VoiceRecorderService.class), recorderService.get().onBind(null));
    }

    /** Delivers the app's START to the bound recorder service. */
    protected void startRecorderService() {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        android.content.Intent[] start = new android.content.Intent[1];
        waitFor("the recorder service start", () -> {
            android.content.Intent next = shadowOf(app).getNextStartedService();
            if (next != null && "START".equals(next.getAction())) {
                start[0] = next;
            }
            return start[0] != null;
        });
        recorderService.withIntent(start[0]).startCommand(0, 1);
    }

    /** Runs the services the app asked the system to start, as Android would. */
    protected static void runStartedServices() {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        android.content.Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends android.app.Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Service.class);
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper until the condition holds, as the device's main thread would. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The WebView of the fragment in the given slot of the activity's stack. */
    protected WebView page(int slot) {
        return controller.get().fragmentStack[slot].getView().findViewById(controller.get().fragmentStack[slot].getWebviewId());
    }

    /** Waits for a dashboard in slot 1, plays its page's PAGE_LOADED and waits for it in front. */
    protected WebView dashboardLoaded() {
        MainActivity activity = controller.get();
        waitFor("a dashboard fragment", () -> activity.fragmentStack[1] instanceof DashboardFragment);
        WebView webView = page(1);
        send(webView, "{\"KEY\":\"PAGE_LOADED\",\"DATA\":{}}");
        waitFor("the dashboard in front", () -> activity.fragmentStack[0] instanceof DashboardFragment);
        return webView;
    }

    /** The page sends a message through android.returnResult. */
    protected static void send(WebView webView, String message) {
        try {
            Object bridge = ((RecordingWebView) Shadow.extract(webView)).getJavascriptInterface("android");
            Method returnResult = bridge.getClass().getMethod("returnResult", String.class);
            returnResult.setAccessible(true);
            returnResult.invoke(bridge, message);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the app sent to the pages through messageToJavascript, parsed. */
    protected static List<JsonNode> messages() {
        List<JsonNode> list = new ArrayList<>();
        for (String script : RecordingWebView.SCRIPTS) {
            if (script.startsWith("messageToJavascript(")) {
                try {
                    list.add(JSON.readTree(script.substring(20, script.length() - 1)));
                } catch (IOException e) {
                    list.add(JSON.getNodeFactory().textNode(script));
                }
            }
        }
        return list;
    }

    /** The last message to a page whose KEY, or top-level field, is the given key. */
    protected static JsonNode lastMessage(String key) {
        List<JsonNode> list = messages();
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).has(key) || key.equals(list.get(i).path("KEY").asText())) {
                return list.get(i);
            }
        }
        return null;
    }

    protected static boolean hasMessage(String key) {
        return messages().stream().anyMatch(m -> m.has(key) || key.equals(m.path("KEY").asText()));
    }

    /** What the server's stand-in received so far. */
    protected List<JsonNode> requests() {
        try {
            return server.received();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    protected List<String> receivedPaths() throws IOException {
        List<String> paths = new ArrayList<>();
        for (JsonNode entry : server.received()) {
            paths.add(entry.path("path").asText());
        }
        return paths;
    }
}
