/*
 * Stand-in for the host platform: plain HTTP calls with java.net.http.
 */
package kd.bos.util;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public class HttpClientUtils {

    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    /** GETs the URL and returns the body; a status of 400 or more is an IOException. */
    public static String get(String url) throws IOException {
        return send(HttpRequest.newBuilder(URI.create(url)).GET().build());
    }

    /** POSTs the body as JSON with the given headers and returns the answer's body. */
    public static String post(String url, Map<String, String> header, Map<String, Object> body) throws IOException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
                .POST(HttpRequest.BodyPublishers.ofString(JSON.toJSONString(body)));
        if (header != null) {
            header.forEach(request::header);
        }
        return send(request.build());
    }

    private static String send(HttpRequest request) throws IOException {
        HttpResponse<String> response;
        try {
            response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted: " + request.uri(), e);
        }
        if (response.statusCode() >= 400) {
            throw new IOException("HTTP " + response.statusCode() + " from " + request.uri());
        }
        return response.body();
    }
}
