/*
 * Each WebSocket upgrade gets its own Upload listener, whose id comes from the users-wave-id
 * request header or else a random UUID. Each chunk is written so that it ends at its message's
 * offset, so chunks may arrive in any order or repeat. A message with neither data nor status 1000
 * gets no reply.
 */
package com.elsario.zoomrx.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.UUID;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the TV-recording upload server, which can't be had here: a WebSocket on localhost
 * that issues a users_wave_id, writes each chunk (offset after it, base64 data) into
 * tv/&lt;users_wave_id&gt;.amr in the data folder and acknowledges its offset, keeps the closing
 * message (duration, status 1000, additional_data) beside it as .json and answers offset -1 when
 * the recording is whole.
 */
public class TvUploadStub implements AutoCloseable {
    private static final ObjectMapper JSON = new ObjectMapper();
    private final MockWebServer server = new MockWebServer();
    private final Path folder;

    public TvUploadStub(Path data) throws IOException {
        folder = Files.createDirectories(data.resolve("tv"));
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String usersWaveId = request.getHeader("users-wave-id");
                return new MockResponse().withWebSocketUpgrade(new Upload(usersWaveId != null ? usersWaveId : UUID.randomUUID().toString()));
            }
        });
        server.start();
    }

    public String url() {
        return "ws://127.0.0.1:" + server.getPort() + "/";
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }

    private class Upload extends WebSocketListener {
        private final String usersWaveId;

        Upload(String usersWaveId) {
            this.usersWaveId = usersWaveId;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            webSocket.send(JSON.createObjectNode().put("users_wave_id", usersWaveId).toString());
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            try {
                JsonNode message = JSON.readTree(text);
                if (message.has("data")) {
                    byte[] chunk = Base64.getDecoder().decode(message.path("data").asText());
                    try (RandomAccessFile file = new RandomAccessFile(folder.resolve(usersWaveId + ".amr").toFile(), "rw")) {
                        file.seek(message.path("offset").asLong() - chunk.length);
                        file.write(chunk);
                    }
                    webSocket.send(JSON.createObjectNode().put("offset", message.path("offset").asLong()).toString());
                } else if (message.path("status").asInt() == 1000) {
                    Files.writeString(folder.resolve(usersWaveId + ".json"), text);
                    webSocket.send(JSON.createObjectNode().put("offset", -1).toString());
                }
            } catch (IOException e) {
                webSocket.close(1011, e.getMessage());
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(code, reason);
        }
    }
}
