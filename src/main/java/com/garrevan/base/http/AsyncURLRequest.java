/*
 * A single blocking HTTP call over HttpURLConnection. execute resets the outcome, builds the URL
 * or body, adds the optional token header and stores the body text on a 2xx status. isSuccess,
 * getResult, isNetworkError and getErrorMsg expose the outcome, and are only meaningful after
 * execute.
 */
package com.garrevan.base.http;

import android.text.TextUtils;

import com.garrevan.garrevan.manager.AppSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One HTTP request and its outcome; HttpUtil.execute runs it. GET puts the params in the query,
 * other methods send them as the body (JSON when they start with "{").
 */
public class AsyncURLRequest {
    private final String url, params, method;
    private boolean loadToken, success, networkError;
    private Object result;
    private String errorMsg;

    public AsyncURLRequest(String url, String params, String method) {
        this.url = url;
        this.params = params;
        // An empty or null method becomes GET. Other methods are upper-cased, so "post" matches
        // the checks in execute.
        this.method = TextUtils.isEmpty(method) ? "GET" : method.toUpperCase();
    }

    /** When set, the signed-in user's token goes in the "token" header. */
    public void setLoadToken(boolean loadToken) {
        this.loadToken = loadToken;
    }

    public void execute() {
        // Reset so the same object can run again without keeping the previous outcome.
        success = networkError = false;
        result = null;
        errorMsg = null;
        boolean get = "GET".equals(method);
        String target = url;
        if (get && !TextUtils.isEmpty(params)) {
            // Appends with & when the url already has a query. For example, "a?x=1" plus "y=2"
            // gives "a?x=1&y=2".
            target += (url.contains("?") ? "&" : "?") + params;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(target).openConnection();
            // Connecting and reading each wait at most 10 seconds. A timeout surfaces as an
            // IOException and so counts as a network error.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod(method);
            // With loadToken off, no header is sent. With it on, a null token also sends none.
            String token = loadToken ? AppSession.getToken() : null;
            if (token != null) {
                conn.setRequestProperty("token", token);
            }
            // A non-GET request with null params writes no body.
            if (!get && params != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", params.trim().startsWith("{")
                        ? "application/json; charset=utf-8" : "application/x-www-form-urlencoded");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(params.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = conn.getResponseCode();
            // Any 2xx counts as success, e.g. 204. Other codes set errorMsg such as "HTTP 404",
            // leave networkError false and skip reading the body.
            if (code / 100 == 2) {
                try (InputStream in = conn.getInputStream()) {
                    result = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                success = true;
            } else {
                errorMsg = "HTTP " + code;
            }
        } catch (IOException e) {
            // Connect, write and read failures all land here, and result stays null.
            networkError = true;
            errorMsg = e.getMessage();
        } finally {
            // Runs on success and failure alike, so an opened connection is always released.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public boolean isSuccess() {
        return success;
    }

    /** The response body (a String) after a successful request. */
    public Object getResult() {
        return result;
    }

    public boolean isNetworkError() {
        return networkError;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
