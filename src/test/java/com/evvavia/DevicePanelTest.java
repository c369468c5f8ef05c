/*
 * End-to-end tests of a device's web panel. The home helper signs an account in, waits for the
 * push connection and opens MainActivity; panel clicks the first grid entry and builds the
 * WebViewActivity it starts. The tests then call DeviceJsBridge methods as the page's scripts
 * would. Results are checked on the CloudServer device record (attr), on the app's screens through
 * shows, and in the JavaScript last evaluated in the shadow web view. Screens the bridge starts
 * are opened with open(next(...)), and pc.pause().resume() brings the panel back after one of them
 * finishes.
 */
package com.evvavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;

import com.evvavia.view.MainActivity;
import com.evvavia.view.ShareDeviceActivity;
import com.garrevan.base.DeviceJsBridge;
import com.garrevan.base.define.ServerConfig;
import com.garrevan.base.util.ToastUtil;
import com.garrevan.garrevan.view.AddFamily2Activity;
import com.garrevan.garrevan.view.DeviceAboutActivity;
import com.garrevan.garrevan.view.ModuleUpdateActivity;
import com.garrevan.garrevan.view.ModuleView;
import com.garrevan.garrevan.view.WebViewActivity;
import com.ixritec.machtalk.MachtalkSDK;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;

/** The device panel (WebViewActivity with DeviceJsBridge) and the device screens it opens. */
public class DevicePanelTest extends AppTest {

    /**
     * Sign-in, then the push connection, then the activity: MainActivity is built only once both
     * hold, so its device list loads from a signed-in session. name is the display name expected
     * on the home tab.
     */
    private static MainActivity home(String phone, String name) throws Exception {
        signIn(phone);
        waitFor("push connection", MachtalkSDK.getMessageManager()::isServerConnected);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("device on the home tab", () -> shows(main).contains(name));
        return main;
    }

    /** The panel of the home grid's first device, and the bridge the page talks to. */
    private static ActivityController<WebViewActivity> panel(MainActivity main) {
        ((GridView) main.findViewById(R.id.device_grid)).getChildAt(0).performClick();
        // The grid click starts the panel with action app_web; building from that intent gives the
        // panel exactly the extras the home screen set.
        Intent intent = next(main);
        assertEquals("app_web", intent.getAction());
        // Returns the controller rather than the activity so callers can pause and resume the
        // panel later.
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup();
    }

    private static ShadowWebView web(Activity panel) {
        return shadowOf((WebView) panel.findViewById(R.id.web_view));
    }

    private static DeviceJsBridge js(Activity panel) {
        // The object registered under the name deviceJs, which is the one the page's scripts call.
        return (DeviceJsBridge) web(panel).getJavascriptInterface("deviceJs");
    }

    private static void idle() {
        // Runs posted main-thread work once, without waiting for background threads as waitFor
        // does.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String attr(String did, String key) throws Exception {
        // Reads the device's attributes straight from CloudServer; optString gives an empty string
        // for a key the device lacks.
        return cloud.device(did).getJSONObject("attrs").optString(key);
    }

    @Test
    public void realDeviceIsOperatedRenamedSharedUpdatedAndDeleted() throws Exception {
        String phone = newAccount();
        // false makes a real device; the virtual test passes true.
        String plug = cloud.addDevice("100101", phone, false);
        MainActivity main = home(phone, "智能插座");
        ActivityController<WebViewActivity> pc = panel(main);
        WebViewActivity panel = pc.get();
        DeviceJsBridge js = js(panel);
        System.out.println("[panel] " + shows(panel));
        assertEquals("智能插座", js.getDeviceName());
        // Attribute 1 starts at 0 and is set to 1 by opt below.
        assertEquals("0", new JSONObject(js.query()).getString("1"));
        // A relative path goes to the app's server with the session token, so the account's device
        // list contains plug.
        assertTrue(js.httpReq("/v1/device/list", "{}", "POST", true).contains(plug));
        // A second local server on a free port records the token header it receives. The bridge
        // still returns its body, but the app's token is not sent to that address.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String[] token = {"no request"};
        other.createContext("/", x -> {
            token[0] = x.getRequestHeaders().getFirst("token");
            x.sendResponseHeaders(200, 2);
            x.getResponseBody().write("{}".getBytes());
            x.close();
        });
        other.start();
        assertEquals("{}", js.httpReq("http://127.0.0.1:" + other.getAddress().getPort() + "/data", "", "GET", true));
        other.stop(0);
        assertNull("the token stays with the app's server", token[0]);

        // opt must change the server record and the home tab, and the panel is told through
        // evaluated JavaScript holding the new attribute value.
        js.opt("1", "1");
        waitFor("switched on at home", () -> shows(main).contains(" · " + main.getString(R.string.switch_on)));
        assertEquals("1", attr(plug, "1"));
        assertTrue(web(panel).getLastEvaluatedJavascript().contains("\"1\":\"1\""));
        js.menuStart();
        // menuStart sets the device's menu attribute to actsStart.
        waitFor("menu command at the device", () -> "actsStart".equals(attr(plug, "menu")));

        js.editName();
        idle();
        // editName opens a dialog whose field is found by its current text, the device name.
        View edit = dialog().getWindow().getDecorView();
        ArrayList<View> fields = new ArrayList<>();
        edit.findViewsWithText(fields, "智能插座", View.FIND_VIEWS_WITH_TEXT);
        ((EditText) fields.get(0)).setText("Desk lamp");
        click(edit, panel.getString(R.string.confirm));
        // The new name must appear both on the server and in the panel; the home tab refreshes on
        // its own and is awaited separately.
        waitFor("renamed", () -> "Desk lamp".equals(cloud.device(plug).getString("name")) && shows(panel).contains("Desk lamp"));
        waitFor("new name at home", () -> shows(main).contains("Desk lamp"));

        js.shareDevice();
        idle();
        // shareDevice starts ShareDeviceActivity, and its code view is shown once the share code
        // has loaded.
        ShareDeviceActivity share = open(next(panel));
        waitFor("share QR", () -> share.findViewById(R.id.code).isShown());
        System.out.println("[share] " + shows(share));
        share.findViewById(R.id.btn_code_share).performClick();
        // The share button wraps the sending intent in a chooser, and the shared text starts with
        // share:.
        Intent chooser = next(share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("share:"));
        share.finish();
        // Pausing and resuming the panel models the user coming back to it before the next bridge
        // call.
        pc.pause().resume();

        // The about screen must show version 1.0.0 with its update mark, and the firmware screen
        // opened from it offers 1.1.0.
        js.about("", "", "true", "true");
        idle();
        DeviceAboutActivity about = open(next(panel));
        waitFor("version with an update", () -> shows(about).contains("1.0.0") && about.findViewById(R.id.version_img).isShown());
        System.out.println("[about] " + shows(about));
        about.findViewById(R.id.version_layout).performClick();
        ModuleUpdateActivity update = open(next(about));
        System.out.println("[firmware] " + shows(update));
        assertTrue(shows(update).contains("1.1.0"));
        // Update now plus the confirm dialog start the update. The firmware screen finishes once
        // progress comes in, and the about screen then shows 1.1.0 without the mark.
        click(update.getWindow().getDecorView(), update.getString(R.string.update_now));
        click(dialog().getWindow().getDecorView(), update.getString(R.string.confirm));
        waitFor("update screen closes on progress", update::isFinishing);
        waitFor("new firmware", () -> shows(about).contains("1.1.0") && !about.findViewById(R.id.version_img).isShown());
        about.finish();
        pc.pause().resume();

        js.deleteDevice();
        idle();
        // Confirming the delete closes the panel and removes the device from the home tab and from
        // the account's list on the server.
        click(dialog().getWindow().getDecorView(), panel.getString(R.string.confirm));
        waitFor("panel closes", panel::isFinishing);
        waitFor("gone from home", () -> shows(main).contains(main.getString(R.string.no_device)));
        // Queried through the SDK's request manager, which uses the signed-in session.
        assertEquals(0, MachtalkSDK.getRequestManager().call("/v1/device/list", new JSONObject()).getJSONArray("devices").length());
    }

    @Test
    public void virtualDeviceIsOperatedHereAndRefusesCloudCommands() throws Exception {
        String phone = newAccount();
        // true makes the device virtual.
        String virtual = cloud.addDevice("100101", phone, true);
        MainActivity main = home(phone, "智能插座");
        WebViewActivity panel = panel(main).get();
        DeviceJsBridge js = js(panel);
        js.opt("1", "1");
        waitFor("switched on at home", () -> shows(main).contains(" · " + main.getString(R.string.switch_on)));
        assertTrue(web(panel).getLastEvaluatedJavascript().contains("\"1\":\"1\""));
        // The app and panel show the new state, but the virtual device's server record keeps 0.
        assertEquals("0", attr(virtual, "1"));
        js.editName();
        idle();
        // Renaming a virtual device is refused with a toast instead of a dialog.
        assertEquals(main.getString(R.string.virtual_device_no_opera), ShadowToast.getTextOfLatestToast());
        // guess shows a dialog built from the given title, text and button label.
        js.guess("Tip", "Try the timer", "OK");
        idle();
        assertTrue(shows(dialog().getWindow().getDecorView()).contains("Try the timer"));
        // close finishes the panel.
        js.close();
        idle();
        assertTrue(panel.isFinishing());
    }

    @Test
    public void resetFromAboutClosesTheDeviceScreens() throws Exception {
        String phone = newAccount();
        cloud.addDevice("100101", phone, false);
        MainActivity main = home(phone, "智能插座");
        ActivityController<WebViewActivity> pc = panel(main);
        DeviceJsBridge js = js(pc.get());
        // Each of these bridge calls starts a screen; the loop only checks that its intent
        // resolves to an activity, without opening it.
        for (Runnable call : new Runnable[]{js::updateWifi, js::showMsg, js::deviceUsers}) {
            call.run();
            idle();
            Intent intent = next(pc.get());
            System.out.println("[panel command] " + intent);
            assertNotNull(main.getPackageManager().resolveActivity(intent, 0));
        }
        js.shareDevice();
        idle();
        // Share, update and about screens are stacked over the panel, with a panel resume after
        // each, as when the user comes back.
        ShareDeviceActivity share = open(next(pc.get()));
        pc.pause().resume();
        js.upgrade();
        idle();
        ModuleUpdateActivity update = open(next(pc.get()));
        pc.pause().resume();
        // With reset_directly as the third argument, the about screen offers the reset entry
        // clicked below.
        js.about("", "", "reset_directly", "true");
        idle();
        DeviceAboutActivity about = open(next(pc.get()));
        about.findViewById(R.id.reset_layout).performClick();
        click(dialog().getWindow().getDecorView(), about.getString(R.string.confirm));
        // Confirming the reset finishes every device screen, the panel included, not only the
        // about screen.
        waitFor("device screens close", () -> share.isFinishing() && update.isFinishing() && about.isFinishing() && pc.get().isFinishing());
        // After the reset the bridge reports one unread message and the account has no devices
        // left.
        assertEquals(1, js.getUnreadMsgNum());
        assertEquals(0, MachtalkSDK.getRequestManager().call("/v1/device/list", new JSONObject()).getJSONArray("devices").length());
    }

    /** The next screen started of the class (others started meanwhile, such as a permission request, are passed over). */
    private static <T extends Activity> T started(Class<T> c) throws Exception {
        // Array so the lambda can hand out the intent it last took.
        Intent[] it = {null};
        waitFor(c.getSimpleName(), () -> {
            // Each poll consumes one started intent from the application, so intents of other
            // classes are dropped and cannot be read afterwards.
            it[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            ResolveInfo r = it[0] == null ? null : RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(it[0], 0);
            // Resolving also matches implicit intents, by the class name the package manager
            // finds.
            return r != null && c.getName().equals(r.activityInfo.name);
        });
        // open resolves the same intent again and builds the activity.
        return open(it[0]);
    }

    /** The update prompt that the cloud's push of newer firmware for the device opens. */
    private static ModuleView prompt(String did, int cancel) throws Exception {
        // cancel is passed to CloudServer.offerUpdate; the tests below use 0 for a prompt without
        // update later and 1 for one that can be put off.
        cloud.offerUpdate(did, cancel);
        ModuleView prompt = started(ModuleView.class);
        System.out.println("[firmware prompt] " + shows(prompt));
        assertTrue(shows(prompt).contains("1.1.0"));
        return prompt;
    }

    @Test
    public void pushedForcedFirmwareUpdateIsConfirmedAndReachesTheDevice() throws Exception {
        String phone = newAccount(), plug = cloud.addDevice("100101", phone, false);
        home(phone, "智能插座");
        ModuleView prompt = prompt(plug, 0);
        // The forced prompt has no later button, and Back leaves it open.
        assertFalse(shows(prompt).contains(prompt.getString(R.string.update_later)));
        prompt.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(prompt.isFinishing());
        click(prompt.getWindow().getDecorView(), prompt.getString(R.string.update_now));
        click(dialog().getWindow().getDecorView(), prompt.getString(R.string.confirm));
        // The prompt finishes right after confirming, without waiting for the update itself.
        assertTrue(prompt.isFinishing());
        JSONObject did = new JSONObject().put("did", plug);
        // Polls the version through the SDK until the device reports 1.1.0.
        waitFor("new firmware at the device",
                () -> "1.1.0".equals(MachtalkSDK.getRequestManager().call("/v1/device/version", did).optString("versionName")));
    }

    @Test
    public void pushedFirmwareUpdatePutOffIsRemembered() throws Exception {
        String phone = newAccount(), plug = cloud.addDevice("100101", phone, false);
        home(phone, "智能插座");
        ModuleView prompt = prompt(plug, 1);
        click(prompt.getWindow().getDecorView(), prompt.getString(R.string.update_later));
        assertTrue(prompt.isFinishing());
        // Putting the update off stores a time under moduleCheck in the cloudwindow preferences;
        // any positive value passes.
        assertTrue(prompt.getSharedPreferences("cloudwindow", Context.MODE_PRIVATE).getLong("moduleCheck", 0) > 0);

        // a device bound on another phone, not in this list yet: its prompt still sends the update
        ModuleView unlisted = prompt(cloud.addDevice("100101", phone, false), 1);
        // Update now on the unlisted device's prompt still finishes it after confirming.
        click(unlisted.getWindow().getDecorView(), unlisted.getString(R.string.update_now));
        click(dialog().getWindow().getDecorView(), unlisted.getString(R.string.confirm));
        assertTrue(unlisted.isFinishing());
    }

    /** A page that the panel opens has the device's cloud menu (menuJs), which reaches the device and closes the page. */
    @Test
    public void pageOpenedFromThePanelRunsTheCloudMenu() throws Exception {
        String phone = newAccount(), plug = cloud.addDevice("100101", phone, false);
        ActivityController<WebViewActivity> pc = panel(home(phone, "智能插座"));
        // openURL with true opens the page in a new WebViewActivity, whose web view is the first
        // child of its first fragment's view.
        js(pc.get()).openURL(ServerConfig.apiAddress + "/web/help.html", true);
        WebViewActivity page = open(next(pc.get()));
        ViewGroup content = (ViewGroup) page.getSupportFragmentManager().getFragments().get(0).getView();
        Object menuJs = shadowOf((WebView) content.getChildAt(0)).getJavascriptInterface("menuJs");
        // The interface is known here only as Object, so its methods are reached by reflection;
        // setAccessible lets the call through even if the class is not public.
        Method exec = menuJs.getClass().getMethod("execMenuCmd", String.class, String.class, String.class, String.class);
        exec.setAccessible(true);
        // execMenuCmd sets the device's menu and step attributes from its first and fourth
        // arguments.
        exec.invoke(menuJs, "timer", "Timer", "1", "30");
        waitFor("menu entry at the device", () -> "timer".equals(attr(plug, "menu")) && "30".equals(attr(plug, "step")));
        Method transmit = menuJs.getClass().getMethod("transmitMenuCmd", String.class);
        transmit.setAccessible(true);
        // transmitMenuCmd sends only the menu value.
        transmit.invoke(menuJs, "night");
        waitFor("command at the device", () -> "night".equals(attr(plug, "menu")));
        Method load = menuJs.getClass().getMethod("loadMenu", String.class, String.class, String.class);
        load.setAccessible(true);
        Exception[] failed = {null};
        Thread bridge = new Thread(() -> { // the page calls its interfaces on the web view's own thread
            try {
                load.invoke(menuJs, "/menu", "", "");
            } catch (Exception e) {
                failed[0] = e;
            }
        });
        bridge.start();
        bridge.join();
        assertNull(failed[0]);
        // The answer to loadMenu reaches the page through work posted to the main looper, which
        // idleFor runs over five seconds of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The page receives the appLoadMenuSuccessCallback call.
        assertTrue(shadowOf((WebView) content.getChildAt(0)).getLastEvaluatedJavascript().contains("appLoadMenuSuccessCallback"));
        Method close = menuJs.getClass().getMethod("closeMenuWeb");
        close.setAccessible(true);
        close.invoke(menuJs);
        // closeMenuWeb finishes only the page and leaves the panel open.
        assertTrue(page.isFinishing());
        assertFalse(pc.get().isFinishing());
    }

    /** The panel's share with an account finds the user and shares the device with them; without one it is the QR code. */
    @Test
    public void panelSharesTheDeviceWithOneUser() throws Exception {
        String phone = newAccount(), friend = newAccount(), plug = cloud.addDevice("100101", phone, false);
        WebViewActivity panel = panel(home(phone, "智能插座")).get();
        DeviceJsBridge js = js(panel);
        // Without an account, shareFriend starts ShareDeviceActivity.
        js.shareFriend();
        idle();
        assertEquals(ShareDeviceActivity.class.getName(), next(panel).getComponent().getClassName());
        js.shareFriend(phone);
        // Sharing with the signed-in account itself only gives the tip toast.
        waitFor("not with oneself", () -> panel.getString(R.string.tip_cannot_add_self).equals(ShadowToast.getTextOfLatestToast()));
        js.shareFriend(friend);
        // With another account, the user is looked up and AddFamily2Activity opens to confirm.
        AddFamily2Activity confirm = started(AddFamily2Activity.class);
        System.out.println("[share with] " + shows(confirm));
        click(confirm.getWindow().getDecorView(), confirm.getString(R.string.share));
        waitFor("shared", confirm::isFinishing);
        // The friend signs in from another client, and the device now appears in their list.
        String token = cloudCall("/v1/user/login", null, "{\"account\":\"" + friend + "\",\"password\":\""
                + ToastUtil.encrypt("abc123", 32) + "\"}").getString("token");
        assertTrue(cloudCall("/v1/device/list", token, "{}").toString().contains(plug));
    }
}
