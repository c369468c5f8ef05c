/*
 * Sends the app's account, device, group, family and scene requests to the cloud through the SDK
 * and reports every outcome as a MessageSender code instead of a return value. Most requests go
 * through send or post with an Answer, which sends its ok code with an object built by done or a
 * Reply. It sends its fail code when the cloud refuses or the reply cannot be read, and bind
 * requests use BindAnswer for finer failure codes. Sign-in, sign-out and reloads instead make
 * blocking SDK calls on the single session thread. Files come in through download, and catalog
 * downloads are kept to one per product id.
 */
package com.garrevan.garrevan.adapter;

import android.os.Handler;
import android.os.Looper;

import com.garrevan.base.ProductCatalog;
import com.garrevan.base.cache.DeviceCache;
import com.garrevan.base.core.MessageSender;
import com.garrevan.base.data.GroupManager;
import com.garrevan.base.define.Constant;
import com.garrevan.base.define.Constants;
import com.garrevan.base.define.ServerConfig;
import com.garrevan.base.domain.AppVersionInfo;
import com.garrevan.base.domain.DeviceInfo;
import com.garrevan.base.domain.DeviceVersionInfo;
import com.garrevan.base.domain.GroupInfo;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.LogUtil;
import com.garrevan.base.util.ToastUtil;
import com.garrevan.base.util.ZipUtil;
import com.garrevan.baseapp.R;
import com.garrevan.bean.DeviceGuideInfo;
import com.garrevan.bean.Family;
import com.garrevan.bean.FamilySharedDevice;
import com.garrevan.bean.SearchFamily;
import com.garrevan.garrevan.manager.AppSession;
import com.garrevan.garrevan.service.DeviceService;
import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.machtalk.bean.export.DeviceAid;
import com.ixritec.machtalk.bean.export.DeviceAttributeInfo;
import com.ixritec.machtalk.bean.export.Group;
import com.ixritec.machtalk.http.HttpCallback;
import com.ixritec.machtalk.http.core.FileDownload;
import com.ixritec.machtalk.manager.RequestManager;
import com.ixritec.machtalk.util.EnumData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's requests to the device cloud, through the SDK. Each answers later with a MessageSender
 * code for success and one for failure; a failure's obj is the cloud's error text unless noted.
 */
public class DeviceDataManager {
    private static final String TAG = "DeviceDataManager";
    /** Sign-in, sign-out and list reloads run here one after another. */
    private static final ExecutorService session = Executors.newSingleThreadExecutor(RequestManager.daemonThreads(TAG));
    /**
     * Product ids whose catalog download is in flight. It is a concurrent set, so the add in
     * downloadCatalog and the removes in the download callbacks need no lock.
     */
    private static final Set<String> downloading = ConcurrentHashMap.newKeySet();

    /**
     * Builds the success message's obj from a reply; anything it throws turns the answer into the
     * fail code.
     */
    interface Reply {
        Object obj(JSONObject reply) throws Exception;
    }

    /**
     * Converts one array element; list uses it to build the typed result lists.
     */
    interface Item<T> {
        T from(JSONObject o) throws JSONException;
    }

    /**
     * An empty array gives an empty list; an element that is not an object throws, which an Answer
     * reports as its fail code.
     */
    private static <T> List<T> list(JSONArray array, Item<T> item) throws JSONException {
        List<T> list = new ArrayList<T>();
        for (int i = 0; i < array.length(); i++) {
            list.add(item.from(array.getJSONObject(i)));
        }
        return list;
    }

    /** Sends ok with done(reply), or fail with failed(error). */
    private static class Answer implements HttpCallback<JSONObject> {
        /**
         * The MessageSender codes sent on success and on failure.
         */
        final int ok, fail;

        Answer(int ok, int fail) {
            this.ok = ok;
            this.fail = fail;
        }

        /**
         * The default obj for ok is null. Subclasses and post override it, and an exception here
         * is sent as fail instead.
         */
        Object done(JSONObject reply) throws Exception {
            return null;
        }

        Object failed(JSONObject error) {
            // The default fail obj is the cloud's msg text, or null when the error has none.
            return error.optString("msg", null);
        }

        @Override
        public void onSuccess(JSONObject reply) {
            try {
                // If done throws, the exception message goes out with fail; String.valueOf turns a
                // null message into "null".
                MessageSender.sendMsg(ok, done(reply));
            } catch (Exception e) {
                LogUtil.error(TAG, "bad reply " + reply + ": " + e);
                MessageSender.sendMsg(fail, String.valueOf(e.getMessage()));
            }
        }

        @Override
        public void onFailed(String error) {
            // The error text is parsed by json, so plain text still arrives as the fail obj
            // through its msg key.
            MessageSender.sendMsg(fail, failed(json(error)));
        }
    }

    /** A bind answer: 3014 after the list reload; 3018 no connection, 10038 device offline, 3032 unknown code, else 3015. */
    private static class BindAnswer extends Answer {
        /**
         * Echoed in the 3032 payload; it is null for acceptShare, which then leaves did out of
         * that payload.
         */
        private final String did;

        BindAnswer(String did) {
            super(3014, 3015);
            this.did = did;
        }

        @Override
        Object done(JSONObject reply) {
            // Called before super sends 3014 with the null obj returned here.
            DeviceService.getInstance().loadDevices();
            return null;
        }

        @Override
        public void onFailed(String error) {
            JSONObject e = json(error);
            // A missing code, or error text that is not JSON, reads as 0 and ends in the 3015
            // branch. For example {"code":10076} with did "d1" sends 3032 with {code:10076,
            // did:"d1"}.
            int code = e.optInt("code");
            if (code < 0) {
                MessageSender.sendMsg(3018);
            } else if (code == 10038) {
                // 10038 goes out as its own code, with the code as a string in the body.
                MessageSender.sendMsg(10038, body("code", String.valueOf(code)));
            } else if (code == 10076) {
                MessageSender.sendMsg(3032, body("code", code, "did", did));
            } else {
                MessageSender.sendMsg(3015, e.optString("msg", null));
            }
        }
    }

    /**
     * Never returns null: text that is not a JSON object comes back as {"msg": text}, so callers
     * can always use optString("msg").
     */
    static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return body("msg", text);
        }
    }

    /**
     * Builds an object from key, value pairs. body("a", 1, "b", null) gives {"a":1}, since a null
     * value leaves its key out; keys must be Strings and the argument count even.
     */
    static JSONObject body(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            try {
                // A rejected pair, such as a non-finite number, is skipped and the remaining pairs
                // still go in.
                o.put((String) kv[i], kv[i + 1]);
            } catch (JSONException ignored) {
            }
        }
        return o;
    }

    private static void send(String path, JSONObject body, HttpCallback<JSONObject> answer) {
        // Every asynchronous request goes through the SDK's RequestManager; answer receives either
        // the reply or the error text.
        MachtalkSDK.getRequestManager().request(path, body, answer);
    }

    private static void post(String path, JSONObject body, int ok, int fail, final Reply reply) {
        send(path, body, new Answer(ok, fail) {
            @Override
            Object done(JSONObject r) throws Exception {
                // Without a Reply, the success code goes out with a null obj.
                return reply == null ? null : reply.obj(r);
            }
        });
    }

    // ---- account ----

    /** 1005 signed in (devices and groups loaded, then 2003); 1007 with the error text. */
    public static void login(final String account, final String pwd) {
        // Queued on the single session thread, so a logout requested after a login runs only once
        // this login has finished.
        session.execute(new Runnable() {
            @Override
            public void run() {
                // A blocking call on the session thread; the password is sent as its 32-digit MD5
                // hex, as in every other password request here.
                JSONObject reply = MachtalkSDK.getMessageManager().login(account, ToastUtil.encrypt(pwd, 32), 1, true);
                // A missing code reads as -1, so only an explicit 0 counts as signed in.
                if (reply.optInt("code", -1) != 0) {
                    MessageSender.sendMsg(1007, reply.optString("msg"));
                    return;
                }
                // The session is saved and both lists are loaded on this thread before 1005 and
                // 2003 are sent.
                AppSession.save();
                DeviceService.getInstance().loadDevices();
                loadGroups();
                MessageSender.sendMsg(1005);
                MessageSender.sendMsg(2003);
            }
        });
    }

    private static void loadGroups() {
        try {
            // A failed group load is only logged and leaves GroupManager unchanged; login still
            // reports success.
            JSONArray array = MachtalkSDK.getRequestManager().call("/v1/device/groups", new JSONObject()).getJSONArray("groups");
            List<GroupInfo> groups = new ArrayList<GroupInfo>();
            for (int i = 0; i < array.length(); i++) {
                groups.add(group(array.getJSONObject(i)));
            }
            GroupManager.getInstance().setGroups(groups);
        } catch (IOException | JSONException e) {
            LogUtil.error(TAG, "loadGroups: " + e);
        }
    }

    private static GroupInfo group(JSONObject o) {
        GroupInfo g = new GroupInfo(o.optInt("id"), o.optString("name"));
        JSONArray dids = o.optJSONArray("dids");
        // A group without dids gets an empty member list.
        for (int i = 0; dids != null && i < dids.length(); i++) {
            g.getDids().add(dids.optString(i));
        }
        return g;
    }

    /** Signs out at the cloud and here; then 1021 (groups cleared) and 1019 (back to the home tab). */
    public static void logout() {
        session.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A failed cloud sign-out is only logged; the local sign-out and both messages
                    // happen regardless.
                    MachtalkSDK.getRequestManager().call("/v1/user/logout", new JSONObject());
                } catch (IOException e) {
                    LogUtil.error(TAG, "logout: " + e);
                }
                AppSession.logout("sign out");
                MessageSender.sendMsg(1021);
                MessageSender.sendMsg(1019);
            }
        });
    }

    /** 1013 when the account is free; 1014 when it exists (R.string.data_exist) or with the error text. */
    public static void submitAccount(String phone, EnumData.UserType type) {
        send("/v1/user/check", body("account", phone, "type", type.name()), new Answer(1013, 1014) {
            @Override
            Object failed(JSONObject error) {
                // Code 10001 becomes the localized text; other failures keep the cloud's text.
                return error.optInt("code") == 10001 ? AppContext.application.getString(R.string.data_exist)
                        : error.optString("msg", null);
            }
        });
    }

    /** Has the cloud send a verification code: 1028 / 1027. */
    public static void requestValCode(String phone, EnumData.UserType userType, EnumData.ValCodeType type) {
        post("/v1/user/valcode", body("phone", phone, "userType", userType.name(), "type", type.name()), 1028, 1027, null);
    }

    /** operType 1 register, 2 reset password (both with pwd), 3 change phone, 4 bind phone: 1015 / 1016. */
    public static void submitValCode(final String phone, String code, String pwd, final int operType) {
        // A null pwd leaves the password key out, as for operType 3 and 4; otherwise its MD5 hex
        // is sent.
        post("/v1/user/submit", body("phone", phone, "code", code, "password", pwd == null ? null : ToastUtil.encrypt(pwd, 32),
                "operType", operType), 1015, 1016, new Reply() {
            @Override
            public Object obj(JSONObject reply) {
                // Changing or binding a phone also makes it the login name, which is saved locally
                // once the cloud accepts.
                if (operType == 3 || operType == 4) {
                    AppSession.user.setTelephone(phone);
                    AppSession.user.setLoginName(phone);
                    AppSession.save();
                }
                return null;
            }
        });
    }

    /** 1017 / 1018. */
    public static void modifyPassword(String oldPwd, String newPwd) {
        post("/v1/user/password", body("old", ToastUtil.encrypt(oldPwd, 32), "new", ToastUtil.encrypt(newPwd, 32)), 1017, 1018, null);
    }

    /** Uploads the avatar image (Base64): 9025 when stored; a failure is only logged. */
    public static void saveBase64(String fileName, String base64) {
        // Only success is reported; a failed upload sends no message.
        send("/v1/user/avatar", body("fileName", fileName, "data", base64), new HttpCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject reply) {
                // The avatar value from the reply replaces the local one before 9025 is sent.
                AppSession.user.setAvatar(reply.optString("avatar"));
                AppSession.save();
                MessageSender.sendMsg(9025);
            }

            @Override
            public void onFailed(String error) {
                LogUtil.error(TAG, "saveBase64: " + error);
            }
        });
    }

    /** 1042 with an AppVersionInfo when the cloud offers a release newer than currentVersion. */
    public static void checkAppVersion(final String currentVersion) {
        send("/v1/app/version", body("appId", Constants.appId), new HttpCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject reply) {
                // Only a strictly newer release is announced; an equal or older one, or a failure,
                // sends nothing.
                if (compareVersions(reply.optString("version"), currentVersion) > 0) {
                    AppVersionInfo info = new AppVersionInfo();
                    info.setVersion(reply.optString("version"));
                    info.setNote(reply.optString("note"));
                    info.setUrl(reply.optString("url"));
                    // force is an int flag copied as given; a missing value gives 0.
                    info.setForce(reply.optInt("force"));
                    MessageSender.sendMsg(1042, info);
                }
            }

            @Override
            public void onFailed(String error) {
                LogUtil.error(TAG, "checkAppVersion: " + error);
            }
        });
    }

    /**
     * Compares part by part as numbers. "1.10" against "1.9" gives 10 - 9 = 1 (newer), and missing
     * parts count as 0, so "2.0" equals "2".
     */
    private static int compareVersions(String a, String b) {
        // String.valueOf turns a null current version into "null", whose single part reads as 0.
        String[] x = a.split("\\."), y = String.valueOf(b).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = number(x, i) - number(y, i);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int number(String[] parts, int i) {
        try {
            // Non-digits are stripped first, so "2rc1" reads as 21; an empty part or one too large
            // for an int reads as 0.
            return i < parts.length ? Integer.parseInt(parts[i].replaceAll("\\D", "")) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** 1030 / 1031. */
    public static void sendFeedback(String text, String deviceModel, String deviceId) {
        post("/v1/info/feedback", body("text", text, "deviceModel", deviceModel, "did", deviceId), 1030, 1031, null);
    }

    // ---- devices ----

    /** Creates the app's data folders (add-guide and ad images, product catalogs). */
    public static void initDataDir(String rootDir) {
        // The subfolders go under Constant.cloudWindowDir, which mkdirs also creates when it is
        // missing.
        new File(rootDir).mkdirs();
        for (String dir : new String[]{"AddPic", "AdPic", "products"}) {
            new File(Constant.cloudWindowDir, dir).mkdirs();
        }
    }

    /** Reloads the device list, then 2003. */
    public static void refreshDevices() {
        session.execute(new Runnable() {
            @Override
            public void run() {
                DeviceService.getInstance().loadDevices();
                MessageSender.sendMsg(2003);
            }
        });
    }

    /** Binds the device of a scanned "bind:&lt;id&gt;" code (see BindAnswer for the answers). */
    public static void bindByCode(String code) {
        // Only a leading "bind:" is removed: "bind:abc" gives did "abc", and a code without the
        // prefix is used whole.
        send("/v1/device/bindCode", body("code", code), new BindAnswer(code.replaceFirst("^bind:", "")));
    }

    /**
     * Binds device did: a keyed code gives (did, first part, signature of time with its key, time);
     * a dongle gives (did, "", model). Answers as BindAnswer.
     */
    public static void bindDevice(String did, String first, String signOrModel, String time, String extra) {
        send("/v1/device/bind", body("did", did, "first", first, "third", signOrModel, "time", time, "extra", extra),
                new BindAnswer(did));
    }

    /**
     * Joins a device of the model to the Wi-Fi and binds it (bindType bind, rebind or reset); the
     * result comes as a pushed bind event (ClientMsgListener: 3014 / 3015). A refused request: 3015.
     */
    public static void bindDeviceWifi(String model, String deviceId, String ssid, String pwd, String bindType) {
        send("/v1/device/bindWifi", body("model", model, "did", deviceId, "ssid", ssid, "pwd", pwd, "bindType", bindType),
                new HttpCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject reply) {
                        // Success only means the cloud took the request; the bind result arrives
                        // later as a pushed event.
                        LogUtil.info(TAG, "device " + reply.optString("did") + " joining");
                    }

                    @Override
                    public void onFailed(String error) {
                        MessageSender.sendMsg(3015, json(error).optString("msg", null));
                    }
                });
    }

    /** Accepts a scanned "share:&lt;key&gt;" code; answers as BindAnswer. */
    public static void acceptShare(String code) {
        // With a null did, a 3032 answer carries only the code, since body drops null values.
        send("/v1/device/acceptShare", body("sk", code), new BindAnswer(null));
    }

    /** 2015 with the reply (JSONObject, "sk" the share code) / 2016. */
    public static void requestShareCode(String deviceId) {
        post("/v1/device/shareCode", body("did", deviceId), 2015, 2016, new Reply() {
            @Override
            public Object obj(JSONObject reply) {
                // The whole reply is the obj, so listeners read "sk" from it.
                return reply;
            }
        });
    }

    /** 9032 / 9033. */
    public static void renameDevice(final String deviceId, final String name) {
        post("/v1/device/rename", body("did", deviceId, "name", name), 9032, 9033, new Reply() {
            @Override
            public Object obj(JSONObject reply) {
                // The local copy is renamed only if DeviceService still holds the device.
                DeviceInfo device = DeviceService.getInstance().getDevice(deviceId);
                if (device != null) {
                    device.setName(name);
                }
                return null;
            }
        });
    }

    private static Reply removed(final String deviceId) {
        return new Reply() {
            @Override
            public Object obj(JSONObject reply) {
                // The device leaves the local list before the ok message is sent, and its id
                // becomes the obj.
                DeviceService.getInstance().remove(deviceId);
                return deviceId;
            }
        };
    }

    /** Unbinds the device (or drops a share): 9027 with the device id / 9028. */
    public static void deleteDevice(String deviceId) {
        post("/v1/device/delete", body("did", deviceId), 9027, 9028, removed(deviceId));
    }

    /** Resets the device; sign is the identifier encrypted with the device key: 9027 with the id / 9028. */
    public static void resetDevice(String deviceId, String sign, String identifier) {
        post("/v1/device/reset", body("did", deviceId, "sign", sign, "identifier", identifier), 9027, 9028, removed(deviceId));
    }

    /** Fills DeviceCache with the device's firmware versions: 9032 / 9033. */
    public static void requestVersionInfo(final String deviceId) {
        post("/v1/device/version", body("did", deviceId), 9032, 9033, new Reply() {
            @Override
            public Object obj(JSONObject reply) {
                DeviceCache.getInstance().putVersionInfo(deviceId, DeviceVersionInfo.fromJson(reply));
                return null;
            }
        });
    }

    /** The attributes of a device or group: 10062 with a DeviceAttributeInfo / 10063. */
    public static void loadAttributes(String didOrGid) {
        // Each attrs element becomes a DeviceAid through its JSONObject constructor.
        post("/v1/device/attrs", body("did", didOrGid), 10062, 10063, reply -> new DeviceAttributeInfo(list(reply.getJSONArray("attrs"), DeviceAid::new)));
    }

    /** The add guide of a model, List&lt;DeviceGuideInfo&gt;: type 1 (router) 2019 / 2020, type 2 (AP) 2092 / 2093. */
    public static void requestGuideInfo(String model, int type) {
        // Any type other than 2 uses the router codes, so type 3 answers with 2019 / 2020.
        post("/v1/device/guide", body("model", model, "type", type), type == 2 ? 2092 : 2019, type == 2 ? 2093 : 2020,
                reply -> list(reply.getJSONArray("guides"), DeviceGuideInfo::fromJson));
    }

    /** Saves url to file, then runs done, or failed on any error. */
    private static void download(String url, final File file, final Runnable done, final Runnable failed) {
        MachtalkSDK.getRequestManager().downloadFile(url, new HttpCallback<FileDownload>() {
            @Override
            public void onSuccess(FileDownload data) {
                // The folder is made first, so callers need not create it.
                file.getParentFile().mkdirs();
                try (InputStream in = data.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buf = new byte[8192];
                    // read returns -1 at the end of the stream, which ends the loop.
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                } catch (IOException e) {
                    LogUtil.error(TAG, "download " + file + ": " + e);
                    // The partial file is deleted so it is not later taken for a complete one.
                    file.delete();
                    failed.run();
                    return;
                }
                done.run();
            }

            @Override
            public void onFailed(String error) {
                LogUtil.error(TAG, "download " + file + ": " + error);
                failed.run();
            }
        });
    }

    /** Saves a guide image to AddPic: 9007 {position, fileName} / 9008 {position}. */
    public static void downloadGuideImage(final int position, String url) {
        // Takes the name after the last '/', so "guides/p1.png" gives "p1.png"; a URL without '/'
        // is used whole.
        final String fileName = url.substring(url.lastIndexOf('/') + 1);
        download(url, new File(Constant.cloudWindowDir + File.separator + "AddPic", fileName), new Runnable() {
            @Override
            public void run() {
                MessageSender.sendMsg(9007, body("position", position, "fileName", fileName));
            }
        }, new Runnable() {
            @Override
            public void run() {
                MessageSender.sendMsg(9008, body("position", position));
            }
        });
    }

    /** Downloads and unpacks the product catalog zip to products/&lt;id&gt;: 2017 / 2018 (at most one download per id at a time). */
    public static void downloadCatalog(final String productId) {
        // A null id, or one already being downloaded, returns without any message.
        if (productId == null || !downloading.add(productId)) {
            return;
        }
        // The zip is saved under cloudWindowDir as the id plus .zip and is not deleted here.
        final File zip = new File(Constant.cloudWindowDir, productId + ".zip");
        download(ServerConfig.appUrl + "/catalog/" + productId + ".zip", zip, new Runnable() {
            @Override
            public void run() {
                try {
                    // The catalog that ProductCatalog currently holds is not unpacked here;
                    // ProductCatalog re-extracts it itself.
                    if (productId.equals(ProductCatalog.getInstance().getProductId())) {
                        // on the main thread, where the screens read the catalog (2017 follows it there)
                        new Handler(Looper.getMainLooper()).post(ProductCatalog.getInstance()::reextractProducts);
                    } else {
                        // Catalogs not in use are unpacked right away, on the thread that runs the
                        // download callback.
                        ZipUtil.unzip(zip.getPath(), Constant.cloudWindowDir + File.separator + "products" + File.separator + productId);
                    }
                    MessageSender.sendMsg(2017);
                } catch (IOException e) {
                    MessageSender.sendMsg(2018, String.valueOf(e.getMessage()));
                }
                // Cleared after either outcome, so a later call can download the catalog again.
                downloading.remove(productId);
            }
        }, new Runnable() {
            @Override
            public void run() {
                downloading.remove(productId);
                // A download failure always reports the localized connection text, not the error
                // itself.
                MessageSender.sendMsg(2018, AppContext.application.getString(R.string.tip_server_unconnect));
            }
        });
    }

    public static void downloadProductData(String productName) {
        // Uses the product name as the catalog id.
        downloadCatalog(productName);
    }

    // ---- groups ----

    /** 2040 with the new group's id, then 2041 (select it) / 2044. */
    public static void addGroup(final String name) {
        send("/v1/device/group/add", body("name", name), new Answer(2040, 2044) {
            @Override
            Object done(JSONObject reply) {
                // A reply without an id gives 0, which is then stored and sent.
                int id = reply.optInt("id");
                GroupManager.getInstance().addGroup(new GroupInfo(id, name));
                return id;
            }

            @Override
            public void onSuccess(JSONObject reply) {
                // super sends 2040 with the id from done first, and 2041 then follows with the
                // same id.
                super.onSuccess(reply);
                MessageSender.sendMsg(2041, reply.optInt("id"));
            }
        });
    }

    /** Sets the group's devices: 2043 with the id / 2044. */
    public static void updateGroup(Group group) {
        // The group's device ids go as a JSON array; GroupManager stores the group as the reply
        // returns it.
        post("/v1/device/group/update", body("id", group.getId(), "dids", new JSONArray(group.getDids())), 2043, 2044,
                new Reply() {
                    @Override
                    public Object obj(JSONObject reply) throws JSONException {
                        // getJSONObject throws when the reply lacks group, which sends 2044 with
                        // the exception text.
                        GroupInfo g = group(reply.getJSONObject("group"));
                        GroupManager.getInstance().addGroup(g);
                        return g.getId();
                    }
                });
    }

    /** 2045 with the id / 2046. */
    public static void deleteGroup(final int id) {
        post("/v1/device/group/delete", body("id", id), 2045, 2046, new Reply() {
            @Override
            public Object obj(JSONObject reply) {
                // The group is removed locally only after the cloud confirms.
                GroupManager.getInstance().removeGroup(id);
                return id;
            }
        });
    }

    // ---- family ----

    /** 3039 with a List&lt;Family&gt; / 3046. */
    public static void queryFamilies() {
        // A reply without families sends 3046 with the JSONException text, not an empty list.
        post("/v1/family/list", body(), 3039, 3046, reply -> list(reply.getJSONArray("families"), Family::fromJson));
    }

    public static void refreshFamilyList() {
        queryFamilies();
    }

    /** 3043 / 3046. */
    public static void updateRelationName(String uid, String name) {
        post("/v1/family/rename", body("fuid", uid, "name", name), 3043, 3046, null);
    }

    /** Accepts ("2") a member's request: 3045 / 3046. */
    public static void updateFamilyStatus(String uid, String status) {
        post("/v1/family/status", body("fuid", uid, "status", status), 3045, 3046, null);
    }

    /** 3037 / 3046. */
    public static void deleteFamily(String uid) {
        post("/v1/family/delete", body("fuid", uid), 3037, 3046, null);
    }

    /** 3033 with a List&lt;SearchFamily&gt; (empty when nobody has the account) / 3034. */
    public static void addFamilyByAccount(String account) {
        // An empty users array gives an empty list and still sends 3033.
        post("/v1/family/search", body("account", account), 3033, 3034, reply -> list(reply.getJSONArray("users"), SearchFamily::fromJson));
    }

    /** Asks the user to join the family under relation: 3035 / 3036. */
    public static void addFamilyMember(String fuid, String relation) {
        post("/v1/family/add", body("fuid", fuid, "relation", relation), 3035, 3036, null);
    }

    /** 3047 / 3048. */
    public static void shareDevice(String fuid, String deviceId) {
        // Adds this one device; shareDevicesToFamily sends replace to set the whole list instead.
        post("/v1/family/share", body("fuid", fuid, "dids", new JSONArray().put(deviceId)), 3047, 3048, null);
    }

    /** Makes deviceIds exactly the devices shared with the member: 3047 / 3048. */
    public static void shareDevicesToFamily(String fuid, List<String> deviceIds) {
        post("/v1/family/share", body("fuid", fuid, "dids", new JSONArray(deviceIds), "replace", true), 3047, 3048, null);
    }

    /** 3049 with a List&lt;FamilySharedDevice&gt; / 3050. */
    public static void queryFamilySharedDevices(String fuid) {
        post("/v1/family/shared", body("fuid", fuid), 3049, 3050, reply -> list(reply.getJSONArray("devices"), FamilySharedDevice::fromJson));
    }

    // ---- scenes ----

    /** scene: {name, conditions:[{did, aid, value, opt, type}], actions:[{did, aid, value, type}]}: 10050 with the id / 10051. */
    public static void saveScene(JSONObject scene) {
        // The scene object is nested under a scene key as given, with no checks.
        post("/v1/deviceRule/save", body("scene", scene), 10050, 10051, new Reply() {
            @Override
            public Object obj(JSONObject reply) {
                // A reply without an id gives 0.
                return reply.optInt("id");
            }
        });
    }

    /** 10052 with a JSONArray of scenes / 10053. */
    public static void querySceneList() {
        post("/v1/deviceRule/list", body(), 10052, 10053, new Reply() {
            @Override
            public Object obj(JSONObject reply) throws JSONException {
                // The JSONArray is passed on unparsed; a missing scenes key sends 10053 instead.
                return reply.getJSONArray("scenes");
            }
        });
    }

    /** 10054 with a JSONArray of records {sceneId, sceneName, time} / 10055. */
    public static void querySceneRecords() {
        post("/v1/deviceRule/records", body(), 10054, 10055, new Reply() {
            @Override
            public Object obj(JSONObject reply) throws JSONException {
                return reply.getJSONArray("records");
            }
        });
    }
}
