/*
 * Tests message pushes and the unread state of the home icon: a pushed notice switches the icon to
 * unread. Opening the official message list shows the notice, and resuming the home screen sets
 * the icon back to read. The second test signs in as a user who receives two devices shared by
 * another account, and that owner then deletes one of them. Only the screens opened for the
 * deleted device must finish.
 */
package com.evvavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.evvavia.view.MainActivity;
import com.garrevan.base.define.ServerConfig;
import com.garrevan.base.util.ToastUtil;
import com.garrevan.garrevan.adapter.PageConstants;
import com.garrevan.garrevan.manager.AppSession;
import com.garrevan.garrevan.service.DeviceService;
import com.garrevan.garrevan.view.DeviceAboutActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Pushed messages, the unread icons, the message list, and a pushed unbind closing the device's screens. */
public class MessageTest extends AppTest {

    /**
     * Returns the resource id the icon's drawable was created from, which is how the read and
     * unread icons are told apart.
     */
    private static int iconOf(ImageView v) {
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void pushedNoticeIsFlaggedListedAndMarkedRead() throws Exception {
        String phone = newAccount();
        signIn(phone);
        // The account is signed in before the home screen is built and launched with the main
        // action, so the screen starts in the signed-in state.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, PageConstants.newActionIntent("app_main")).setup();
        MainActivity main = c.get();
        ImageView icon = main.findViewById(R.id.btn_msg);
        assertEquals(R.drawable.icon_home_msg, iconOf(icon));

        cloud.pushMessage(phone, "停电检修通知", "今晚 22:00 至 23:00 检修");
        waitFor("the unread icon", () -> iconOf(icon) == R.drawable.icon_home_msg_unread);
        assertEquals("this brand hides the tab flag", View.GONE, main.findViewById(R.id.iv_msg_flag).getVisibility());

        icon.performClick();
        Intent list;
        // Skips any intents started earlier until the message list intent appears.
        do {
            list = next(main);
        } while (!"app_msg_list".equals(list.getAction()));
        assertEquals("typeOfficial", list.getStringExtra("msgType"));
        Activity msgs = open(list);
        String shown = shows(msgs);
        System.out.println("[messages] " + shown);
        assertTrue(shown, shown.contains("停电检修通知") && shown.contains("今晚 22:00 至 23:00 检修"));

        msgs.finish();
        // Pausing and resuming the home screen after the list closes makes it show the read icon
        // again.
        c.pause().resume();
        assertEquals(R.drawable.icon_home_msg, iconOf(icon));
    }

    /**
     * Builds the web panel intent for one device, carrying its id so the screen belongs to that
     * device.
     */
    private static Intent panel(String did) {
        return PageConstants.newActionIntent("app_web").putExtra("url", ServerConfig.apiAddress + "/web/panel.html?did=" + did)
                .putExtra("deviceId", did).putExtra("needTitle", true);
    }

    @Test
    public void ownerUnbindingASharedDeviceClosesOnlyThatDevicesScreens() throws Exception {
        // The owner account is created directly in the cloud and logs in there for a token, while
        // the app signs in as a separate new user who receives both devices.
        String owner = newPhone(), password = ToastUtil.encrypt("abc123", 32);
        cloud.addAccount(owner, password);
        String gone = cloud.addDevice("100101", owner, false), kept = cloud.addDevice("100201", owner, false);
        String token = cloudCall("/v1/user/login", null, new JSONObject().put("account", owner).put("password", password).toString())
                .getString("token");
        signIn(newAccount());
        cloudCall("/v1/family/share", token, new JSONObject().put("fuid", AppSession.user.getOpenId())
                .put("dids", new JSONArray().put(gone).put(kept)).toString());
        waitFor("the shared devices", () -> DeviceService.getInstance().getDevice(gone) != null && DeviceService.getInstance().getDevice(kept) != null);

        Activity gonePanel = open(panel(gone)), keptPanel = open(panel(kept));
        Activity about = open(new Intent(RuntimeEnvironment.getApplication(), DeviceAboutActivity.class).putExtra("deviceId", gone).putExtra("attr", "{}"));
        // The owner deletes one device in the cloud. Its panel and about screens must finish,
        // while the other device's panel stays open.
        cloudCall("/v1/device/delete", token, new JSONObject().put("did", gone).toString());
        waitFor("the unbound device's screens to close", () -> gonePanel.isFinishing() && about.isFinishing());
        assertFalse(keptPanel.isFinishing());
    }
}
