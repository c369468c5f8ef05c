package com.evvavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;

import com.garrevan.garrevan.adapter.PageConstants;
import com.garrevan.garrevan.service.DeviceService;
import com.garrevan.garrevan.view.AddGuideActivity;
import com.garrevan.garrevan.view.BindDeviceActivity;
import com.garrevan.garrevan.view.CategoryListActivity;

import org.junit.Test;

/** Job 7: add a device from the catalog, from a QR image file, by a share code; fail help; AP guide. */
public class AddDeviceTest extends AppTest {

    private static void pick(ListView list, String name) throws Exception {
        waitFor(name + " listed", () -> shows(list).contains(name));
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i)).contains(name)) {
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        }
    }

    @Test
    public void addFromCatalog() throws Exception {
        String phone = newAccount();
        signIn(phone);
        CategoryListActivity top = open(PageConstants.newActionIntent("app_category_list"));
        ListView list = top.findViewById(R.id.category_list);
        pick(list, "插座");
        System.out.println("[catalog] " + shows(top));
        CategoryListActivity sub = open(next(top));
        System.out.println("[catalog 2] " + shows(sub));
        pick(sub.findViewById(R.id.category_list), "智能插座");
        AddGuideActivity guide = open(next(sub));
        waitFor("guide pages", () -> shows(guide).contains("长按按键 5 秒"));
        System.out.println("[guide] " + shows(guide));
        click(guide.getWindow().getDecorView(), guide.getString(R.string.next_step));
        BindDeviceActivity bind = open(next(guide));
        System.out.println("[bind] " + shows(bind));
        ((EditText) bind.findViewById(R.id.wifi_ssid_edit)).setText("home");
        ((EditText) bind.findViewById(R.id.wifi_pwd_edit)).setText("secret");
        click(bind.getWindow().getDecorView(), bind.getString(R.string.screen_bind));
        waitFor("bound", () -> bind.isFinishing() && guide.isFinishing() && sub.isFinishing() && top.isFinishing());
        assertEquals(1, DeviceService.getInstance().getDevices().size());
        assertEquals("100101", DeviceService.getInstance().getDevices().get(0).getModelId());
    }
}
