package com.evvavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;

import com.evvavia.view.MainActivity;
import com.evvavia.view.ShareDeviceActivity;
import com.garrevan.base.DeviceJsBridge;
import com.garrevan.garrevan.view.DeviceAboutActivity;
import com.garrevan.garrevan.view.ModuleUpdateActivity;
import com.garrevan.garrevan.view.WebViewActivity;
import com.ixritec.machtalk.MachtalkSDK;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;

/** Job 6: the device panel (WebViewActivity with DeviceJsBridge) and the device screens it opens. */
public class DevicePanelTest extends AppTest {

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
        Intent intent = next(main);
        assertEquals("app_web", intent.getAction());
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup();
    }

    private static ShadowWebView web(Activity panel) {
        return shadowOf((WebView) panel.findViewById(R.id.web_view));
    }

    private static DeviceJsBridge js(Activity panel) {
        return (DeviceJsBridge) web(panel).getJavascriptInterface("deviceJs");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String attr(String did, String key) throws Exception {
        return cloud.device(did).getJSONObject("attrs").optString(key);
    }

    @Test
    public void realDeviceIsOperatedRenamedSharedUpdatedAndDeleted() throws Exception {
        String phone = newAccount();
        String plug = cloud.addDevice("100101", phone, false);
        MainActivity main = home(phone, "智能插座");
        ActivityController<WebViewActivity> pc = panel(main);
        WebViewActivity panel = pc.get();
        DeviceJsBridge js = js(panel);
        System.out.println("[panel] " + shows(panel));
        assertEquals("智能插座", js.getDeviceName());
        assertEquals("0", new JSONObject(js.query()).getString("1"));
        assertTrue(js.httpReq("/v1/device/list", "{}", "POST", true).contains(plug));

        js.opt("1", "1");
        waitFor("switched on at home", () -> shows(main).contains(" · " + main.getString(R.string.switch_on)));
        assertEquals("1", attr(plug, "1"));
        assertTrue(web(panel).getLastEvaluatedJavascript().contains("\"1\":\"1\""));
        js.menuStart();
        waitFor("menu command at the device", () -> "actsStart".equals(attr(plug, "menu")));

        js.editName();
        idle();
        View edit = dialog().getWindow().getDecorView();
        ArrayList<View> fields = new ArrayList<>();
        edit.findViewsWithText(fields, "智能插座", View.FIND_VIEWS_WITH_TEXT);
        ((EditText) fields.get(0)).setText("Desk lamp");
        click(edit, panel.getString(R.string.confirm));
        waitFor("renamed", () -> "Desk lamp".equals(cloud.device(plug).getString("name")) && shows(panel).contains("Desk lamp"));
        waitFor("new name at home", () -> shows(main).contains("Desk lamp"));

        js.shareDevice();
        idle();
        ShareDeviceActivity share = open(next(panel));
        waitFor("share QR", () -> share.findViewById(R.id.code).isShown());
        System.out.println("[share] " + shows(share));
        share.findViewById(R.id.btn_code_share).performClick();
        Intent chooser = next(share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("share:"));
        share.finish();
        pc.pause().resume();

        js.about("", "", "true", "true");
        idle();
        DeviceAboutActivity about = open(next(panel));
        waitFor("version with an update", () -> shows(about).contains("1.0.0") && about.findViewById(R.id.version_img).isShown());
        System.out.println("[about] " + shows(about));
        about.findViewById(R.id.version_layout).performClick();
        ModuleUpdateActivity update = open(next(about));
        System.out.println("[firmware] " + shows(update));
        assertTrue(shows(update).contains("1.1.0"));
        click(update.getWindow().getDecorView(), update.getString(R.string.update_now));
        click(dialog().getWindow().getDecorView(), update.getString(R.string.confirm));
        waitFor("update screen closes on progress", update::isFinishing);
        waitFor("new firmware", () -> shows(about).contains("1.1.0") && !about.findViewById(R.id.version_img).isShown());
        about.finish();
        pc.pause().resume();

        js.deleteDevice();
        idle();
        click(dialog().getWindow().getDecorView(), panel.getString(R.string.confirm));
        waitFor("panel closes", panel::isFinishing);
        waitFor("gone from home", () -> shows(main).contains(main.getString(R.string.no_device)));
        assertEquals(0, MachtalkSDK.getRequestManager().call("/v1/device/list", new JSONObject()).getJSONArray("devices").length());
    }

    @Test
    public void virtualDeviceIsOperatedHereAndRefusesCloudCommands() throws Exception {
        String phone = newAccount();
        String virtual = cloud.addDevice("100101", phone, true);
        MainActivity main = home(phone, "智能插座");
        WebViewActivity panel = panel(main).get();
        DeviceJsBridge js = js(panel);
        js.opt("1", "1");
        waitFor("switched on at home", () -> shows(main).contains(" · " + main.getString(R.string.switch_on)));
        assertTrue(web(panel).getLastEvaluatedJavascript().contains("\"1\":\"1\""));
        assertEquals("0", attr(virtual, "1"));
        js.editName();
        idle();
        assertEquals(main.getString(R.string.virtual_device_no_opera), ShadowToast.getTextOfLatestToast());
        js.guess("Tip", "Try the timer", "OK");
        idle();
        assertTrue(shows(dialog().getWindow().getDecorView()).contains("Try the timer"));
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
        for (Runnable call : new Runnable[]{js::updateWifi, js::showMsg, js::deviceUsers}) {
            call.run();
            idle();
            Intent intent = next(pc.get());
            System.out.println("[panel command] " + intent);
            assertNotNull(main.getPackageManager().resolveActivity(intent, 0));
        }
        js.shareDevice();
        idle();
        ShareDeviceActivity share = open(next(pc.get()));
        pc.pause().resume();
        js.upgrade();
        idle();
        ModuleUpdateActivity update = open(next(pc.get()));
        pc.pause().resume();
        js.about("", "", "reset_directly", "true");
        idle();
        DeviceAboutActivity about = open(next(pc.get()));
        about.findViewById(R.id.reset_layout).performClick();
        click(dialog().getWindow().getDecorView(), about.getString(R.string.confirm));
        waitFor("device screens close", () -> share.isFinishing() && update.isFinishing() && about.isFinishing() && pc.get().isFinishing());
        assertEquals(1, js.getUnreadMsgNum());
        assertEquals(0, MachtalkSDK.getRequestManager().call("/v1/device/list", new JSONObject()).getJSONArray("devices").length());
    }
}
