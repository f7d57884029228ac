/*
 * One synchronized handler serves every path, so requests are handled one at a time. Each request
 * is first appended to received.log, with any multipart parts parsed by file name or field name.
 * It is then checked against its User-Id and Token headers and routed by its path less any .json
 * suffix. A token that matches no user gives 401 before any route is tried, while a missing token
 * gives 401 only on the routes needsUser lists. Most errors, including a RuntimeException thrown
 * by a route, are answered with an error object holding message, code and name.
 */
package com.elsario.zoomrx.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the app's own web server, which can't be had here: the endpoints the app calls,
 * JSON over HTTP and multipart uploads, on localhost. Its state lives in a data folder:
 * app.json (versions, client id, maintenance or alert), users.json (users and their tokens),
 * zips.json (hybrid zip paths and their timestamps; each zip is the folder of its files at that path
 * less ".zip"), surveys/&lt;id&gt;.js (survey_json),
 * and what it received: received.log (one JSON line a request), uploads/ and s3-keys.json.
 */
public class AppServerStub implements AutoCloseable {
    private static final ObjectMapper JSON = new ObjectMapper();
    private final Path data;
    private final HttpServer server;

    public AppServerStub(Path data, int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** What the server received so far, one JSON object a request. */
    public List<JsonNode> received() throws IOException {
        List<JsonNode> list = new ArrayList<>();
        Path log = data.resolve("received.log");
        if (Files.exists(log)) {
            for (String line : Files.readAllLines(log)) {
                list.add(JSON.readTree(line));
            }
        }
        return list;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            byte[] body = exchange.getRequestBody().readAllBytes();
            String route = path.endsWith(".json") ? path.substring(0, path.length() - 5) : path;
            String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            Map<String, byte[]> parts = contentType.startsWith("multipart/form-data") ? multipart(contentType, body) : Map.of();
            record(exchange, path, body, parts);

            JsonNode user = user(exchange);
            if (user != null && user.isMissingNode()) {
                error(exchange, 401, "Invalid credentials", null);
            } else if (user == null && needsUser(route)) {
                error(exchange, 401, "Please sign in", null);
            } else if (exchange.getRequestMethod().equals("GET") && path.endsWith(".zip") && Files.isDirectory(data.resolve(route(path)))) {
                send(exchange, 200, zip(data.resolve(route(path))), "application/zip");
            } else if (route.equals("clients/check")) {
                check(exchange, JSON.readTree(body).path("Client"));
            } else if (route.equals("users/login")) {
                login(exchange, JSON.readTree(body));
            } else if (route.startsWith("surveys/view/")) {
                Path survey = data.resolve("surveys").resolve(route.substring("surveys/view/".length()) + ".js");
                if (Files.isRegularFile(survey)) {
                    sendJson(exchange, 200, JSON.createObjectNode().put("survey_json", Files.readString(survey)));
                } else {
                    error(exchange, 404, "Survey not found", null);
                }
            } else if (route.startsWith("surveys/getAwsS3Key/")) {
                issueS3Key(exchange, route.substring("surveys/getAwsS3Key/".length()));
            } else if (route.startsWith("surveys/uploadResponseFile/") || route.equals("users/uploadLogs")) {
                String folder = route.startsWith("surveys/") ? "surveys/" + route.split("/")[2] : "logs/" + user.path("user_id").asText();
                store(folder, parts);
                sendJson(exchange, 200, JSON.createObjectNode().put("status", "ok"));
            } else if (route.startsWith("surveys/submit/")) {
                submit(exchange, route.substring("surveys/submit/".length()), parts);
            } else if (List.of("users/saveJsonFile", "clients/updateMicPermission", "clients/updateDeviceInformation",
                    "sentPushNotifications/updatePushStatus", "users/setCustomRatingAlertData", "surveys/updatePCRUploadStatus").contains(route)) {
                sendJson(exchange, 200, JSON.createObjectNode().put("status", "ok"));
            } else {
                error(exchange, 404, "Not found: " + path, null);
            }
        } catch (RuntimeException e) {
            error(exchange, 500, String.valueOf(e), null);
        }
    }

    private static String route(String zipPath) {
        return zipPath.substring(0, zipPath.length() - 4);
    }

    /** A hybrid zip is kept as the folder of its files, zipped when asked for. */
    private static byte[] zip(Path folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes); var files = Files.walk(folder)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                out.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace('\\', '/')));
                out.write(Files.readAllBytes(file));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static boolean needsUser(String route) {
        return route.startsWith("surveys/getAwsS3Key/") || route.startsWith("surveys/submit/")
                || route.startsWith("surveys/uploadResponseFile/") || route.equals("surveys/updatePCRUploadStatus")
                || route.equals("users/uploadLogs") || route.equals("users/setCustomRatingAlertData");
    }

    /** The stored user the credentials name, null without credentials, a missing node for wrong ones. */
    private JsonNode user(HttpExchange exchange) throws IOException {
        String userId = exchange.getRequestHeaders().getFirst("User-Id");
        String token = exchange.getRequestHeaders().getFirst("Token");
        // Zip downloads name their user without a token: they count as unsigned.
        if (token == null) {
            return null;
        }
        for (JsonNode user : readJson("users.json", JSON.createArrayNode())) {
            if (user.path("user_id").asText().equals(userId) && user.path("token").asText().equals(token)) {
                return user;
            }
        }
        return JSON.missingNode();
    }

    private void check(HttpExchange exchange, JsonNode client) throws IOException {
        JsonNode app = readJson("app.json", JSON.createObjectNode());
        String version = client.path("app_version").asText();
        if (!app.path("maintenance_message").asText().isEmpty()) {
            error(exchange, 401, app.path("maintenance_message").asText(), JSON.createObjectNode().put("type", "maintenance"));
            return;
        }
        if (app.has("alert")) {
            JsonNode alert = app.get("alert");
            error(exchange, 401, alert.path("message").asText(), ((ObjectNode) alert.deepCopy()).without("message"));
            return;
        }
        if (compareVersions(version, app.path("min_version").asText("0")) < 0) {
            error(exchange, 401, "Please upgrade the app to version " + app.path("min_version").asText() + " to go on.", null);
            return;
        }
        long lastSync = client.path("last_sync_date").asLong();
        ObjectNode answer = JSON.createObjectNode()
                .put("server_time", System.currentTimeMillis() / 1000)
                .put("CLIENT_ID", app.path("client_id").asText())
                .put("message", compareVersions(version, app.path("latest_version").asText("0")) < 0
                        ? "Version " + app.path("latest_version").asText() + " is available." : "");
        ArrayNode newFiles = answer.putArray("new_files");
        Iterator<Map.Entry<String, JsonNode>> zips = readJson("zips.json", JSON.createObjectNode()).fields();
        while (zips.hasNext()) {
            Map.Entry<String, JsonNode> zip = zips.next();
            if (zip.getValue().asLong() > lastSync) {
                newFiles.add(zip.getKey());
            }
        }
        sendJson(exchange, 200, answer);
    }

    private void login(HttpExchange exchange, JsonNode request) throws IOException {
        for (JsonNode user : readJson("users.json", JSON.createArrayNode())) {
            if (user.path("email").asText().equals(request.path("email").asText())
                    && user.path("password").asText().equals(request.path("password").asText())) {
                ObjectNode answer = JSON.createObjectNode().put("USER_ID", user.path("user_id").asText())
                        .put("TOKEN", user.path("token").asText()).put("CLIENT_ID", user.path("client_id").asText());
                // The user's own data for the pages, written by the app into the user's files.
                answer.putObject("HYBRID_DATA").put("FILE_TO_WRITE", "user.js")
                        .put("DATA_TO_WRITE", "var USER = " + JSON.createObjectNode().put("email", user.path("email").asText()) + ";");
                sendJson(exchange, 200, answer);
                return;
            }
        }
        error(exchange, 401, "Wrong e-mail or password", null);
    }

    private void issueS3Key(HttpExchange exchange, String surveyId) throws IOException {
        ObjectNode keys = (ObjectNode) readJson("s3-keys.json", JSON.createObjectNode());
        String accessKey = "AKIA" + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
        ObjectNode key = keys.putObject(accessKey).put("secret_key", UUID.randomUUID().toString()).put("bucket_name", "survey-responses");
        Files.writeString(data.resolve("s3-keys.json"), keys.toString());
        sendJson(exchange, 200, JSON.createObjectNode().put("access_key", accessKey)
                .put("secret_key", key.path("secret_key").asText()).put("bucket_name", key.path("bucket_name").asText())
                .put("voice_file_path", "voice/" + surveyId).put("image_file_path", "images/" + surveyId));
    }

    /** Every file the survey names must have come with this submit, an earlier upload or S3. */
    private void submit(HttpExchange exchange, String surveyId, Map<String, byte[]> parts) throws IOException {
        store("surveys/" + surveyId, parts);
        ObjectNode missing = JSON.createObjectNode();
        String fileList = parts.containsKey("file_list") ? new String(parts.get("file_list"), StandardCharsets.UTF_8) : "";
        for (String name : fileList.split("\n")) {
            if (name.isEmpty() || Files.exists(data.resolve("uploads/surveys/" + surveyId).resolve(name)) || uploadedToS3(name)) {
                continue;
            }
            String base = name.substring(0, name.lastIndexOf('.'));
            missing.withArray(name.endsWith(".amr") ? "VOICE_FILES" : "IMAGE_FILES").add(base);
        }
        if (!missing.isEmpty()) {
            sendJson(exchange, 400, JSON.createObjectNode().set("MISSING_FILES", missing));
        } else if (!parts.containsKey("response.json")) {
            error(exchange, 400, "No response", null);
        } else {
            sendJson(exchange, 200, JSON.createObjectNode().put("PAGE_TO_LOAD", "index.html"));
        }
    }

    private boolean uploadedToS3(String name) throws IOException {
        Path s3 = data.resolve("s3");
        if (!Files.isDirectory(s3)) {
            return false;
        }
        try (var files = Files.walk(s3)) {
            return files.anyMatch(f -> f.getFileName().toString().equals(name));
        }
    }

    private void store(String folder, Map<String, byte[]> parts) throws IOException {
        Path dir = data.resolve("uploads").resolve(folder);
        Files.createDirectories(dir);
        for (Map.Entry<String, byte[]> part : parts.entrySet()) {
            if (!part.getKey().equals("file_list")) {
                Files.write(dir.resolve(Path.of(part.getKey()).getFileName()), part.getValue());
            }
        }
    }

    private void record(HttpExchange exchange, String path, byte[] body, Map<String, byte[]> parts) throws IOException {
        ObjectNode entry = JSON.createObjectNode().put("method", exchange.getRequestMethod()).put("path", path);
        URI uri = exchange.getRequestURI();
        if (uri.getQuery() != null) {
            entry.put("query", uri.getQuery());
        }
        entry.put("user", exchange.getRequestHeaders().getFirst("User-Id"));
        if (!parts.isEmpty()) {
            entry.putPOJO("parts", new ArrayList<>(parts.keySet()));
            if (parts.containsKey("response.json")) {
                entry.set("response", JSON.readTree(parts.get("response.json")));
            }
        } else if (body.length > 0) {
            String text = new String(body, StandardCharsets.UTF_8);
            try {
                entry.set("body", JSON.readTree(text));
            } catch (IOException notJson) {
                entry.put("body", text);
            }
        }
        Files.createDirectories(data);
        Files.writeString(data.resolve("received.log"), entry + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** The parts of a multipart/form-data body by file name, or by field name for plain fields. */
    static Map<String, byte[]> multipart(String contentType, byte[] body) {
        byte[] boundary = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new LinkedHashMap<>();
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headerStart = start + boundary.length + 2;
            int next = indexOf(body, boundary, headerStart);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            String name = headers.contains("filename=\"") ? between(headers, "filename=\"") : between(headers, "name=\"");
            byte[] content = new byte[next - 2 - (headerEnd + 4)];
            System.arraycopy(body, headerEnd + 4, content, 0, content.length);
            parts.put(name, content);
            start = next;
        }
        return parts;
    }

    private static String between(String text, String prefix) {
        int from = text.indexOf(prefix) + prefix.length();
        return text.substring(from, text.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i]) : 0, q = i < y.length ? Integer.parseInt(y[i]) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    private JsonNode readJson(String name, JsonNode fallback) throws IOException {
        Path file = data.resolve(name);
        return Files.exists(file) ? JSON.readTree(file.toFile()) : fallback;
    }

    /** The error body ZrxJsonParser.parseErrorMessage reads, with optional top-level fields. */
    private void error(HttpExchange exchange, int status, String message, JsonNode extra) throws IOException {
        ObjectNode body = JSON.createObjectNode();
        body.putObject("error").put("message", message).put("code", status).put("name", status == 401 ? "Unauthorized" : "Error");
        if (extra != null) {
            body.setAll((ObjectNode) extra);
        }
        sendJson(exchange, status, body);
    }

    private void sendJson(HttpExchange exchange, int status, JsonNode body) throws IOException {
        send(exchange, status, body.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
