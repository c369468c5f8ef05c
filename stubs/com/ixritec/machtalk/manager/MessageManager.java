// Stand-in for the device-cloud SDK's message manager: signs in, keeps the push connection to the
// login server on its own thread (reconnecting), sends device commands and hands every pushed event
// to the registered listeners and to the service's MessageDispatchers.
package com.ixritec.machtalk.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ixritec.machtalk.bean.LoginStatus;
import com.ixritec.machtalk.bean.export.User;
import com.ixritec.machtalk.manager.message.channel.UpdateMessage;
import com.ixritec.machtalk.service.MessageDispatcher;
import com.ixritec.machtalk.socket.message.MenuMessage;
import com.ixritec.machtalk.util.GlobalState;
import com.ixritec.machtalk.util.Logger;
import com.ixritec.machtalk.util.Server;
import com.ixritec.machtalk.util.export.Constant;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageManager implements Runnable {
    private static final String TAG = "MessageManager";

    /** Receives pushed events: {"type": status | msg | progress | update | bind | kickout | report | connect, ...}. */
    public interface MsgListener {
        void onMessage(JSONObject msg);
    }

    public static final Map<String, String> settings = new HashMap<String, String>();
    private static final List<MsgListener> listeners = new CopyOnWriteArrayList<MsgListener>();
    private static MessageManager instance = new MessageManager();

    private final Object lock = new Object();
    private Thread thread;
    /** The session the current push connection signed in with. */
    private volatile String connectionToken;
    private volatile boolean stopped, paused, connected, loggingIn, enabled = true, autoReconnect = true;

    public static MessageManager getInstance() {
        return instance;
    }

    /** Replaces the instance by a fresh one (the old one is shut down). */
    public static synchronized void recreate() {
        instance.shutdown();
        instance = new MessageManager();
    }

    public void addListener(MsgListener listener) {
        listeners.add(listener);
    }

    public void removeAllListeners() {
        listeners.clear();
    }

    void notifyListeners(String type, JSONObject msg) {
        try {
            msg.put("type", type);
        } catch (JSONException ignored) {
        }
        for (MsgListener l : listeners) {
            l.onMessage(msg);
        }
    }

    // ---- thread ----

    /** Also replaces a thread that was shut down but has not ended yet (it ends on its own). */
    public synchronized void start() {
        if (!isAlive() || stopped) {
            stopped = false;
            thread = new Thread(this, TAG);
            thread.setDaemon(true);
            thread.start();
        }
    }

    public boolean isAlive() {
        return thread != null && thread.isAlive();
    }

    public boolean isRunning() {
        return isAlive() && !stopped;
    }

    public void restart() {
        ClientManager.getInstance().close();
        start();
    }

    public void shutdown() {
        stopped = true;
        ClientManager.getInstance().close();
        wake();
    }

    private void wake() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    private void sleep(long ms) {
        synchronized (lock) {
            try {
                lock.wait(ms);
            } catch (InterruptedException e) {
                stopped = true;
            }
        }
    }

    @Override
    public void run() {
        while (!stopped && thread == Thread.currentThread()) {
            String token = GlobalState.token;
            if (token == null || !enabled || paused || Server.loginAddr == null) {
                sleep(1000);
                continue;
            }
            connectionToken = token;
            try {
                BufferedReader in = ClientManager.getInstance().open(Server.loginAddr, Server.loginPort);
                ClientManager.getInstance().send(new JSONObject().put("cmd", "login").put("token", token).toString());
                for (String line; (line = in.readLine()) != null; ) {
                    onLine(line);
                }
            } catch (IOException | JSONException e) {
                Logger.error(TAG, "push connection: " + e);
            }
            ClientManager.getInstance().close();
            setConnected(false);
            if (!autoReconnect) {
                enabled = false;
            }
            sleep(1000);
        }
    }

    private void onLine(String line) throws JSONException {
        MessageDispatcher.dispatch(10000, line);
        JSONObject msg = new JSONObject(line);
        String type = msg.optString("type");
        boolean current = connectionToken.equals(GlobalState.token);
        if ("login".equals(type) && msg.optInt("code") == 0) {
            setConnected(current);
        } else if ("login".equals(type) || "kickout".equals(type)) {
            if (current) {
                kickedOut(msg.optString("msg"));
            }
        } else {
            notifyListeners(type, msg);
        }
    }

    private void setConnected(boolean value) {
        if (connected == value) {
            return;
        }
        connected = value;
        wake();
        try {
            notifyListeners("connect", new JSONObject().put("connected", value));
        } catch (JSONException ignored) {
        }
    }

    /**
     * The cloud ended this session (signed in elsewhere, or the stored sign-in is no longer valid).
     * Ignored once the stored sign-in is gone (the app clears it when it handles the kick-out).
     */
    public void kickedOut(String reason) {
        synchronized (this) {
            if (TextUtils.isEmpty(GlobalState.user.getPassword())) {
                return;
            }
            GlobalState.token = null;
        }
        ClientManager.getInstance().close();
        store("");
        try {
            notifyListeners("kickout", new JSONObject().put("msg", reason));
        } catch (JSONException ignored) {
        }
        MessageDispatcher.dispatch(10004, reason);
    }

    // ---- session ----

    /**
     * Signs in synchronously and, on success, fills GlobalState.user, opens the push connection and
     * waits (up to 5 s) for it. Returns the cloud's reply, or {"code":-1,"msg":...} on a network error.
     * Sign-ins run one at a time, with RequestManager's sign-in again, so the last one started wins.
     */
    public JSONObject login(String loginName, String password, int type, boolean autoLogin) {
        synchronized (RequestManager.getInstance()) {
            return signIn(loginName, password, type);
        }
    }

    private JSONObject signIn(String loginName, String password, int type) {
        loggingIn = true;
        GlobalState.token = null;
        ClientManager.getInstance().close();
        setConnected(false);
        try {
            JSONObject reply = RequestManager.getInstance().call("/v1/user/login",
                    new JSONObject().put("account", loginName).put("password", password));
            JSONObject u = reply.optJSONObject("user");
            if (reply.optInt("code") == 0 && u != null) {
                User user = GlobalState.user;
                user.setUid(u.optString("uid"));
                user.setOpenId(u.optString("uid"));
                user.setUsername(u.optString("username"));
                user.setLoginName(loginName);
                user.setNickname(u.optString("nickname"));
                user.setTelephone(u.optString("telephone"));
                user.setEmail(u.optString("email"));
                user.setAvatar(u.optString("avatar"));
                user.setPassword(password);
                user.setType(Constant.USER_LOGIN_TYPE.valueOf(type));
                GlobalState.token = reply.optString("token");
                store(password);
                enabled = true;
                start();
                wake();
                synchronized (lock) {
                    long end = System.currentTimeMillis() + 5000;
                    while (!connected && System.currentTimeMillis() < end) {
                        lock.wait(200);
                    }
                }
            }
            return reply;
        } catch (IOException | JSONException | InterruptedException e) {
            Logger.error(TAG, "login: " + e);
            return error(RequestManager.CONNECT_ERROR);
        } finally {
            loggingIn = false;
        }
    }

    private static JSONObject error(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public void login(User user, int type) {
        login(user.getLoginName(), user.getPassword(), type, true);
    }

    public LoginStatus getLoginStatus(String loginName) {
        boolean mine = loginName != null && loginName.equals(GlobalState.user.getLoginName());
        return new LoginStatus(mine && GlobalState.token != null, mine && connected);
    }

    public boolean isLoggingIn() {
        return loggingIn;
    }

    // ---- connection ----

    /** (Re)enables the push connection; loginAddr "host:port" replaces the login server when given. */
    public void connect(String loginAddr) {
        if (loginAddr != null && loginAddr.contains(":")) {
            Server.loginAddr = loginAddr.split(":")[0];
            Server.loginPort = Integer.parseInt(loginAddr.split(":")[1]);
        }
        enabled = true;
        start();
        wake();
    }

    /** Closes the push connection until connect or login is called again. */
    public void disconnect() {
        enabled = false;
        ClientManager.getInstance().close();
    }

    /** Drops the session and the push connection (sign-out). */
    public void disconnectAllConnections() {
        GlobalState.token = null;
        disconnect();
        store("");
    }

    /** Keeps the sign-in where CloudService restores it from ("" forgets the password). */
    private static void store(String password) {
        if (GlobalState.context != null) {
            User u = GlobalState.user;
            SharedPreferences.Editor editor = GlobalState.context.getSharedPreferences("machtalk_sp_service_file",
                    Context.MODE_PRIVATE).edit();
            editor.putString("username", u.getLoginName()).putString("userPassword", password)
                    .putInt("userType", u.getType().getValue()).apply();
        }
    }

    public void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isServerConnected() {
        return connected;
    }

    public void pause() {
        paused = true;
        ClientManager.getInstance().close();
    }

    public void resume() {
        paused = false;
        wake();
    }

    public void runInFront() {
        resume();
        queryAllDevStatus();
    }

    public void runInBackground() {
        Logger.info(TAG, "app in background, push connection kept");
    }

    public void runInBackGroud() {
        runInBackground();
    }

    public void recordRunningStatus(boolean background) {
        Logger.info(TAG, "running in background: " + background);
    }

    // ---- commands ----

    private void send(JSONObject cmd) {
        if (!ClientManager.getInstance().send(cmd.toString())) {
            Logger.error(TAG, "not connected, dropped " + cmd);
        }
    }

    /** Asks the cloud to push the status of every device of the user. */
    public void queryAllDevStatus() {
        try {
            send(new JSONObject().put("cmd", "query"));
        } catch (JSONException ignored) {
        }
    }

    /** Sets attributes of a device; keys and values may be comma-separated lists of the same length. */
    public void operateDevice(String deviceId, String key, String value) {
        try {
            String[] keys = key.split(","), values = value.split(",");
            JSONObject as = new JSONObject();
            for (int i = 0; i < keys.length && i < values.length; i++) {
                as.put(keys[i], values[i]);
            }
            send(new JSONObject().put("cmd", "opt").put("did", deviceId).put("as", as));
        } catch (JSONException ignored) {
        }
    }

    public void sendMsg(MenuMessage msg) {
        try {
            send(new JSONObject().put("cmd", "menu").put("did", msg.getDeviceId()).put("menu", msg.getCmd())
                    .put("step", msg.getStep()));
        } catch (JSONException ignored) {
        }
    }

    /** Starts a firmware update of the device; progress arrives as "progress" events. */
    public void sendMsg(UpdateMessage msg) {
        try {
            send(new JSONObject().put("cmd", "update").put("did", msg.getFrom()).put("otaType", msg.getOtaType()));
        } catch (JSONException ignored) {
        }
    }
}
