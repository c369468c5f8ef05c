/*
 * Drives the smart-scene screens under Robolectric against the cloud field of the test base.
 * signInWith makes an account with one device per model and waits for the push channel, and each
 * later screen is built from the intent the screen before it started. attribute and switchOn walk
 * the add screen's device dialog and attribute screen, pick and tap click a list row by the text
 * it shows, and back resumes a screen so its lists are laid out again. The first test saves a
 * scene, meets its condition in the cloud and waits for the action and the record to reach the
 * app. The second test checks the empty-name refusal, the offline retry view, the number range and
 * that an edited entry keeps its value.
 */
package com.evvavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.evvavia.view.MainActivity;
import com.garrevan.garrevan.adapter.PageConstants;
import com.garrevan.garrevan.service.DeviceService;
import com.garrevan.garrevan.view.scene.SmartSceneAddActivity;
import com.garrevan.garrevan.view.scene.SmartSceneDeviceAttributeActivity;
import com.garrevan.garrevan.view.scene.SmartSceneDeviceAttributeNumberActivity;
import com.garrevan.garrevan.view.scene.SmartSceneListActivity;
import com.garrevan.garrevan.view.scene.SmartSceneRecordFragment;
import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.machtalk.manager.MessageManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Smart scenes made from the me tab, listed, run by the cloud when their condition is met, and recorded. */
public class SceneTest extends AppTest {

    /** A new account with a device of each model, signed in with its push channel up. */
    private static String[] signInWith(String... models) throws Exception {
        MessageManager push = MachtalkSDK.getMessageManager();
        // The last test's app shut its push thread down; a sign-in while it still ends starts none.
        waitFor("the last push thread to end", () -> push.isRunning() || !push.isAlive());
        String phone = newAccount();
        // dids keeps the order of models, so dids[0] always belongs to the first model given.
        String[] dids = new String[models.length];
        for (int i = 0; i < models.length; i++) {
            dids[i] = cloud.addDevice(models[i], phone, false);
        }
        // Devices are added before signing in, so the account already owns them when the app signs
        // in.
        signIn(phone);
        // The tests later wait for changes made in the cloud to show in the app, so sign-in is not
        // finished until the server connection is up.
        waitFor("push channel", push::isServerConnected);
        return dids;
    }

    /** Taps the row of a list under root that shows the text, once the lists are laid out. */
    private static void pick(View root, String text) {
        // ListView creates its row views only during layout, so the short idle lets pending layout
        // run first; without it tap would find no rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // On failure the message holds all the text shown under root, so a changed label is easy
        // to spot.
        assertTrue("no row '" + text + "' in: " + shows(root), tap(root, text));
        // Runs the work the click posted, such as a dialog closing or an activity starting, before
        // the caller reads the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search: a ListView's visible rows are checked first, then every child is
     * searched in turn, so the first match in tree order wins and lists nested anywhere are
     * reached.
     */
    private static boolean tap(View v, String text) {
        if (v instanceof ListView) {
            ListView l = (ListView) v;
            for (int i = 0; i < l.getChildCount(); i++) {
                if (shows(l.getChildAt(i)).contains(text)) {
                    // performItemClick needs the adapter position, which is the child index plus
                    // the first visible position; child 2 with first visible position 5 is item 7.
                    l.performItemClick(l.getChildAt(i), l.getFirstVisiblePosition() + i, 0);
                    return true;
                }
            }
        }
        // The instanceof test sits in the loop condition, so a view that is not a group ends the
        // loop at once.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (tap(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        // False when no row of any ListView below v shows the text; views outside lists are never
        // clicked.
        return false;
    }

    /** From the add screen: picks the device, then the attribute; returns the attribute screen. */
    private static SmartSceneDeviceAttributeActivity attribute(SmartSceneAddActivity add, int button, String device, String attr) throws Exception {
        add.findViewById(button).performClick();
        // The device is chosen by the name the dialog shows, as the catalog names the models.
        pick(dialog().getWindow().getDecorView(), device);
        // The attribute screen is built from the intent the add screen started when the device was
        // picked.
        SmartSceneDeviceAttributeActivity sa = open(next(add));
        // Attributes load asynchronously, so the wait lasts until the wanted name is shown before
        // picking it.
        waitFor("attributes of " + device, () -> shows(sa).contains(attr));
        System.out.println("[attributes] " + shows(sa));
        // Picking the attribute leads to a value chooser: a dialog for the switch and the mode, a
        // separate screen for a number; callers handle that step.
        pick(sa.getWindow().getDecorView(), attr);
        return sa;
    }

    private static void switchOn(SmartSceneAddActivity add, int button, String device) throws Exception {
        // 开关 is attribute 1 of both the plug and the air conditioner in the catalog, so this
        // helper works for either device.
        SmartSceneDeviceAttributeActivity sa = attribute(add, button, device, "开关");
        pick(dialog().getWindow().getDecorView(), sa.getString(R.string.switch_on));
        click(sa.getWindow().getDecorView(), sa.getString(R.string.confirm));
        // Confirm hands the entry to the add screen and finishes the attribute screen; the add
        // screen shows it only after back resumes it.
        assertTrue(sa.isFinishing());
    }

    /** Back on a screen: it resumes and lays out its lists. */
    private static void back(ActivityController<?> c) {
        // Pausing and resuming runs whatever the screen does on resume; the idle then lets its
        // lists lay out for the next pick.
        c.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Returns the text shown by the first attached fragment of class c, or null when none is
     * attached; used to read one page of the list screen's pager.
     */
    private static String page(FragmentActivity a, Class<?> c) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (c.isInstance(f)) {
                return shows(f.getView());
            }
        }
        return null;
    }

    @Test
    public void sceneMadeFromTheMeTabRunsAndIsRecorded() throws Exception {
        // dids[0] is the plug 100101, used as the condition, and dids[1] the air conditioner
        // 100201, used as the action.
        String[] dids = signInWith("100101", "100201");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.indicator_me).performClick();
        click(main.getWindow().getDecorView(), main.getString(R.string.me_scene));
        // The controller is kept so back can resume the list screen after the add screen finishes.
        ActivityController<SmartSceneListActivity> listing = Robolectric.buildActivity(SmartSceneListActivity.class, next(main)).setup();
        SmartSceneListActivity list = listing.get();
        waitFor("empty list", () -> shows(list).contains(list.getString(R.string.screen_scene_empty)));
        list.findViewById(R.id.btn_fun1).performClick();
        ActivityController<SmartSceneAddActivity> adding = Robolectric.buildActivity(SmartSceneAddActivity.class, next(list)).setup();
        SmartSceneAddActivity add = adding.get();

        // Each switchOn is followed by back, so the add screen resumes and shows the new entry
        // before the next one is added.
        switchOn(add, R.id.add_condition_btn, "智能插座");
        back(adding);
        switchOn(add, R.id.add_action_btn, "智能空调");
        back(adding);
        ((EditText) add.findViewById(R.id.scene_name_edit)).setText("Lights on");
        System.out.println("[new scene] " + shows(add));
        // Entries read device | attribute value, so 开关 1 is the switch-on value picked above, once
        // as condition and once as action.
        assertTrue(shows(add), shows(add).contains("智能插座 | 开关 1") && shows(add).contains("智能空调 | 开关 1"));
        click(add.getWindow().getDecorView(), add.getString(R.string.screen_save));
        waitFor("saved", add::isFinishing);
        back(listing);
        // The finished add screen is taken through the rest of its lifecycle before the list
        // screen is checked.
        adding.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // The save leaves the list screen's pager on item 1, not on its first page.
        assertEquals(1, ((ViewPager) list.findViewById(R.id.viewPager)).getCurrentItem());
        // Drains every intent main has started; none may be the list action, which would open a
        // second scene list.
        for (Intent i; (i = next(main)) != null; ) {
            assertNotEquals("a second scene list was opened", "app_smart_scene_list_new", i.getAction());
        }
        waitFor("scene listed", () -> shows(list).contains("Lights on"));
        System.out.println("[scenes] " + shows(list));
        // No record exists yet, because the scene's condition has not been met.
        assertTrue(page(list, SmartSceneRecordFragment.class).contains(list.getString(R.string.screen_record_empty)));

        // Sets attribute 1, the switch, of the plug to 1 in the cloud, which meets the scene's
        // condition.
        cloud.setDeviceAttr(dids[0], "1", "1");
        // The cloud runs the action itself, so the air conditioner's switch is already 1 there,
        // checked right after the condition is set.
        assertEquals("1", cloud.device(dids[1]).getJSONObject("attrs").getString("1"));
        // The app's copy of the air conditioner must then reach the same value.
        waitFor("B on in the app", () -> "1".equals(DeviceService.getInstance().getDevice(dids[1]).getStatus().optString("1")));
        // Resuming the list screen lets its record page reload before the record is waited on.
        back(listing);
        waitFor("record listed", () -> page(list, SmartSceneRecordFragment.class).contains("Lights on"));
        System.out.println("[records] " + page(list, SmartSceneRecordFragment.class));
    }

    @Test
    public void entriesAreCheckedAndKeptWhenEdited() throws Exception {
        signInWith("100201");
        // The add screen is opened straight from its action intent with isAddOrLookOrEdit 3,
        // without going through the list screen.
        Intent intent = PageConstants.newActionIntent("app_smart_scene_add_new").putExtra("isAddOrLookOrEdit", 3);
        ActivityController<SmartSceneAddActivity> adding = Robolectric.buildActivity(SmartSceneAddActivity.class, intent).setup();
        SmartSceneAddActivity add = adding.get();
        // Saving before any name is typed must be refused with the name-empty toast.
        click(add.getWindow().getDecorView(), add.getString(R.string.screen_save));
        assertEquals(add.getString(R.string.screen_name_empty), ShadowToast.getTextOfLatestToast());

        // offline the attributes fail to load; a tap on the failure view once online loads them in its place
        MessageManager push = MachtalkSDK.getMessageManager();
        push.disconnect();
        waitFor("offline", () -> !push.isServerConnected());
        add.findViewById(R.id.add_condition_btn).performClick();
        pick(dialog().getWindow().getDecorView(), "智能空调");
        // Opened while offline, this attribute screen shows its failure view instead of
        // attributes.
        SmartSceneDeviceAttributeActivity offline = open(next(add));
        View fail = offline.findViewById(R.id.fail_layout);
        assertTrue(fail.isShown());
        push.connect(null);
        waitFor("online", push::isServerConnected);
        fail.performClick();
        waitFor("attributes", () -> shows(offline).contains("温度"));
        assertFalse(fail.isShown());
        // The retried screen is closed, so a fresh attribute screen is used for the entries that
        // follow.
        offline.finish();

        SmartSceneDeviceAttributeActivity sa = attribute(add, R.id.add_condition_btn, "智能空调", "温度");
        // Picking 温度 asks for the number screen; asked is kept so the result can be delivered
        // against that request.
        Intent asked = next(sa);
        SmartSceneDeviceAttributeNumberActivity number = open(new Intent(asked));
        System.out.println("[number] " + shows(number));
        // smart_scene_opt_4 picks the comparison that the add screen later shows as ≥ in 温度 ≥ 30.
        click(number.getWindow().getDecorView(), number.getString(R.string.smart_scene_opt_4));
        EditText value = number.findViewById(R.id.value_et);
        value.setText("31");
        click(number.getWindow().getDecorView(), number.getString(R.string.confirm));
        // 31 is above the 16 to 30 range the catalog gives attribute 2 of model 100201, so confirm
        // shows the range hint with both bounds and keeps the screen open.
        assertEquals(number.getString(R.string.smart_scene_number_hint, 16, 30), ShadowToast.getTextOfLatestToast());
        assertFalse(number.isFinishing());
        // 30 is the top of the range and is accepted, so the upper bound counts as inside.
        value.setText("30");
        click(number.getWindow().getDecorView(), number.getString(R.string.confirm));
        assertTrue(number.isFinishing());
        // Robolectric does not pass results between activities built separately, so the number
        // screen's result intent is handed to the attribute screen by hand.
        shadowOf(sa).receiveResult(asked, Activity.RESULT_OK, shadowOf(number).getResultIntent());
        click(sa.getWindow().getDecorView(), sa.getString(R.string.confirm));
        back(adding);

        sa = attribute(add, R.id.add_action_btn, "智能空调", "模式");
        View picker = dialog().getWindow().getDecorView();
        ((NumberPicker) picker.findViewById(R.id.numberPicker1)).setValue(1);
        click(picker, sa.getString(R.string.confirm));
        click(sa.getWindow().getDecorView(), sa.getString(R.string.confirm));
        back(adding);
        // Checks both entries: the condition 温度 ≥ 30 and the action 模式 制热.
        assertTrue(shows(add), shows(add).contains("温度 ≥ 30") && shows(add).contains("模式 制热"));

        // Tapping the listed 模式 entry reopens its attribute screen to edit it.
        pick(add.getWindow().getDecorView(), "模式");
        SmartSceneDeviceAttributeActivity edit = open(next(add));
        waitFor("attributes", () -> shows(edit).contains("模式"));
        // Confirming without choosing a value again must keep 制热 rather than fall back to the
        // default 0, 制冷.
        click(edit.getWindow().getDecorView(), edit.getString(R.string.confirm));
        back(adding);
        System.out.println("[edited] " + shows(add));
        assertTrue(shows(add), shows(add).contains("模式 制热"));
    }
}
