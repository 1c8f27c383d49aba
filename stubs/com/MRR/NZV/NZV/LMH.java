// Stand-in for the REST client's adapter (a push service API client): it holds the API's base URL
// and access token and sends every call as JSON over HTTP on a background thread.
package com.MRR.NZV.NZV;

import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class LMH {
    private static final ExecutorService IO = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "rest-io");
        thread.setDaemon(true);
        return thread;
    });

    private final String baseUrl;
    private String accessToken;

    public LMH(Context context, String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /** True once a base URL is set; this is no network check. */
    public boolean isConnected() {
        return baseUrl != null;
    }

    public UFF createRepository(String name) {
        return new UFF(this, name);
    }

    /**
     * Sends {@code method baseUrl+path} with {@code body} (may be null) as JSON on an I/O thread and
     * calls back exactly once: onSuccess with the body of a 2xx answer, onError otherwise.
     */
    void request(String method, String path, Map<String, ?> body, com.MRR.NZV.MRR.NZV.NZV_2 callback) {
        IO.execute(() -> {
            String response;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
                connection.setRequestMethod(method);
                connection.setRequestProperty("Accept", "application/json");
                if (accessToken != null) {
                    connection.setRequestProperty("Authorization", accessToken);
                }
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(new JSONObject(body).toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                int status = connection.getResponseCode();
                InputStream in = status / 100 == 2 ? connection.getInputStream() : connection.getErrorStream();
                response = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                if (status / 100 != 2) {
                    throw new java.io.IOException(method + " " + path + ": HTTP " + status + " " + response);
                }
            } catch (Exception e) {
                callback.onError(e);
                return;
            }
            callback.onSuccess(response);
        });
    }
}
