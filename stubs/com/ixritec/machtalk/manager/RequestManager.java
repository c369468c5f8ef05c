// Stand-in for the device-cloud SDK's HTTP client: JSON requests to the cloud API (Server.api)
// with the session token, run on worker threads.
package com.ixritec.machtalk.manager;

import android.text.TextUtils;

import com.ixritec.machtalk.bean.export.User;
import com.ixritec.machtalk.http.HttpCallback;
import com.ixritec.machtalk.http.core.FileDownload;
import com.ixritec.machtalk.util.GlobalState;
import com.ixritec.machtalk.util.Logger;
import com.ixritec.machtalk.util.Server;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class RequestManager {
    private static final String TAG = "RequestManager";
    static final String TIMEOUT = "{\"code\":\"-3003\",\"msg\":\"http请求超时\"}";
    static final String CONNECT_ERROR = "{\"code\":\"-3004\",\"msg\":\"http连接异常\"}";
    private static final RequestManager instance = new RequestManager();
    private final ExecutorService workers = Executors.newCachedThreadPool(daemonThreads(TAG));

    /** Worker threads that never keep the process alive. */
    public static ThreadFactory daemonThreads(final String name) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name);
                t.setDaemon(true);
                return t;
            }
        };
    }

    public static RequestManager getInstance() {
        return instance;
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(20000);
        return c;
    }

    private static JSONObject post(String path, JSONObject body, String token) throws IOException {
        HttpURLConnection c = open(Server.api + path);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        if (token != null) {
            c.setRequestProperty("token", token);
        }
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; in != null && (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
            String text = bytes.toString("UTF-8");
            try {
                return new JSONObject(text);
            } catch (JSONException e) {
                throw new IOException("bad reply " + c.getResponseCode() + ": " + text);
            }
        } finally {
            c.disconnect();
        }
    }

    /**
     * POSTs body to the API path and returns the reply ({"code":0,...} on success). When the cloud
     * answers "not signed in" (10002), signs in again once with the stored user and retries.
     */
    public JSONObject call(String path, JSONObject body) throws IOException {
        String used = GlobalState.token;
        JSONObject reply = post(path, body, used);
        User u = GlobalState.user;
        if (reply.optInt("code") != 10002 || TextUtils.isEmpty(u.getLoginName()) || TextUtils.isEmpty(u.getPassword())) {
            return reply;
        }
        synchronized (this) {
            if (Objects.equals(used, GlobalState.token)) {
                JSONObject login = MessageManager.getInstance().login(u.getLoginName(), u.getPassword(), u.getType().getValue(), true);
                if (login.optInt("code") != 0) {
                    if (login.optInt("code") > 0) {
                        MessageManager.getInstance().kickedOut(login.optString("msg"));
                    }
                    return login;
                }
            }
        }
        return post(path, body, GlobalState.token);
    }

    /** Runs call on a worker thread; onFailed gets the cloud's reply or a network error as JSON text. */
    public void request(final String path, final JSONObject body, final HttpCallback<JSONObject> callback) {
        workers.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject reply;
                try {
                    reply = call(path, body);
                } catch (IOException e) {
                    Logger.error(TAG, path + ": " + e);
                    callback.onFailed(e instanceof SocketTimeoutException ? TIMEOUT : CONNECT_ERROR);
                    return;
                }
                if (reply.optInt("code", -1) == 0) {
                    callback.onSuccess(reply);
                } else {
                    callback.onFailed(reply.toString());
                }
            }
        });
    }

    /** GETs url on a worker thread and hands the open stream to the callback. */
    public void downloadFile(final String url, final HttpCallback<FileDownload> callback) {
        workers.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection c = null;
                try {
                    c = open(url);
                    if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        callback.onFailed("{\"code\":\"" + c.getResponseCode() + "\",\"msg\":\"download failed\"}");
                        return;
                    }
                    try (InputStream in = c.getInputStream()) {
                        callback.onSuccess(new FileDownload(in));
                    }
                } catch (IOException e) {
                    Logger.error(TAG, url + ": " + e);
                    callback.onFailed(e instanceof SocketTimeoutException ? TIMEOUT : CONNECT_ERROR);
                } finally {
                    if (c != null) {
                        c.disconnect();
                    }
                }
            }
        });
    }

    /** Reports a device brand and model the catalog lacks; the answer reaches the listeners as a "report" event. */
    public void reportDeviceBrand(String brand, String model) {
        JSONObject body = new JSONObject();
        try {
            body.put("brand", brand).put("model", model);
        } catch (JSONException ignored) {
        }
        request("/v1/device/report", body, new HttpCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                MessageManager.getInstance().notifyListeners("report", data);
            }

            @Override
            public void onFailed(String error) {
                try {
                    MessageManager.getInstance().notifyListeners("report", new JSONObject(error));
                } catch (JSONException ignored) {
                }
            }
        });
    }
}
