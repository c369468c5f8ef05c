/*
 * Drives the family-member feature end to end, both through its screens and through direct cloud
 * requests. The first test adds a member through the two add screens and signs in as that member
 * to accept the request. It then shares a device from the member's detail screen and finds it on
 * the member's home tab. The other tests seed family relations with cloud calls and then rename,
 * accept and delete rows in the family list. Every test switches accounts through openFamily or
 * signIn, so each step acts as whoever signed in last, and the screens opened earlier keep no
 * meaning for the new account.
 */
package com.evvavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvavia.view.MainActivity;
import com.garrevan.base.util.ToastUtil;
import com.garrevan.garrevan.adapter.PageConstants;
import com.garrevan.garrevan.service.DeviceService;
import com.garrevan.garrevan.view.AddFamily2Activity;
import com.garrevan.garrevan.view.AddFamilyActivity;
import com.garrevan.garrevan.view.FamilyActivity;
import com.garrevan.garrevan.view.FamilyDetailActivity;
import com.garrevan.garrevan.view.FamilyShareDeviceActivity;
import com.ixritec.machtalk.MachtalkSDK;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Add a member by phone, the member accepts, share a device that then shows in the member's home tab. */
public class FamilyTest extends AppTest {

    /**
     * Polls until the given activity has started another screen and returns that intent. The
     * one-element array carries the value out of the lambda, which cannot assign a local. Calling
     * next directly would miss a screen that starts only after a server reply arrives.
     */
    private static Intent started(Activity a) throws Exception {
        Intent[] it = {null};
        waitFor("a screen started by " + a.getLocalClassName(), () -> (it[0] = next(a)) != null);
        return it[0];
    }

    /** The list row that shows the text (scrolling down to the last row when it is not in sight). */
    private static View row(ViewGroup list, String text) throws Exception {
        // Only a RecyclerView is scrolled to its last item, because rows out of sight are not laid
        // out and their text cannot be seen; a ListView is searched as it stands.
        waitFor(text + " listed", () -> {
            if (!shows(list).contains(text) && list instanceof RecyclerView) {
                ((RecyclerView) list).scrollToPosition(((RecyclerView) list).getAdapter().getItemCount() - 1);
            }
            return shows(list).contains(text);
        });
        // The loop has no bound and relies on the wait above having found the text among the
        // laid-out children; it returns the first child whose text contains it.
        for (int i = 0; ; i++) {
            if (shows(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
    }

    /** The first view of the class in the dialog. */
    private static <T extends View> T inDialog(Class<T> c) {
        // Searches the window of the dialog that is currently showing, so the dialog must already
        // be on screen.
        return find(dialog().getWindow().getDecorView(), c);
    }

    /**
     * Depth-first search in child order, checking children before the view itself. A ViewGroup
     * that matches the class is returned only when none of its descendants match; the result is
     * null when nothing matches.
     */
    private static <T extends View> T find(View v, Class<T> c) {
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), c);
            if (t != null) {
                return t;
            }
        }
        return c.isInstance(v) ? c.cast(v) : null;
    }

    /**
     * Waiting for the message manager's server connection before opening the screen lets pushed
     * changes, such as an accepted request, reach the list while it is open.
     */
    private static FamilyActivity openFamily(String phone) throws Exception {
        signIn(phone);
        waitFor("connected", MachtalkSDK.getMessageManager()::isServerConnected);
        return open(new Intent(RuntimeEnvironment.getApplication(), FamilyActivity.class));
    }

    @Test
    public void addAcceptAndShare() throws Exception {
        // The expected display name is "用户" followed by the phone number from index 7 on, which is
        // the last four digits of an 11-digit number.
        String me = newAccount(), dad = newAccount(), dadName = "用户" + dad.substring(7);
        String did = cloud.addDevice("100101", me, false);
        FamilyActivity family = openFamily(me);
        System.out.println("[family] " + shows(family));
        family.findViewById(R.id.btn_fun1).performClick();
        AddFamilyActivity add = open(next(family));
        ((EditText) add.findViewById(R.id.relation_edit)).setText("Dad");
        EditText account = add.findViewById(R.id.account_edit);
        // Two refused entries are tried first: the user's own number and a number with no account.
        // Each one must raise its own toast text before the valid number is entered.
        for (String[] refused : new String[][]{{me, add.getString(R.string.tip_cannot_add_self)},
                {newPhone(), add.getString(R.string.can_not_find_user)}}) {
            account.setText(refused[0]);
            click(add.getWindow().getDecorView(), add.getString(R.string.add));
            waitFor(refused[1], () -> refused[1].equals(ShadowToast.getTextOfLatestToast()));
        }
        account.setText(dad);
        click(add.getWindow().getDecorView(), add.getString(R.string.add));
        // The confirm screen appears only after the lookup answers, so it is taken through started
        // and not through next.
        AddFamily2Activity confirm = open(started(add));
        System.out.println("[add family 2] " + shows(confirm));
        assertTrue(shows(confirm).contains(dadName));
        click(confirm.getWindow().getDecorView(), confirm.getString(R.string.add));
        // Sending the request finishes both add screens, which shows the request went through.
        waitFor("requested", () -> confirm.isFinishing() && add.isFinishing());

        FamilyActivity dads = openFamily(dad);
        RecyclerView dadList = dads.findViewById(R.id.family_container);
        // The incoming request appears in dad's list under the sender's default name.
        View request = row(dadList, "用户" + me.substring(7));
        System.out.println("[dad's family] " + shows(request));
        click(request, dads.getString(R.string.family_accept));
        // The request counts as accepted once no accept label is left anywhere in the list.
        waitFor("accepted", () -> !shows(dadList).contains(dads.getString(R.string.family_accept)));

        family = openFamily(me);
        View member = row(family.findViewById(R.id.family_container), dadName);
        System.out.println("[family] " + shows(family));
        // The relation typed on the add screen is shown in the member's row.
        assertTrue(shows(member).contains("Dad"));
        member.performClick();
        FamilyDetailActivity detail = open(next(family));
        System.out.println("[detail] " + shows(detail));
        click(detail.getWindow().getDecorView(), detail.getString(R.string.share));
        FamilyShareDeviceActivity share = open(next(detail));
        ListView devices = share.findViewById(R.id.share_device_list);
        View plug = row(devices, "智能插座");
        // The plug is the only device this account owns, so it is clicked as position 0.
        devices.performItemClick(plug, 0, 0);
        click(share.getWindow().getDecorView(), share.getString(R.string.share));
        waitFor("shared", share::isFinishing);
        waitFor("detail lists the device", () -> shows(detail).contains("智能插座"));

        // Signing in as dad again reloads his devices, so the shared device id must now resolve in
        // DeviceService before his home tab is checked.
        signIn(dad);
        assertNotNull(DeviceService.getInstance().getDevice(did));
        MainActivity main = open(PageConstants.newActionIntent("app_main"));
        System.out.println("[dad's home] " + shows(main));
        assertTrue(shows(main).contains("智能插座"));
    }

    /**
     * Builds the JSON body from alternating key and value arguments, so keys must be Strings and
     * the count must be even. With an odd count, kv[i + 1] throws.
     */
    private static JSONObject call(String path, String token, Object... kv) throws Exception {
        JSONObject body = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            body.put((String) kv[i], kv[i + 1]);
        }
        return cloudCall(path, token, body.toString());
    }

    /** A member without a relation is renamed into a preset slot, then deleted, which empties the slot. */
    @Test
    public void renameAndDeleteMember() throws Exception {
        String me = newAccount(), son = newAccount(), sonName = "用户" + son.substring(7);
        String pwd = ToastUtil.encrypt("abc123", 32);
        JSONObject mine = call("/v1/user/login", null, "account", me, "password", pwd);
        JSONObject his = call("/v1/user/login", null, "account", son, "password", pwd);
        // The son receives a request with an empty relation and answers it with status "2"; the
        // screen then shows him as a member row that offers the relation remark.
        call("/v1/family/add", mine.getString("token"), "fuid", his.getJSONObject("user").getString("uid"), "relation", "");
        call("/v1/family/status", his.getString("token"), "fuid", mine.getJSONObject("user").getString("uid"), "status", "2");

        FamilyActivity family = openFamily(me);
        RecyclerView list = family.findViewById(R.id.family_container);
        click(row(list, sonName), family.getString(R.string.remark_relation));
        inDialog(EditText.class).setText("Son");
        click(dialog().getWindow().getDecorView(), family.getString(R.string.confirm));
        // The adapter must still hold 6 items while showing the son, so the rename moved him into
        // a preset slot and added no row.
        waitFor("renamed into the Son slot", () -> list.getAdapter().getItemCount() == 6 && shows(list).contains(sonName));
        System.out.println("[family] " + shows(family));

        delete(family, list, sonName);
        System.out.println("[family] " + shows(family));
        // The "Son" label stays after the delete as an emptied slot, and the son's own family list
        // in the cloud is empty, so the delete reached both accounts.
        assertTrue(shows(list).contains("Son"));
        assertEquals(0, call("/v1/family/list", his.getString("token")).getJSONArray("families").length());
    }

    /** Deletes the member shown in the row through its long-press menu. */
    private static void delete(FamilyActivity family, RecyclerView list, String name) throws Exception {
        row(list, name).performLongClick();
        // Idling the main looper puts the long-press menu on screen before inDialog searches for
        // it; the second idle does the same for the confirm dialog.
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = inDialog(ListView.class);
        // The second entry of the long-press menu, at position 1, is the delete action.
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        click(dialog().getWindow().getDecorView(), family.getString(R.string.confirm));
        waitFor(name + " deleted", () -> !shows(list).contains(name));
    }

    /** A request under a taken slot's label is accepted below the slots; then the rows below the slots are deleted in turn. */
    @Test
    public void acceptUnderATakenLabelThenDeleteRowsInTurn() throws Exception {
        String pwd = ToastUtil.encrypt("abc123", 32);
        String[] phones = {newAccount(), newAccount(), newAccount(), newAccount()};
        JSONObject[] s = new JSONObject[4];
        String[] uid = new String[4], name = new String[4];
        for (int i = 0; i < 4; i++) {
            s[i] = call("/v1/user/login", null, "account", phones[i], "password", pwd);
            uid[i] = s[i].getJSONObject("user").getString("uid");
            name[i] = "用户" + phones[i].substring(7);
        }
        // The seeding runs in this order: the second user joins as "Son" and accepts. The third
        // user sends a request with no relation, which the first user renames "Son", a label
        // already held. The fourth user joins and accepts.
        call("/v1/family/add", s[0].getString("token"), "fuid", uid[1], "relation", "Son");
        call("/v1/family/status", s[1].getString("token"), "fuid", uid[0], "status", "2");
        call("/v1/family/add", s[2].getString("token"), "fuid", uid[0], "relation", "");
        call("/v1/family/rename", s[0].getString("token"), "fuid", uid[2], "name", "Son");
        call("/v1/family/add", s[0].getString("token"), "fuid", uid[3], "relation", "");
        call("/v1/family/status", s[3].getString("token"), "fuid", uid[0], "status", "2");

        FamilyActivity family = openFamily(phones[0]);
        RecyclerView list = family.findViewById(R.id.family_container);
        // Accepting the third user's request must leave the earlier "Son" member in the list next
        // to the new row.
        click(row(list, name[2]), family.getString(R.string.family_accept));
        waitFor("accepted", () -> !shows(list).contains(family.getString(R.string.family_accept)));
        System.out.println("[family] " + shows(family));
        assertTrue(shows(list).contains(name[1]) && shows(list).contains(name[2]));

        delete(family, list, name[2]);
        delete(family, list, name[3]);
        assertTrue(shows(list).contains(name[1]));
        // After both deletes, the first user's cloud list, read through the SDK for the signed-in
        // account, holds only the original "Son" member.
        assertEquals(1, MachtalkSDK.getRequestManager().call("/v1/family/list", new JSONObject()).getJSONArray("families").length());
    }
}
