/*
 * Blocking GET and POST calls on one shared HttpClient that follows redirects except from HTTPS to
 * HTTP, reading each whole answer into bytes. Each call builds its request with request(), which
 * sets the timeout, and goes out through send(). A non-2xx status is returned, not thrown, so
 * callers must check ok().
 */
package com.torrelio.solana;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

/** Blocking HTTP calls on java.net.http. */
public final class Http {

    private static final HttpClient CLIENT = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();

    public record Response(int status, byte[] body) {
        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public boolean ok() {
            // Integer division maps 200 to 299 onto 2, so 204 is ok, while a 301 the client did
            // not follow is not.
            return status / 100 == 2;
        }
    }

    private Http() {}

    public static Response postJson(String url, String json, int timeoutMs) throws IOException, InterruptedException {
        return post(url, "application/json", json.getBytes(StandardCharsets.UTF_8), Map.of(), timeoutMs);
    }

    public static Response post(String url, String contentType, byte[] body, Map<String, String> headers, int timeoutMs)
            throws IOException, InterruptedException {
        // Content-Type is set first; a Content-Type in headers is added as a second value, not a
        // replacement, because header() adds.
        HttpRequest.Builder request = request(url, timeoutMs).header("Content-Type", contentType)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body));
        headers.forEach(request::header);
        return send(request);
    }

    public static Response get(String url, int timeoutMs) throws IOException, InterruptedException {
        return send(request(url, timeoutMs).GET());
    }

    private static HttpRequest.Builder request(String url, int timeoutMs) {
        return HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofMillis(timeoutMs));
    }

    private static Response send(HttpRequest.Builder request) throws IOException, InterruptedException {
        HttpResponse<byte[]> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        return new Response(response.statusCode(), response.body());
    }
}
