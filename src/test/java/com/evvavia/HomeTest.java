/*
 * Checks the home screen first as a guest and then as a signed-in user with three cloud devices.
 * For the guest, the screen shows the no-device prompt, and every entry that needs an account
 * starts the login action. For the user, the test checks the device rows, their online and switch
 * texts, and the unread icon after a push. It then creates, picks, edits and deletes a device
 * group from the drawer, comparing each step with the group list read back from the cloud. The
 * screen and the cloud fixture are shared across the steps, so the steps depend on each other's
 * order.
 */
package com.evvavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.evvavia.view.MainActivity;
import com.garrevan.garrevan.view.EditGroupNameActivity;
import com.garrevan.garrevan.view.SelectDeviceActivity;
import com.ixritec.machtalk.MachtalkSDK;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The home tab (weather, device grid, add-device prompt, unread icon) and the groups of the drawer. */
public class HomeTest extends AppTest {

    /**
     * Reads the signed-in user's groups straight from the cloud through the SDK, apart from what
     * the screen shows.
     */
    private static JSONArray cloudGroups() throws Exception {
        return MachtalkSDK.getRequestManager().call("/v1/device/groups", new JSONObject()).getJSONArray("groups");
    }

    @Test
    public void guestIsPromptedThenUserSeesDevicesAndGroupsThem() throws Exception {
        // No one is signed in when the activity is built, so the first checks see the guest view.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = main.getWindow().getDecorView();
        String guest = shows(main);
        System.out.println("[home, guest] " + guest);
        assertTrue(guest, guest.contains(main.getString(R.string.no_device)));
        main.drawerLayout.openDrawer(Gravity.LEFT, false);
        click(root, main.getString(R.string.add_group));
        assertEquals("app_login", next(main).getAction());
        click(root, main.getString(R.string.title_activity_addDevice));
        assertEquals("app_login", next(main).getAction());
        main.findViewById(R.id.btn_msg).performClick();
        assertEquals("app_login", next(main).getAction());

        String phone = newAccount();
        String plug = cloud.addDevice("100101", phone, false);
        cloud.addDevice("100201", phone, false);
        String thermometer = cloud.addDevice("100301", phone, false);
        // Signing in on the screen that is already open must replace the guest prompt with the
        // account's devices.
        signIn(phone);
        waitFor("both devices on the home tab", () -> shows(main).contains("智能插座") && shows(main).contains("智能空调"));
        String home = shows(main);
        System.out.println("[home] " + home);
        assertTrue(home, home.contains("45%") && home.contains("35"));
        assertFalse(home, home.contains(main.getString(R.string.no_device)));
        // Setting attribute "1" to "1" on the plug and on the thermometer must show the plug as
        // on, while the thermometer row shows a reading after a bar, not a switch text.
        cloud.setDeviceAttr(plug, "1", "1");
        cloud.setDeviceAttr(thermometer, "1", "1");
        String online = main.getString(R.string.device_online);
        waitFor("the plug on, the thermometer's reading not as a switch", () -> shows(main).contains("智能插座\n" + online
                + " · " + main.getString(R.string.switch_on)) && shows(main).contains("温湿度计\n" + online + " | "));

        ImageView msgIcon = main.findViewById(R.id.btn_msg);
        cloud.pushMessage(phone, "Notice", "Firmware news");
        waitFor("unread icon", () -> shadowOf(msgIcon.getDrawable()).getCreatedFromResId() == R.drawable.icon_home_msg_unread);

        main.drawerLayout.openDrawer(Gravity.LEFT, false);
        click(root, main.getString(R.string.add_group));
        EditGroupNameActivity name = open(next(main));
        click(name.getWindow().getDecorView(), name.getString(R.string.next_step));
        // An empty group name raises a toast and creates no group in the cloud.
        assertEquals(name.getString(R.string.screen_name_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(0, cloudGroups().length());
        ((EditText) name.findViewById(R.id.group_name_edit)).setText("Bedroom");
        click(name.getWindow().getDecorView(), name.getString(R.string.next_step));
        waitFor("group made", name::isFinishing);
        SelectDeviceActivity pick = open(next(name));
        System.out.println("[select devices] " + shows(pick));
        // Picking position 0 selects the plug, since afterwards the home tab shows only the plug
        // under the group.
        shadowOf((ListView) pick.findViewById(R.id.device_list)).performItemClick(0);
        click(pick.getWindow().getDecorView(), pick.getString(R.string.finish));
        waitFor("devices saved", pick::isFinishing);
        // Creating a group must not show the edit-success toast, which is reserved for editing an
        // existing group.
        assertNotEquals(main.getString(R.string.tip_edit_group_success), ShadowToast.getTextOfLatestToast());
        waitFor("only the group's device", () -> !shows(main).contains("智能空调"));
        home = shows(main);
        System.out.println("[home, group] " + home);
        assertTrue(home, home.contains("Bedroom") && home.contains("智能插座"));
        assertEquals(1, cloudGroups().getJSONObject(0).getJSONArray("dids").length());

        ListView groups = main.findViewById(R.id.group_list);
        // In the drawer list, position 0 is all devices under the app title, and position 1 is the
        // new group.
        groups.performItemClick(null, 0, 0);
        waitFor("all devices", () -> shows(main).contains(main.getString(R.string.title_yuulink)) && shows(main).contains("智能空调"));
        groups.performItemClick(null, 1, 0);
        waitFor("the group's device", () -> shows(main).contains("Bedroom") && !shows(main).contains("智能空调"));
        groups.getOnItemLongClickListener().onItemLongClick(groups, null, 1, 0);
        // Menu entry 0 opens the group's device picker with its device already checked, and
        // finishing it shows the edit-success toast.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        SelectDeviceActivity edit = open(next(main));
        assertTrue(((CheckBox) ((ListView) edit.findViewById(R.id.device_list)).getChildAt(0)).isChecked());
        click(edit.getWindow().getDecorView(), edit.getString(R.string.finish));
        waitFor("edit saved", () -> main.getString(R.string.tip_edit_group_success).equals(ShadowToast.getTextOfLatestToast()));
        // The id is kept before deleting so the stale edit at the end can point at a group that no
        // longer exists.
        int deleted = cloudGroups().getJSONObject(0).getInt("id");
        groups.getOnItemLongClickListener().onItemLongClick(groups, null, 1, 0);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.delete_group), menu.getListView().getAdapter().getItem(1));
        // Deleting the group that is shown sends the home tab back to all devices and leaves the
        // cloud with no groups.
        shadowOf(menu).clickOnItem(1);
        waitFor("back to all devices", () -> shows(main).contains("智能空调"));
        assertTrue(shows(main).contains(main.getString(R.string.title_yuulink)));
        assertEquals(main.getString(R.string.tip_delete_group_success), ShadowToast.getTextOfLatestToast());
        assertEquals(0, cloudGroups().length());

        // an edit left open while the group was deleted: the error shows and the picks stay
        SelectDeviceActivity stale = open(new Intent(main, SelectDeviceActivity.class).putExtra("groupId", deleted));
        click(stale.getWindow().getDecorView(), stale.getString(R.string.finish));
        waitFor("the error", () -> "分组不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(stale.isFinishing());
    }
}
