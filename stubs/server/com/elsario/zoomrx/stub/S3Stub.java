/*
 * Requests are handled one at a time. The access key is cut from the Authorization header and must
 * be a field of s3-keys.json, which is reread for every request. A PUT's content is then written
 * under s3/ and answered with its quoted MD5 as ETag.
 */
package com.elsario.zoomrx.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for Amazon S3, which can't be had here: takes the AWS SDK's object uploads (PUT
 * /bucket/key, plain or aws-chunked) into the data folder's s3/ folder, and refuses any access key
 * that the server's stand-in did not issue (its s3-keys.json).
 */
public class S3Stub implements AutoCloseable {
    private final Path data;
    private final HttpServer server;

    public S3Stub(Path data, int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        int credential = authorization.indexOf("Credential=");
        String accessKey = credential < 0 ? "" : authorization.substring(credential + 11, authorization.indexOf('/', credential));
        Path keys = data.resolve("s3-keys.json");
        JsonNode issued = Files.exists(keys) ? new ObjectMapper().readTree(keys.toFile()) : new ObjectMapper().createObjectNode();
        // Only the access key is checked. Unlike Amazon S3, this stub never verifies the request
        // signature, so any signature with an issued key passes.
        if (!issued.has(accessKey)) {
            send(exchange, 403, "<Error><Code>InvalidAccessKeyId</Code><Message>Unknown key " + accessKey + "</Message></Error>", null);
            return;
        }
        if (!exchange.getRequestMethod().equals("PUT")) {
            send(exchange, 405, "<Error><Code>MethodNotAllowed</Code></Error>", null);
            return;
        }
        String sha = String.valueOf(exchange.getRequestHeaders().getFirst("x-amz-content-sha256"));
        byte[] content = sha.startsWith("STREAMING-") ? unchunk(body) : body;
        Path target = data.resolve("s3").resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!target.startsWith(data.resolve("s3"))) {
            send(exchange, 400, "<Error><Code>InvalidURI</Code></Error>", null);
            return;
        }
        Files.createDirectories(target.getParent());
        Files.write(target, content);
        send(exchange, 200, "", "\"" + md5(content) + "\"");
    }

    /** The payload of an aws-chunked body: hex size;chunk-signature=... CRLF data CRLF, until size 0. */
    static byte[] unchunk(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int at = 0;
        while (at < body.length) {
            int lineEnd = at;
            while (body[lineEnd] != '\r') {
                lineEnd++;
            }
            String header = new String(body, at, lineEnd - at, StandardCharsets.ISO_8859_1);
            int size = Integer.parseInt(header.split(";")[0], 16);
            if (size == 0) {
                break;
            }
            out.write(body, lineEnd + 2, size);
            at = lineEnd + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static String md5(byte[] content) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(content)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, String body, String etag) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (etag != null) {
            exchange.getResponseHeaders().set("ETag", etag);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
