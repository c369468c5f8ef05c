/*
 * Tests CloudService through the binder its onBind returns, with the app signed in against the
 * shared CloudServer. The first test covers login state, the settings map and the client callbacks
 * for a pushed message and for a sign-in from another client. The second shows that the kick-out
 * goes out as an application broadcast when no callback is registered. Each test builds a fresh
 * service with bind, and @After destroys it.
 */
package com.evvavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Message;

import com.garrevan.base.util.ToastUtil;
import com.ixritec.machtalk.manager.MessageManager;
import com.ixritec.machtalk.service.CloudCallback;
import com.ixritec.machtalk.service.CloudService;
import com.ixritec.machtalk.service.CloudServiceInterface;
import com.ixritec.machtalk.util.Server;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/** CloudService's binder calls, its client callbacks and the kick-out broadcast. */
public class CloudServiceTest extends AppTest {
    /**
     * Action of the kick-out broadcast; kickouts filters the application's sent broadcasts by it.
     */
    private static final String KICKOUT = "com.machtalk.sdk.msgKickout";

    /**
     * Set by each bind; a later bind replaces it, so stopService destroys only the latest service.
     */
    private ServiceController<CloudService> service;

    private CloudServiceInterface bind() {
        service = Robolectric.buildService(CloudService.class).create();
        // Calls onBind directly instead of going through bindService, and casts the returned
        // binder to the interface the app's clients use.
        return (CloudServiceInterface) service.get().onBind(new Intent(RuntimeEnvironment.getApplication(), CloudService.class));
    }

    @After
    public void stopService() {
        // Runs even when the test fails; in the first test it destroys the service built by the
        // second bind.
        service.destroy();
    }

    private static void signInElsewhere(String phone) throws Exception {
        // Logs the same account in through cloudCall, as another phone would, sending the password
        // in the encrypted form newAccount stored.
        cloudCall("/v1/user/login", null, new JSONObject().put("account", phone).put("password", ToastUtil.encrypt("abc123", 32)).toString());
    }

    private static List<Intent> kickouts() {
        // Robolectric keeps every broadcast the application sent during the test, so the tests
        // count only those with the kick-out action.
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> KICKOUT.equals(i.getAction())).collect(Collectors.toList());
    }

    @Test
    public void binderReportsTheSessionKeepsSettingsAndCallsClientsBack() throws Exception {
        CloudServiceInterface binder = bind();
        String phone = newAccount();
        // State is 0 before signIn.
        assertEquals(0, binder.getLoginState(phone));
        signIn(phone);
        // The test waits for state 2, which its label ties to the push channel, instead of
        // asserting it right after signIn.
        waitFor("the push channel", () -> binder.getLoginState(phone) == 2);
        // A phone that never signed in still reports 0.
        assertEquals(0, binder.getLoginState(newPhone()));
        assertEquals(phone, binder.getUser().getLoginName());
        // putSetting and removeSetting write through to MessageManager.settings, the static map
        // read below.
        binder.putSetting("lang", "zh_CN");
        assertEquals("zh_CN", MessageManager.settings.get("lang"));
        binder.removeSetting("lang");
        assertNull(MessageManager.settings.get("lang"));

        // Callbacks may arrive on threads other than the test's, so the list is a
        // CopyOnWriteArrayList.
        List<String> got = new CopyOnWriteArrayList<>();
        binder.registerCallback(new CloudCallback.CloudCallbackStub() {
            @Override
            public void onTextMessage(String msg) {
                got.add(msg);
            }

            @Override
            public void onMessage(Message msg) {
            }

            @Override
            public void onEvent(int type, String msg) {
                // Events are recorded as type and text joined by one space, the form matched at
                // the kick-out wait.
                got.add(type + " " + msg);
            }
        });
        // The server pushes a titled message to this account; onTextMessage gets a line containing
        // the title.
        cloud.pushMessage(phone, "维护通知", "周日凌晨维护");
        waitFor("the pushed line", () -> got.stream().anyMatch(m -> m.contains("维护通知")));
        signInElsewhere(phone);
        waitFor("the kick-out event", () -> got.contains("10004 您的账号已在其他设备登录"));
        // With a callback registered, the kick-out reaches clients through onEvent only.
        assertEquals("a listening client gets no broadcast", 0, kickouts().size());

        // Saves an address whose port part is empty; the next service reads it when it is created.
        binder.saveLoginAddress("127.0.0.1:");
        service.destroy();
        bind(); // the restarted service reads the saved address, which has no port
        // The empty port does not replace the login port: it is still 18361, the second port given
        // to CloudServer.start.
        assertEquals(18361, Server.loginPort);
    }

    @Test
    public void kickOutIsBroadcastWhileNoClientListens() throws Exception {
        CloudServiceInterface binder = bind();
        String phone = newAccount();
        signIn(phone);
        waitFor("the push channel", () -> binder.getLoginState(phone) == 2);
        signInElsewhere(phone);
        // With no callback registered there is exactly one broadcast, carrying the text in
        // msgKickoutFrom, and the login state falls back to 0.
        waitFor("the kick-out broadcast", () -> kickouts().size() == 1);
        assertEquals("您的账号已在其他设备登录", kickouts().get(0).getStringExtra("msgKickoutFrom"));
        assertEquals(0, binder.getLoginState(phone));
    }
}
