// Stand-in for the device cloud the app talks to (accounts, simulated devices, families, scenes,
// messages, catalog, firmware and app versions, weather, web pages): JSON over HTTP (JDK
// HttpServer) plus a line-based JSON push channel over TCP. All state lives in memory.
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Run with {@code java cloud.CloudServer [httpPort pushPort]} (defaults 18360, 18361), or in-process
 * with {@link #start(int, int)}. Requests are {@code POST /v1/...} with a JSON body and the session in
 * header "token"; replies are {"code":0,...} or {"code":n,"msg":text}. The push channel takes one JSON
 * object a line: first {"cmd":"login","token":t}, then opt / menu / update / query commands; it sends
 * login, status, msg, progress, update (newer firmware), bind and kickout events.
 */
public class CloudServer {
    static class Fail extends Exception {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    static class Account {
        String uid, phone, password, nickname, avatar = "";
    }

    static class Device {
        String did, modelId, name, key, owner, version = "1.0.0";
        boolean online = true, virtual;
        long time;
        JSONObject attrs;
        final Map<String, Long> shares = new LinkedHashMap<>();
    }

    static class Relation {
        String from, to, fromName, toName;
        boolean accepted;
    }

    class Conn {
        final Socket socket;
        final PrintWriter out;
        String uid, token;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
        }

        synchronized void send(JSONObject m) {
            out.println(m);
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static final List<String> OPEN = List.of("/v1/user/check", "/v1/user/valcode", "/v1/user/submit",
            "/v1/user/login", "/v1/weather", "/v1/app/version", "/v1/app/mallHome");
    private static final String[][] PAGES = {
            {"mall", "商城", "<p>精选智能家居</p><a href='mall_base.html'>全部商品</a>"},
            {"mall_base", "全部商品", "<ul><li>智能插座</li><li>空调伴侣</li><li>温湿度计</li></ul>"},
            {"question", "常见问题", "<p>设备离线：请检查路由器与设备电源。</p>"},
            {"help", "使用帮助", "<p>在首页点击添加设备，按引导完成配网。</p>"},
            {"register", "用户服务协议", "<p>使用本应用即表示同意本协议。</p>"},
            {"data_private", "隐私政策", "<p>我们只保存提供服务所需的数据。</p>"},
            {"panel", "设备", "<h3 id='n'></h3><div id='s'></div>"
                    + "<p><input id='k' value='1' size='3'> <input id='v' value='1' size='5'>"
                    + " <button onclick=\"deviceJs.opt(k.value,v.value)\">设置</button></p>"
                    + "<p><button onclick='deviceJs.editName()'>重命名</button> <button onclick='deviceJs.shareDevice()'>分享</button>"
                    + " <button onclick='deviceJs.upgrade()'>升级</button> <button onclick='deviceJs.deleteDevice()'>删除</button>"
                    + " <button onclick=\"deviceJs.about(location.origin+'/web/help.html',location.origin+'/web/question.html','true','true')\">关于</button></p>"
                    + "<script>function updateStatus(s){var h='';for(var a in s){h+='<p>'+a+': '+s[a]+'</p>';}"
                    + "document.getElementById('s').innerHTML=h;}"
                    + "document.getElementById('n').innerText=deviceJs.getDeviceName();"
                    + "updateStatus(JSON.parse(deviceJs.query()||'{}'));</script>"}};

    private HttpServer http;
    private ServerSocket push;
    private final ScheduledExecutorService timer = Executors.newScheduledThreadPool(1, CloudServer::daemon);
    private final Random random = new Random();
    private String base;
    private int nextId = 1;
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Account> tokens = new HashMap<>();
    final Map<String, String> codes = new HashMap<>();
    final Map<String, Device> devices = new LinkedHashMap<>();
    final Map<String, String> shareKeys = new HashMap<>();
    final Map<String, byte[]> avatars = new HashMap<>();
    final Map<String, List<JSONObject>> groups = new HashMap<>(), scenes = new HashMap<>(),
            records = new HashMap<>(), inbox = new HashMap<>(), pending = new HashMap<>();
    final List<Relation> relations = new ArrayList<>();
    final List<JSONObject> feedback = new ArrayList<>(), reports = new ArrayList<>();
    final Map<String, String[]> weather = new HashMap<>();
    final String[] appVersion = {"1.1.0", "修复已知问题，提升稳定性", "0"};
    final List<Conn> conns = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 18360;
        int pushPort = args.length > 1 ? Integer.parseInt(args[1]) : 18361;
        start(httpPort, pushPort);
        System.out.println("cloud stand-in: http://127.0.0.1:" + httpPort + ", push 127.0.0.1:" + pushPort);
    }

    public static CloudServer start(int httpPort, int pushPort) throws IOException {
        CloudServer s = new CloudServer();
        InetAddress local = InetAddress.getLoopbackAddress();
        s.weather.put("CN101010100", new String[]{"45%", "35"});
        s.weather.put("101010100", new String[]{"45%", "35"});
        s.http = HttpServer.create(new InetSocketAddress(local, httpPort), 0);
        s.http.setExecutor(Executors.newCachedThreadPool(CloudServer::daemon));
        s.http.createContext("/", s::handle);
        s.http.start();
        s.push = new ServerSocket(pushPort, 50, local);
        daemon(s::accept).start();
        return s;
    }

    public void stop() {
        http.stop(0);
        timer.shutdownNow();
        try {
            push.close();
        } catch (IOException ignored) {
        }
        for (Conn c : conns) {
            c.close();
        }
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "cloud");
        t.setDaemon(true);
        return t;
    }

    // ---- state access for tests and the start command ----

    /** The last verification code sent to the phone, or null. */
    public synchronized String lastCode(String phone) {
        return codes.get(phone);
    }

    /** Creates an account; password as the app sends it (its encrypted form). Returns the uid. */
    public synchronized String addAccount(String phone, String password) {
        Account a = new Account();
        a.uid = "u" + (nextId++);
        a.phone = phone;
        a.password = password;
        a.nickname = "用户" + phone.substring(Math.max(0, phone.length() - 4));
        accounts.put(phone, a);
        return a.uid;
    }

    /** Creates a simulated device of the model, bound to ownerPhone's account when given. Returns its id. */
    public synchronized String addDevice(String modelId, String ownerPhone, boolean virtual) throws Exception {
        Device d = newDevice(modelId, null);
        d.virtual = virtual;
        if (ownerPhone != null) {
            d.owner = accounts.get(ownerPhone).uid;
            d.time = System.currentTimeMillis();
        }
        return d.did;
    }

    /** Sets a device attribute as if the device changed it, pushing the status and running scenes. */
    public synchronized void setDeviceAttr(String did, String key, String value) throws JSONException {
        setAttrs(devices.get(did), new JSONObject().put(key, value), 0);
    }

    /** Sends an official notice to the account's message list. */
    public synchronized void pushMessage(String phone, String title, String content) throws JSONException {
        pushMsg(accounts.get(phone).uid, o("type", "typeOfficial", "officialId", "notice", "title", title, "content", content));
    }

    /**
     * Tells the device's users that newer firmware is out for it (when the catalog's is newer than
     * the device's): cancel 1 lets them put it off, any other value forces it.
     */
    public synchronized void offerUpdate(String did, int cancel) throws JSONException {
        Device d = devices.get(did);
        JSONObject fw = Catalog.model(d.modelId).optJSONObject("firmware");
        if (fw.optString("version").compareTo(d.version) > 0) {
            for (String uid : viewers(d)) {
                push(uid, o("type", "update", "from", d.did, "name", d.name, "newVersion", fw.optString("version"),
                        "info", fw.optString("info"), "cancel", cancel));
            }
        }
    }

    public synchronized void setWeather(String city, String humidity, String pm25) {
        weather.put(city, new String[]{humidity, pm25});
    }

    public synchronized List<JSONObject> feedback() {
        return new ArrayList<>(feedback);
    }

    public synchronized List<JSONObject> reports() {
        return new ArrayList<>(reports);
    }

    public synchronized JSONObject device(String did) throws JSONException {
        Device d = devices.get(did);
        return d == null ? null : devJson(d);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            if (path.startsWith("/web/") || path.startsWith("/v1/app/catalog/") || path.startsWith("/v1/downloadApp/")) {
                file(ex, path, host);
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            JSONObject in = body.startsWith("{") ? new JSONObject(body) : new JSONObject();
            String query = ex.getRequestURI().getRawQuery() + (body.startsWith("{") ? "" : "&" + body);
            for (String kv : query.split("&")) {
                String[] p = kv.split("=", 2);
                if (!kv.isEmpty() && !kv.equals("null")) {
                    in.put(p[0], p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
                }
            }
            JSONObject out;
            synchronized (this) {
                base = "http://" + host;
                try {
                    out = route(path, in, ex.getRequestHeaders().getFirst("token"));
                } catch (Fail f) {
                    out = o("code", f.code, "msg", f.getMessage());
                }
            }
            reply(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private void file(HttpExchange ex, String path, String host) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        byte[] avatar;
        synchronized (this) {
            avatar = avatars.get(name);
        }
        if (path.startsWith("/v1/app/catalog/") && name.endsWith(".zip")) {
            reply(ex, 200, "application/zip", Catalog.zip(name.substring(0, name.length() - 4)));
        } else if (path.startsWith("/v1/downloadApp/page/")) {
            reply(ex, 200, "text/html; charset=utf-8", html("下载应用", "<a href='http://" + host
                    + "/v1/downloadApp/" + name + "'>下载 " + appVersion[0] + "</a>"));
        } else if (path.startsWith("/v1/downloadApp/")) {
            reply(ex, 200, "application/vnd.android.package-archive",
                    ("stand-in apk " + name + " " + appVersion[0]).getBytes(StandardCharsets.UTF_8));
        } else if (avatar != null) {
            reply(ex, 200, "image/png", avatar);
        } else if (name.endsWith(".png")) {
            reply(ex, 200, "image/png", Catalog.png(name));
        } else {
            for (String[] page : PAGES) {
                if (name.equals(page[0] + ".html")) {
                    reply(ex, 200, "text/html; charset=utf-8", html(page[1], page[2]));
                    return;
                }
            }
            reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static byte[] html(String title, String body) {
        return ("<!DOCTYPE html><html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width'>"
                + "<title>" + title + "</title></head><body><h2>" + title + "</h2>" + body + "</body></html>")
                .getBytes(StandardCharsets.UTF_8);
    }

    static JSONObject o(Object... kv) throws JSONException {
        JSONObject j = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            j.put((String) kv[i], kv[i + 1]);
        }
        return j;
    }

    private static JSONObject ok() throws JSONException {
        return o("code", 0);
    }

    private static Account need(Account me) throws Fail {
        if (me == null) {
            throw new Fail(10002, "请先登录");
        }
        return me;
    }

    private static <T> List<T> list(Map<String, List<T>> map, String key) {
        return map.computeIfAbsent(key, k -> new ArrayList<>());
    }

    private JSONObject route(String path, JSONObject in, String token) throws Exception {
        Account me = tokens.get(token);
        if (!OPEN.contains(path)) {
            need(me);
        }
        String phone = in.optString("phone"), did = in.optString("did"), fuid = in.optString("fuid");
        switch (path) {
            case "/v1/user/check":
                if (accounts.containsKey(in.optString("account"))) {
                    throw new Fail(10001, "账号已存在");
                }
                return ok();
            case "/v1/user/valcode": {
                boolean exists = accounts.containsKey(phone);
                if (in.optString("type").endsWith("RESET_PASSWORD") != exists) {
                    throw exists ? new Fail(10001, "账号已存在") : new Fail(10005, "账号不存在");
                }
                codes.put(phone, String.format("%06d", random.nextInt(1000000)));
                return ok();
            }
            case "/v1/user/submit": {
                if (!in.optString("code").equals(codes.get(phone))) {
                    throw new Fail(10004, "验证码错误");
                }
                int oper = in.optInt("operType", 1);
                if (oper != 2 && accounts.containsKey(phone)) {
                    throw new Fail(10001, "账号已存在");
                }
                codes.remove(phone);
                if (oper == 1) {
                    addAccount(phone, in.optString("password"));
                } else if (oper == 2) {
                    accounts.get(phone).password = in.optString("password");
                } else {
                    accounts.remove(need(me).phone);
                    me.phone = phone;
                    accounts.put(phone, me);
                }
                return ok();
            }
            case "/v1/user/login": {
                Account a = accounts.get(in.optString("account"));
                if (a == null || !a.password.equals(in.optString("password"))) {
                    throw new Fail(10003, "账号或密码错误");
                }
                endSessions(a.uid, null, "您的账号已在其他设备登录");
                String session = UUID.randomUUID().toString();
                tokens.put(session, a);
                return ok().put("token", session).put("user", userJson(a));
            }
            case "/v1/user/logout":
                endSessions(me.uid, token, null);
                return ok();
            case "/v1/user/info":
                return ok().put("user", userJson(need(me)));
            case "/v1/user/password":
                if (!me.password.equals(in.optString("old"))) {
                    throw new Fail(10006, "原密码错误");
                }
                me.password = in.optString("new");
                return ok();
            case "/v1/user/avatar":
                avatars.put(me.uid + ".png", Base64.getMimeDecoder().decode(in.optString("data")));
                me.avatar = base + "/web/avatar/" + me.uid + ".png";
                return ok().put("avatar", me.avatar);
            case "/v1/weather": {
                String[] w = weather.get(in.optString("city"));
                if (w == null) {
                    throw new Fail(10020, "未知城市");
                }
                return ok().put("now", o("sd", w[0], "aqiDetail", o("pm2_5", w[1])));
            }
            case "/v1/device/list": {
                JSONArray arr = new JSONArray();
                for (Device d : devices.values()) {
                    if (d.owner != null && (d.owner.equals(me.uid) || d.shares.containsKey(me.uid))) {
                        arr.put(devJson(d));
                    }
                }
                return ok().put("devices", arr);
            }
            case "/v1/device/info":
                return ok().put("device", devJson(visible(me, did)));
            case "/v1/device/bindCode": {
                Device d = devices.get(in.optString("code").replaceFirst("^bind:", ""));
                if (d == null) {
                    throw new Fail(10076, "无效的设备码");
                }
                return bind(me, d);
            }
            case "/v1/device/bind": {
                // a keyed code sends the time signed with the device key; a dongle sends its model
                Device d = devices.get(did);
                if (!in.optString("time").isEmpty()
                        && (d == null || !crypt("HmacSHA256", d.key, in.optString("time")).equals(in.optString("third")))) {
                    throw new Fail(10076, "无效的设备码");
                }
                return bind(me, d != null ? d : newDevice(in.optString("third"), did));
            }
            case "/v1/device/bindWifi": {
                Device found = devices.get(did);
                Device d = found != null ? found : newDevice(in.optString("model"), null);
                // the simulated device joins the Wi-Fi and reports its binding a moment later
                timer.schedule(() -> bindLater(me, d), 300, TimeUnit.MILLISECONDS);
                return ok().put("did", d.did);
            }
            case "/v1/device/rename":
                owned(me, did).name = in.optString("name");
                return ok();
            case "/v1/device/delete": {
                Device d = visible(me, did);
                if (me.uid.equals(d.owner)) {
                    unbind(d, "unbind");
                } else {
                    d.shares.remove(me.uid);
                }
                return ok();
            }
            case "/v1/device/reset": {
                Device d = owned(me, did);
                if (!crypt("AES", d.key, in.optString("identifier")).equals(in.optString("sign"))) {
                    throw new Fail(10083, "设备校验失败");
                }
                unbind(d, "reset");
                return ok();
            }
            case "/v1/device/shareCode": {
                String sk = "share:" + hex(8);
                shareKeys.put(sk, owned(me, did).did);
                return ok().put("sk", sk);
            }
            case "/v1/device/acceptShare": {
                Device d = devices.get(shareKeys.get(in.optString("sk")));
                if (d == null || d.owner == null) {
                    throw new Fail(10077, "分享码无效");
                }
                if (d.owner.equals(me.uid)) {
                    throw new Fail(10080, "不能接受自己的分享");
                }
                d.shares.put(me.uid, System.currentTimeMillis());
                return ok().put("did", d.did);
            }
            case "/v1/device/version": {
                Device d = visible(me, did);
                JSONObject fw = Catalog.model(d.modelId).optJSONObject("firmware");
                boolean newer = fw.optString("version").compareTo(d.version) > 0;
                return ok().put("versionName", d.version).put("upgradeVersion", newer ? fw.optString("version") : "")
                        .put("version", fw.optString("version")).put("info", fw.optString("info"))
                        .put("url", newer ? base + "/web/firmware/" + d.modelId + ".bin" : null);
            }
            case "/v1/device/attrs": {
                Device d = devices.get(did);
                for (JSONObject g : list(groups, me.uid)) {
                    if (d == null && did.equals(g.optString("id")) && g.optJSONArray("dids").length() > 0) {
                        d = devices.get(g.optJSONArray("dids").optString(0));
                    }
                }
                if (d == null) {
                    throw new Fail(10060, "设备不存在");
                }
                return ok().put("attrs", Catalog.model(d.modelId).optJSONArray("attrs"));
            }
            case "/v1/device/guide": {
                JSONObject m = Catalog.model(in.optString("model"));
                if (m == null) {
                    throw new Fail(10070, "未知型号");
                }
                JSONArray steps = m.optJSONArray(in.optInt("type", 1) == 2 ? "apGuide" : "guide"), arr = new JSONArray();
                for (int i = 0; i < steps.length(); i++) {
                    arr.put(o("index", i, "desc", steps.optString(i),
                            "image", base + "/web/img/guide_" + m.optString("modelId") + "_" + in.optInt("type", 1) + "_" + i + ".png"));
                }
                return ok().put("guides", arr);
            }
            case "/v1/device/report":
                reports.add(in.put("uid", me.uid));
                return ok();
            case "/v1/device/groups":
                return ok().put("groups", new JSONArray(list(groups, me.uid)));
            case "/v1/device/group/add": {
                JSONObject g = o("id", nextId++, "name", in.optString("name"), "dids", new JSONArray());
                list(groups, me.uid).add(g);
                return ok().put("id", g.optInt("id"));
            }
            case "/v1/device/group/update": {
                JSONObject g = group(me, in.optInt("id"));
                g.put("dids", in.optJSONArray("dids") != null ? in.optJSONArray("dids") : g.optJSONArray("dids"));
                g.put("name", in.optString("name", g.optString("name")));
                return ok().put("group", g);
            }
            case "/v1/device/group/delete":
                list(groups, me.uid).remove(group(me, in.optInt("id")));
                return ok();
            case "/v1/family/list": {
                JSONArray arr = new JSONArray();
                for (Relation r : relations) {
                    boolean mine = r.from.equals(me.uid);
                    if (mine || r.to.equals(me.uid)) {
                        Account a = byUid(mine ? r.to : r.from);
                        arr.put(o("uid", a.uid, "nickname", a.nickname, "avatar", a.avatar, "relationName",
                                mine ? r.fromName : r.toName, "status", r.accepted ? "2" : mine ? "0" : "1"));
                    }
                }
                return ok().put("families", arr);
            }
            case "/v1/family/search": {
                Account a = accounts.get(in.optString("account"));
                return ok().put("users", a == null ? new JSONArray()
                        : new JSONArray().put(o("uid", a.uid, "nickname", a.nickname, "avatar", a.avatar)));
            }
            case "/v1/family/add": {
                if (byUid(fuid) == null || fuid.equals(me.uid)) {
                    throw new Fail(10005, "账号不存在");
                }
                if (relation(me, fuid) != null) {
                    throw new Fail(10081, "已经发送过请求");
                }
                Relation r = new Relation();
                r.from = me.uid;
                r.to = fuid;
                r.fromName = in.optString("relation");
                r.toName = "";
                relations.add(r);
                pushMsg(fuid, o("type", "typeOfficial", "officialId", "familyRequest", "uid", me.uid,
                        "title", "家庭成员请求", "content", me.nickname + " 请求添加您为家庭成员"));
                return ok();
            }
            case "/v1/family/status": {
                Relation r = relation(me, fuid);
                if (r == null || !r.to.equals(me.uid)) {
                    throw new Fail(10082, "没有该请求");
                }
                r.accepted = "2".equals(in.optString("status"));
                pushMsg(r.from, o("type", "typeOfficial", "officialId", "familyAccept", "uid", me.uid,
                        "title", "家庭成员", "content", me.nickname + " 已同意您的请求"));
                return ok();
            }
            case "/v1/family/rename": {
                Relation r = relation(me, fuid);
                if (r == null) {
                    throw new Fail(10082, "没有该成员");
                }
                if (r.from.equals(me.uid)) {
                    r.fromName = in.optString("name");
                } else {
                    r.toName = in.optString("name");
                }
                return ok();
            }
            case "/v1/family/delete":
                relations.remove(relation(me, fuid));
                return ok();
            case "/v1/family/share": {
                JSONArray dids = in.optJSONArray("dids");
                List<String> picked = new ArrayList<>();
                for (int i = 0; dids != null && i < dids.length(); i++) {
                    picked.add(owned(me, dids.optString(i)).did);
                }
                if (byUid(fuid) == null) {
                    throw new Fail(10005, "账号不存在");
                }
                for (Device d : devices.values()) {
                    boolean share = picked.contains(d.did), was = d.shares.containsKey(fuid);
                    if (share && !was) {
                        d.shares.put(fuid, System.currentTimeMillis());
                        pushMsg(fuid, o("type", "typeDevice", "officialId", "share", "did", d.did, "uid", me.uid,
                                "title", "设备分享", "content", me.nickname + " 与您分享了 " + d.name));
                    } else if (!share && was && in.optBoolean("replace") && me.uid.equals(d.owner)) {
                        d.shares.remove(fuid);
                        pushMsg(fuid, o("type", "typeDevice", "officialId", "unbind", "did", d.did, "uid", me.uid,
                                "title", "取消分享", "content", me.nickname + " 取消了 " + d.name + " 的分享"));
                    }
                }
                return ok();
            }
            case "/v1/family/shared": {
                JSONArray arr = new JSONArray();
                for (Device d : devices.values()) {
                    if (me.uid.equals(d.owner) && d.shares.containsKey(fuid)) {
                        arr.put(o("deviceId", d.did, "deviceName", d.name, "modelId", d.modelId, "shareTime", d.shares.get(fuid)));
                    }
                }
                return ok().put("devices", arr);
            }
            case "/v1/deviceRule/save": {
                JSONObject scene = in.getJSONObject("scene");
                List<JSONObject> mine = list(scenes, me.uid);
                mine.removeIf(s -> s.optInt("id") == scene.optInt("id", -1));
                mine.add(scene.put("id", scene.optInt("id", nextId++)).put("time", System.currentTimeMillis()));
                return ok().put("id", scene.optInt("id"));
            }
            case "/v1/deviceRule/list":
                return ok().put("scenes", new JSONArray(list(scenes, me.uid)));
            case "/v1/deviceRule/records":
                return ok().put("records", new JSONArray(list(records, me.uid)));
            case "/v1/info/feedback":
                feedback.add(o("uid", me.uid, "text", in.optString("text"), "deviceModel", in.optString("deviceModel"),
                        "deviceId", did, "time", System.currentTimeMillis()));
                return ok();
            case "/v1/info/messages":
                return ok().put("messages", new JSONArray(list(inbox, me.uid)));
            case "/v1/app/version":
                return ok().put("version", appVersion[0]).put("note", appVersion[1]).put("force", Integer.parseInt(appVersion[2]))
                        .put("url", base + "/v1/downloadApp/" + in.optString("appId"));
            case "/v1/app/mallHome":
                return ok().put("url", base + "/web/mall.html").put("clientId", "mall-stand-in");
            default:
                throw new Fail(404, "unknown request " + path);
        }
    }

    /** Ends the account's sessions (only the given token when not null); kickMsg tells their push connections why. */
    private void endSessions(String uid, String token, String kickMsg) throws JSONException {
        tokens.entrySet().removeIf(e -> e.getValue().uid.equals(uid) && (token == null || token.equals(e.getKey())));
        for (Conn c : conns) {
            if (uid.equals(c.uid) && (token == null || token.equals(c.token))) {
                if (kickMsg != null) {
                    c.send(o("type", "kickout", "msg", kickMsg));
                }
                c.close();
            }
        }
    }

    private Account byUid(String uid) {
        for (Account a : accounts.values()) {
            if (a.uid.equals(uid)) {
                return a;
            }
        }
        return null;
    }

    private Relation relation(Account me, String other) {
        for (Relation r : relations) {
            if ((r.from.equals(me.uid) && r.to.equals(other)) || (r.to.equals(me.uid) && r.from.equals(other))) {
                return r;
            }
        }
        return null;
    }

    private JSONObject group(Account me, int id) throws Fail {
        for (JSONObject g : list(groups, me.uid)) {
            if (g.optInt("id") == id) {
                return g;
            }
        }
        throw new Fail(10040, "分组不存在");
    }

    private static JSONObject userJson(Account a) throws JSONException {
        return o("uid", a.uid, "username", a.phone, "loginName", a.phone, "nickname", a.nickname,
                "telephone", a.phone, "email", "", "avatar", a.avatar);
    }

    private String hex(int n) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < n) {
            sb.append(Integer.toHexString(random.nextInt(16)).toUpperCase());
        }
        return sb.toString();
    }

    /** HmacSHA256 (lowercase hex) or AES/ECB with the key's MD5 (Base64) of text, as the app computes them. */
    static String crypt(String algorithm, String key, String text) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.UTF_8), k = key.getBytes(StandardCharsets.UTF_8);
        if (algorithm.equals("AES")) {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(k), "AES"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(data));
        }
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(k, algorithm));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    // ---- devices ----

    private Device newDevice(String modelId, String did) throws Fail, JSONException {
        JSONObject m = Catalog.model(modelId);
        if (m == null) {
            throw new Fail(10076, "无效的设备码");
        }
        Device d = new Device();
        d.did = did == null || did.isEmpty() ? hex(12) : did;
        d.modelId = m.optString("modelId");
        d.name = m.optString("name");
        d.key = hex(16);
        d.attrs = new JSONObject(m.optJSONObject("defaults").toString());
        devices.put(d.did, d);
        return d;
    }

    private JSONObject devJson(Device d) throws JSONException {
        JSONObject m = Catalog.model(d.modelId);
        return o("did", d.did, "name", d.name, "modelId", d.modelId, "model", m.optString("model"),
                "modelName", m.optString("name"), "icon", m.optString("icon"), "iconUrl", base + "/web/img/" + m.optString("icon"),
                "key", d.key, "time", String.valueOf(d.time), "type", m.optString("deviceType"), "online", d.online,
                "virtual", d.virtual, "attrs", new JSONObject(d.attrs.toString()));
    }

    private Device visible(Account me, String did) throws Fail {
        Device d = devices.get(did);
        if (d == null || d.owner == null || !(d.owner.equals(me.uid) || d.shares.containsKey(me.uid))) {
            throw new Fail(10060, "设备不存在");
        }
        return d;
    }

    private Device owned(Account me, String did) throws Fail {
        Device d = visible(me, did);
        if (!d.owner.equals(me.uid)) {
            throw new Fail(10079, "只有设备主人可以操作");
        }
        return d;
    }

    private JSONObject bind(Account me, Device d) throws Fail, JSONException {
        if (d.owner != null && !d.owner.equals(me.uid)) {
            throw new Fail(10078, "设备已被他人绑定");
        }
        if (!d.online) {
            throw new Fail(10038, "设备未联网");
        }
        d.owner = me.uid;
        d.time = System.currentTimeMillis();
        return ok().put("did", d.did);
    }

    private synchronized void bindLater(Account me, Device d) {
        try {
            try {
                if (!me.uid.equals(d.owner)) {
                    bind(me, d);
                }
                push(me.uid, o("type", "bind", "code", 0, "did", d.did));
            } catch (Fail f) {
                push(me.uid, o("type", "bind", "code", f.code, "msg", f.getMessage(), "did", d.did));
            }
        } catch (JSONException ignored) {
        }
    }

    private void unbind(Device d, String officialId) throws JSONException {
        List<String> users = new ArrayList<>(d.shares.keySet());
        users.add(d.owner);
        for (String uid : users) {
            pushMsg(uid, o("type", "typeDevice", "officialId", officialId, "did", d.did,
                    "title", d.name, "content", "reset".equals(officialId) ? "设备已被重置" : "设备已解绑"));
            for (JSONObject g : list(groups, uid)) {
                JSONArray dids = g.optJSONArray("dids"), left = new JSONArray();
                for (int i = 0; i < dids.length(); i++) {
                    if (!d.did.equals(dids.optString(i))) {
                        left.put(dids.optString(i));
                    }
                }
                g.put("dids", left);
            }
        }
        d.owner = null;
        d.shares.clear();
        d.attrs = new JSONObject(Catalog.model(d.modelId).optJSONObject("defaults").toString());
    }

    private List<String> viewers(Device d) {
        List<String> users = new ArrayList<>(d.shares.keySet());
        if (d.owner != null) {
            users.add(d.owner);
        }
        return users;
    }

    private JSONObject status(Device d) throws JSONException {
        return o("type", "status", "from", d.did, "as", new JSONObject(d.attrs.toString()), "online", d.online);
    }

    private void setAttrs(Device d, JSONObject as, int depth) throws JSONException {
        if (d == null || as == null) {
            return;
        }
        JSONObject old = new JSONObject(d.attrs.toString());
        for (Iterator<String> it = as.keys(); it.hasNext(); ) {
            String k = it.next();
            d.attrs.put(k, as.optString(k));
        }
        for (String uid : viewers(d)) {
            push(uid, status(d));
        }
        runScenes(d, old, depth);
    }

    /** Runs every scene whose conditions all hold once one of them was touched by this change of d. */
    private void runScenes(Device d, JSONObject old, int depth) throws JSONException {
        if (depth > 3) {
            return;
        }
        for (Map.Entry<String, List<JSONObject>> e : new HashMap<>(scenes).entrySet()) {
            for (JSONObject s : new ArrayList<>(e.getValue())) {
                JSONArray conds = s.optJSONArray("conditions"), acts = s.optJSONArray("actions");
                boolean touched = false, all = conds != null && conds.length() > 0;
                for (int i = 0; all && i < conds.length(); i++) {
                    JSONObject c = conds.optJSONObject(i);
                    Device cd = devices.get(c.optString("did"));
                    String key = c.optString("aid"), now = cd == null ? null : cd.attrs.optString(key, null);
                    String before = cd == d ? old.optString(key, null) : now;
                    touched |= cd == d && !Objects.equals(now, before);
                    all = now != null && met(c.optInt("opt"), now, before, c.optString("value"));
                }
                if (touched && all) {
                    for (int i = 0; acts != null && i < acts.length(); i++) {
                        JSONObject a = acts.optJSONObject(i);
                        setAttrs(devices.get(a.optString("did")), o(a.optString("aid"), a.optString("value")), depth + 1);
                    }
                    list(records, e.getKey()).add(0, o("sceneId", s.optInt("id"), "sceneName", s.optString("name"),
                            "time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
                }
            }
        }
    }

    private static boolean met(int opt, String now, String before, String value) {
        try {
            switch (opt) {
                case 3:
                    return Double.parseDouble(now) <= Double.parseDouble(value);
                case 4:
                    return Double.parseDouble(now) >= Double.parseDouble(value);
                case 5:
                    return before != null && Math.abs(Double.parseDouble(now) - Double.parseDouble(before)) > Double.parseDouble(value);
                default:
                    return now.equals(value);
            }
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private void update(Device d) {
        String version = Catalog.model(d.modelId).optJSONObject("firmware").optString("version");
        for (int step = 1; step <= 4; step++) {
            int progress = step * 25;
            timer.schedule(() -> {
                synchronized (this) {
                    try {
                        if (progress == 100) {
                            d.version = version;
                        }
                        for (String uid : viewers(d)) {
                            push(uid, o("type", "progress", "from", d.did, "progress", progress));
                        }
                    } catch (JSONException ignored) {
                    }
                }
            }, step * 200L, TimeUnit.MILLISECONDS);
        }
    }

    // ---- push channel ----

    private void push(String uid, JSONObject m) {
        for (Conn c : conns) {
            if (uid.equals(c.uid)) {
                c.send(m);
            }
        }
    }

    /** Stores the message in the user's list and pushes it, or keeps it until the user connects. */
    private void pushMsg(String uid, JSONObject msg) throws JSONException {
        msg.put("time", System.currentTimeMillis());
        list(inbox, uid).add(msg);
        boolean online = false;
        for (Conn c : conns) {
            online |= uid.equals(c.uid);
        }
        if (online) {
            push(uid, o("type", "msg", "msg", msg));
        } else {
            list(pending, uid).add(msg);
        }
    }

    private void accept() {
        while (!push.isClosed()) {
            try {
                Socket s = push.accept();
                daemon(() -> serve(s)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        Conn c = null;
        try {
            c = new Conn(s);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                JSONObject cmd = new JSONObject(line);
                synchronized (this) {
                    if (c.uid == null) {
                        login(c, cmd.optString("token"));
                    } else {
                        command(c, cmd);
                    }
                }
            }
        } catch (IOException | JSONException ignored) {
        } finally {
            if (c != null) {
                conns.remove(c);
                c.close();
            }
        }
    }

    private void login(Conn c, String token) throws JSONException {
        Account a = tokens.get(token);
        if (a == null) {
            c.send(o("type", "login", "code", 10002, "msg", "登录已失效，请重新登录"));
            c.close();
            return;
        }
        c.uid = a.uid;
        c.token = token;
        conns.add(c);
        c.send(o("type", "login", "code", 0));
        for (JSONObject m : list(pending, a.uid)) {
            c.send(o("type", "msg", "msg", m));
        }
        pending.remove(a.uid);
    }

    private void command(Conn c, JSONObject cmd) throws JSONException {
        Device d = devices.get(cmd.optString("did"));
        boolean mine = d != null && viewers(d).contains(c.uid) && !d.virtual;
        switch (cmd.optString("cmd")) {
            case "opt":
                if (mine) {
                    setAttrs(d, cmd.optJSONObject("as"), 0);
                }
                break;
            case "menu":
                if (mine) {
                    setAttrs(d, o("menu", cmd.optString("menu"), "step", cmd.optString("step")), 0);
                }
                break;
            case "update":
                if (mine) {
                    update(d);
                }
                break;
            case "query":
                for (Device each : devices.values()) {
                    if (viewers(each).contains(c.uid)) {
                        c.send(status(each));
                    }
                }
                break;
            default:
                break;
        }
    }
}
