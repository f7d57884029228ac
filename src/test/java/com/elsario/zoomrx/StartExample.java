package com.elsario.zoomrx;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

/**
 * The program's start: the server's stand-in, then ZoomRxApp and its launcher activity under
 * Robolectric, with the hybrid page's part played from a file of messages (-Dmessages=FILE, one
 * JSON message a line; by default stubs/start-messages.txt). Prints what the app sent to the pages
 * and what the stand-in received.
 */
public class StartExample extends AppHost {
    @Test
    public void start() throws Exception {
        System.out.println("Server stand-in at " + server.url());
        MainActivity activity = launch();
        dashboardLoaded();
        List<String> lines = Files.readAllLines(Path.of(System.getProperty("messages", "stubs/start-messages.txt")));
        for (String line : lines) {
            if (line.isBlank()) {
                continue;
            }
            System.out.println("page> " + line);
            send(page(0), line);
            for (int i = 0; i < 40; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(10);
            }
        }
        for (JsonNode message : messages()) {
            System.out.println("app to page> " + message);
        }
        for (JsonNode request : server.received()) {
            System.out.println("server received> " + request);
        }
        System.out.println("Front fragment: " + activity.fragmentStack[0].getClass().getSimpleName());
    }
}
