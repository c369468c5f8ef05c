package com.evvavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvavia.view.MainActivity;
import com.garrevan.garrevan.adapter.PageConstants;
import com.garrevan.garrevan.service.DeviceService;
import com.garrevan.garrevan.view.AddFamily2Activity;
import com.garrevan.garrevan.view.AddFamilyActivity;
import com.garrevan.garrevan.view.FamilyActivity;
import com.garrevan.garrevan.view.FamilyDetailActivity;
import com.garrevan.garrevan.view.FamilyShareDeviceActivity;
import com.ixritec.machtalk.MachtalkSDK;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 8: add a member by phone, the member accepts, share a device that then shows in the member's home tab. */
public class FamilyTest extends AppTest {

    private static Intent started(Activity a) throws Exception {
        Intent[] it = {null};
        waitFor("a screen started by " + a.getLocalClassName(), () -> (it[0] = next(a)) != null);
        return it[0];
    }

    /** The list row that shows the text. */
    private static View row(ViewGroup list, String text) throws Exception {
        waitFor(text + " listed", () -> shows(list).contains(text));
        for (int i = 0; ; i++) {
            if (shows(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
    }

    private static FamilyActivity openFamily(String phone) throws Exception {
        signIn(phone);
        waitFor("connected", MachtalkSDK.getMessageManager()::isServerConnected);
        return open(new Intent(RuntimeEnvironment.getApplication(), FamilyActivity.class));
    }

    @Test
    public void addAcceptAndShare() throws Exception {
        String me = newAccount(), dad = newAccount(), dadName = "用户" + dad.substring(7);
        String did = cloud.addDevice("100101", me, false);
        FamilyActivity family = openFamily(me);
        System.out.println("[family] " + shows(family));
        family.findViewById(R.id.btn_fun1).performClick();
        AddFamilyActivity add = open(next(family));
        ((EditText) add.findViewById(R.id.relation_edit)).setText("Dad");
        EditText account = add.findViewById(R.id.account_edit);
        for (String[] refused : new String[][]{{me, add.getString(R.string.tip_cannot_add_self)},
                {newPhone(), add.getString(R.string.can_not_find_user)}}) {
            account.setText(refused[0]);
            click(add.getWindow().getDecorView(), add.getString(R.string.add));
            waitFor(refused[1], () -> refused[1].equals(ShadowToast.getTextOfLatestToast()));
        }
        account.setText(dad);
        click(add.getWindow().getDecorView(), add.getString(R.string.add));
        AddFamily2Activity confirm = open(started(add));
        System.out.println("[add family 2] " + shows(confirm));
        assertTrue(shows(confirm).contains(dadName));
        click(confirm.getWindow().getDecorView(), confirm.getString(R.string.add));
        waitFor("requested", () -> confirm.isFinishing() && add.isFinishing());

        FamilyActivity dads = openFamily(dad);
        RecyclerView dadList = dads.findViewById(R.id.family_container);
        waitFor("request listed", () -> dadList.getAdapter().getItemCount() > 6);
        dadList.scrollToPosition(6);
        System.out.println("[dad's family] " + shows(row(dadList, "用户" + me.substring(7))));
        click(row(dadList, "用户" + me.substring(7)), dads.getString(R.string.family_accept));
        waitFor("accepted", () -> !shows(dadList).contains(dads.getString(R.string.family_accept)));

        family = openFamily(me);
        View member = row(family.findViewById(R.id.family_container), dadName);
        System.out.println("[family] " + shows(family));
        assertTrue(shows(member).contains("Dad"));
        member.performClick();
        FamilyDetailActivity detail = open(next(family));
        System.out.println("[detail] " + shows(detail));
        click(detail.getWindow().getDecorView(), detail.getString(R.string.share));
        FamilyShareDeviceActivity share = open(next(detail));
        ListView devices = share.findViewById(R.id.share_device_list);
        View plug = row(devices, "智能插座");
        devices.performItemClick(plug, 0, 0);
        click(share.getWindow().getDecorView(), share.getString(R.string.share));
        waitFor("shared", share::isFinishing);

        signIn(dad);
        assertNotNull(DeviceService.getInstance().getDevice(did));
        MainActivity main = open(PageConstants.newActionIntent("app_main"));
        System.out.println("[dad's home] " + shows(main));
        assertTrue(shows(main).contains("智能插座"));
    }
}
