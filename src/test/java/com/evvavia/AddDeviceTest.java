/*
 * Drives the add-device flows end to end against the test cloud. cloud.addDevice seeds a device of
 * a model, owned by a phone or by nobody, and returns its id. Each flow follows screens through
 * next(), types Wi-Fi details or feeds album images, and checks DeviceService's device list and
 * the toasts shown.
 */
package com.evvavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.evvavia.view.MainActivity;
import com.evvavia.view.ShareDeviceActivity;
import com.garrevan.base.core.MessageSender;
import com.garrevan.base.define.Constants;
import com.garrevan.base.util.ToastUtil;
import com.garrevan.garrevan.adapter.DeviceDataManager;
import com.garrevan.garrevan.adapter.PageConstants;
import com.garrevan.garrevan.service.DeviceService;
import com.garrevan.garrevan.view.AddFailReasonActivity;
import com.garrevan.garrevan.view.AddGuideActivity;
import com.garrevan.garrevan.view.BindDeviceActivity;
import com.garrevan.garrevan.view.CategoryListActivity;
import com.garrevan.garrevan.view.CommitDeviceTypeActivity;
import com.garrevan.garrevan.view.ResetGuide;
import com.garrevan.garrevan.view.ScanCodeActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import cn.bertsir.zbar.utils.d_2;

/** Add a device from the catalog, from a QR image file, by a share code; fail help; AP guide. */
public class AddDeviceTest extends AppTest {

    /**
     * Waits until the list text contains the name, since entries load asynchronously. It then
     * clicks the first laid-out row containing it, with the row index as both position and id.
     * With no match it returns without clicking.
     */
    private static void pick(ListView list, String name) throws Exception {
        waitFor(name + " listed", () -> shows(list).contains(name));
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i)).contains(name)) {
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        }
    }

    /** A second device, from the home tab's add entry (the add-device prompt is gone once there is one). */
    @Test
    public void addFromCatalog() throws Exception {
        String phone = newAccount();
        cloud.addDevice("100201", phone, false);
        signIn(phone);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the first device at home", () -> shows(main).contains("智能空调"));
        // Drains the screens main started on its own, so the next next(main) is the add entry's.
        while (next(main) != null) {
        }
        click(main.getWindow().getDecorView(), main.getString(R.string.add));
        CategoryListActivity top = open(next(main));
        pick(top.findViewById(R.id.category_list), "插座");
        System.out.println("[catalog] " + shows(top));
        CategoryListActivity sub = open(next(top));
        pick(sub.findViewById(R.id.category_list), "智能插座");
        AddGuideActivity guide = open(next(sub));
        // The guide is ready only when both its text and its picture have loaded.
        waitFor("guide pages", () -> shows(guide).contains("长按按键 5 秒")
                && ((ImageView) guide.findViewById(R.id.desc_pic)).getDrawable() != null);
        System.out.println("[guide] " + shows(guide));
        BindDeviceActivity bind = connect(guide);
        // Binding closes the whole chain: the bind screen, the guide and both category screens.
        waitFor("bound", () -> bind.isFinishing() && guide.isFinishing() && sub.isFinishing() && top.isFinishing());
        // The new device is second in the list, after the seeded one, with model 100101 behind the
        // picked entry.
        assertEquals("100101", DeviceService.getInstance().getDevices().get(1).getModelId());
        waitFor("both devices at home", () -> shows(main).contains("智能插座") && shows(main).contains("智能空调"));
    }

    /**
     * Fills SSID home and a password and taps bind without waiting, so the caller chooses whether
     * to expect success or the fail-help screen.
     */
    private static BindDeviceActivity connect(AddGuideActivity guide) throws Exception {
        click(guide.getWindow().getDecorView(), guide.getString(R.string.next_step));
        BindDeviceActivity bind = open(next(guide));
        System.out.println("[bind] " + shows(bind));
        ((EditText) bind.findViewById(R.id.wifi_ssid_edit)).setText("home");
        ((EditText) bind.findViewById(R.id.wifi_pwd_edit)).setText("secret");
        click(bind.getWindow().getDecorView(), bind.getString(R.string.screen_bind));
        return bind;
    }

    /** Picks the QR image from the album (a PNG file handed back as the picker's result). */
    private static void pickImage(ScanCodeActivity scan, Bitmap qr) throws Exception {
        // The PNG goes to the cache directory so a file Uri can be handed back. The album button's
        // started-for-result intent is answered with RESULT_OK and that Uri, as a picker would.
        File f = new File(scan.getCacheDir(), "qr.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            qr.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        click(scan.getWindow().getDecorView(), scan.getString(R.string.album));
        Intent pick = shadowOf(scan).getNextStartedActivityForResult().intent;
        shadowOf(scan).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    /** Codes read from album images: a bind code, a keyed code, a dongle's code (model from the catalog), a share. */
    @Test
    public void addFromQrImagesAndAcceptShare() throws Exception {
        // The dongle id is made unique from a fresh number's tail and is not seeded. fresh and
        // keyed have no owner; shared belongs to the owner.
        String owner = newAccount(), me = newAccount(), dongle = "A1B2C3" + newPhone().substring(5);
        String shared = cloud.addDevice("100201", owner, false), fresh = cloud.addDevice("100101", null, false);
        String keyed = cloud.addDevice("100101", null, false);
        signIn(owner);
        Intent share = new Intent(RuntimeEnvironment.getApplication(), ShareDeviceActivity.class).putExtra("deviceId", shared);
        ImageView code = open(share).findViewById(R.id.code);
        // The owner's share screen produces the share image, whose bitmap is kept and later
        // scanned by the second account.
        waitFor("share code", () -> code.getDrawable() instanceof BitmapDrawable);
        Bitmap shareQr = ((BitmapDrawable) code.getDrawable()).getBitmap();
        signIn(me);

        CategoryListActivity top = open(PageConstants.newActionIntent("app_category_list"));
        pick(top.findViewById(R.id.category_list), "传感器");
        CategoryListActivity sub = open(next(top));
        boolean[] reloaded = {false};
        // Listens for message 2017 while the catalog downloads again with the sensor sub-list
        // open. The sub-list must still hold sensors only, not sockets.
        MessageSender catalog = new MessageSender(m -> reloaded[0] |= m.what == 2017);
        MessageSender.addSelf(catalog);
        DeviceDataManager.downloadCatalog(Constants.PRODUCT_ID);
        waitFor("the catalog downloaded again", () -> reloaded[0]);
        // Removed straight after, so the listener does not outlive the check.
        MessageSender.removeSelf(catalog);
        assertFalse("the sensors only", shows(sub).contains("插座"));
        pick(sub.findViewById(R.id.category_list), "温湿度计");
        ScanCodeActivity scan = open(next(sub));
        System.out.println("[scan] " + shows(scan));
        // The image built from the text hello is refused with illegal_code in a dialog, which is
        // closed before the next pick.
        pickImage(scan, d_2.b().a("hello", 300, 300));
        waitFor("refused", () -> shows(dialog().getWindow().getDecorView()).contains(scan.getString(R.string.illegal_code)));
        System.out.println("[scan hello] " + shows(dialog().getWindow().getDecorView()));
        dialog().dismiss();
        click(scan.getWindow().getDecorView(), scan.getString(R.string.album));
        // A content Uri with nothing behind it yields the regnize_fail toast and must leave no
        // wait dialog open.
        shadowOf(scan).receiveResult(shadowOf(scan).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/404"))); // gone from the album
        waitFor("not recognised", () -> scan.getString(R.string.regnize_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse("the wait is over", dialog().isShowing());
        // The dongle's image binds it with model 100301, taken from the catalog since nothing was
        // seeded for it.
        pickImage(scan, d_2.b().a(dongle, 300, 300));
        waitFor("dongle bound", scan::isFinishing);
        assertEquals("100301", DeviceService.getInstance().getDevice(dongle).getModelId());

        // Three more codes, each in its own scan screen: bind: with the id, 01-id-key with the key
        // the cloud holds, and the owner's share image.
        for (Bitmap qr : new Bitmap[]{d_2.b().a("bind:" + fresh, 300, 300),
                d_2.b().a("01-" + keyed + "-" + cloud.device(keyed).getString("key"), 300, 300), shareQr}) {
            ScanCodeActivity next = open(PageConstants.newActionIntent("app_scan_code"));
            pickImage(next, qr);
            waitFor("code taken", next::isFinishing);
        }
        // The share is scanned last, so the latest toast is the share success.
        assertEquals(scan.getString(R.string.share_device_success), ShadowToast.getTextOfLatestToast());
        for (String did : new String[]{fresh, keyed, shared}) {
            assertNotNull(did, DeviceService.getInstance().getDevice(did));
        }
    }

    @Test
    public void failedBindShowsHelp() throws Exception {
        signIn(newAccount());
        // Skipping the scan goes straight to the bind screen, with no device seeded for the
        // account.
        ScanCodeActivity scan = open(PageConstants.newActionIntent("app_scan_code"));
        click(scan.getWindow().getDecorView(), scan.getString(R.string.skip_scan));
        BindDeviceActivity bind = open(next(scan));
        click(bind.getWindow().getDecorView(), bind.getString(R.string.screen_bind));
        // An empty SSID is refused at once with screen_wifi_name_empty.
        assertEquals(bind.getString(R.string.screen_wifi_name_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) bind.findViewById(R.id.wifi_ssid_edit)).setText("home");
        click(bind.getWindow().getDecorView(), bind.getString(R.string.screen_bind));
        // With only an SSID and no device waiting, the bind ends, opens fail help and adds
        // nothing.
        waitFor("bind answered", bind::isFinishing);
        AddFailReasonActivity help = open(next(bind));
        System.out.println("[fail help] " + shows(help));
        assertTrue(shows(help).contains(help.getString(R.string.add_fail_help)));
        assertTrue(DeviceService.getInstance().getDevices().isEmpty());
    }

    /** A shared user's reset of the device fails (it is someone else's): reset help, then by hand in AP mode. */
    @Test
    public void failedResetLeadsToTheApGuide() throws Exception {
        String owner = newAccount(), me = newAccount(), did = cloud.addDevice("100201", owner, false);
        // The owner's token comes from a direct cloud login, and the share code sk it yields lets
        // the second account accept the device.
        String token = cloudCall("/v1/user/login", null, "{\"account\":\"" + owner + "\",\"password\":\""
                + ToastUtil.encrypt("abc123", 32) + "\"}").getString("token");
        String sk = cloudCall("/v1/device/shareCode", token, "{\"did\":\"" + did + "\"}").getString("sk");
        signIn(me);
        DeviceDataManager.acceptShare(sk);
        waitFor("shared", () -> DeviceService.getInstance().getDevice(did) != null);

        // The reset guide opens for the shared device with oper_type 4 and its model extras.
        ResetGuide reset = open(PageConstants.newActionIntent("app_reset_guide").putExtra("device_model", "100201")
                .putExtra("device_model_name", "智能空调").putExtra("deviceId", did).putExtra("oper_type", 4));
        click(reset.getWindow().getDecorView(), reset.getString(R.string.next_step));
        AddGuideActivity guide = open(next(reset));
        waitFor("reset guide", () -> shows(guide).contains("空调伴侣通电"));
        System.out.println("[reset guide] " + shows(guide));
        assertTrue(shows(guide).contains(guide.getString(R.string.start_reset)));
        BindDeviceActivity bind = connect(guide);
        // The device belongs to the owner, so this reset is refused and the reset-fail help
        // follows.
        waitFor("reset refused", bind::isFinishing);
        AddFailReasonActivity help = open(next(bind));
        System.out.println("[reset help] " + shows(help));
        assertTrue(shows(help).contains(help.getString(R.string.txt_reset_fail_reason)));

        // hand_add leads to the AP-mode guide, whose bind adds a device, leaving two: the shared
        // one and the new one.
        click(help.getWindow().getDecorView(), help.getString(R.string.hand_add));
        AddGuideActivity ap = open(next(help));
        waitFor("AP guide", () -> shows(ap).contains("长按复位键 10 秒"));
        System.out.println("[ap guide] " + shows(ap));
        BindDeviceActivity apBind = connect(ap);
        waitFor("added in AP mode", () -> apBind.isFinishing() && ap.isFinishing() && help.isFinishing());
        assertEquals(2, DeviceService.getInstance().getDevices().size());
    }

    @Test
    public void reportBrandAndModel() throws Exception {
        signIn(newAccount());
        CategoryListActivity list = open(PageConstants.newActionIntent("app_category_list"));
        click(list.getWindow().getDecorView(), list.getString(R.string.commit_aircondition_type));
        // The report screen is started for a result, so its intent is taken from the
        // started-for-result record.
        CommitDeviceTypeActivity report = open(shadowOf(list).getNextStartedActivityForResult().intent);
        View commit = report.findViewById(R.id.btn_commit);
        ((EditText) report.findViewById(R.id.edit_brand_name)).setText("格力");
        // Commit stays disabled while only the brand is filled.
        assertFalse(commit.isEnabled());
        ((EditText) report.findViewById(R.id.edit_device_model)).setText("KFR-35");
        click(report.getWindow().getDecorView(), report.getString(R.string.commit));
        waitFor("reported", report::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(report).getResultCode());
        assertEquals(report.getString(R.string.report_brand_model_success), ShadowToast.getTextOfLatestToast());
        // The cloud's newest report must carry the brand and model as typed.
        JSONObject reported = cloud.reports().get(cloud.reports().size() - 1);
        assertEquals("格力 KFR-35", reported.getString("brand") + " " + reported.getString("model"));
    }
}
