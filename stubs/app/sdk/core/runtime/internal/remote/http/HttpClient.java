// Stand-in for the remote-logging SDK's HTTP client (not served): JSON POSTs to a base URL given by the caller.
package app.sdk.core.runtime.internal.remote.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.sdk.core.runtime.internal.network.errors.RequestException;
import app.sdk.core.runtime.internal.network.errors.RetryableException;

public class HttpClient {
    private final URL baseUrl;
    private final String apiVersion;
    private final String apiKey;

    public HttpClient(URL baseUrl, String apiVersion, String apiKey) {
        this.baseUrl = baseUrl;
        this.apiVersion = apiVersion;
        this.apiKey = apiKey;
    }

    /** Posts body to baseUrl + path; sessionId below zero sends no session header. */
    public String post(String path, String body, long sessionId) throws RequestException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl, path).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("X-Api-Key", apiKey);
            connection.setRequestProperty("X-Api-Version", apiVersion);
            if (sessionId >= 0) connection.setRequestProperty("X-Session-Id", String.valueOf(sessionId));
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = stream.read(buffer)) > 0; ) response.write(buffer, 0, n);
                }
            }
            String text = response.toString("UTF-8");
            if (code >= 500) throw new RetryableException("HTTP " + code + " on " + path, null);
            if (code >= 400) throw new RequestException("HTTP " + code + " on " + path + ": " + text, null);
            return text;
        } catch (IOException e) {
            throw new RetryableException("No connection for " + path, e);
        }
    }
}
