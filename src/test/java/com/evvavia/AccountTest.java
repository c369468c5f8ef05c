/*
 * Drives the account screens end to end under Robolectric against the test cloud. Each test makes
 * an account with newAccount, opens screens from intents, clicks by label and polls with waitFor
 * for server answers. Results are checked in toasts, AppSession, the DBUtil user, and the cloud
 * through cloudCall. next(activity) returns the next intent a screen started, or null, and each
 * call takes one.
 */
package com.evvavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.garrevan.base.CloudWindowApp;
import com.garrevan.base.core.MessageSender;
import com.garrevan.base.data.DBUtil;
import com.garrevan.base.prefs.PrefsHelper;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.ToastUtil;
import com.garrevan.garrevan.adapter.DeviceDataManager;
import com.garrevan.garrevan.adapter.PageConstants;
import com.garrevan.garrevan.manager.AppSession;
import com.garrevan.garrevan.view.ModifyPwdActivity;
import com.garrevan.garrevan.view.RegisterActivity;
import com.garrevan.garrevan.view.RegisterConfirmActivity;
import com.garrevan.garrevan.view.SplashActivity;
import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.machtalk.bean.export.User;
import com.ixritec.machtalk.util.GlobalState;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** Sign in and out, forced log-out, register / reset / change / bind phone with a code, change password, restart. */
public class AccountTest extends AppTest {

    /** Each test is one run of the app: at its end the screens close and the SDK drops the app's listener, as when the process ends. */
    @After
    public void endRun() {
        // Every stage is walked because screens can be left in any of them; destroyed ones are
        // skipped so onDestroy never runs twice on one activity.
        for (Stage stage : Stage.values()) {
            for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage)) {
                if (!a.isDestroyed()) {
                    InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(a);
                }
            }
        }
        // Otherwise listeners added by this run's screens would still be called during the next
        // test.
        MachtalkSDK.getMessageManager().removeAllListeners();
    }

    @Test
    public void signInRefusesEmptyFieldsAndShowsTheServersError() throws Exception {
        // The account's password is abc123, which the last sign-in relies on.
        String phone = newAccount();
        com.evvavia.view.LoginActivity login = open(PageConstants.newActionIntent("app_login"));
        System.out.println("[login] " + shows(login));
        View button = login.findViewById(R.id.login_btn);
        // With both fields empty the screen refuses at once, and the absent wait dialog shows that
        // no request went out.
        button.performClick();
        assertTrue(ShadowToast.showedToast(login.getString(R.string.please_input)));
        assertNull("no request, no wait dialog", dialog());

        EditText account = login.findViewById(R.id.login_account);
        EditText password = login.findViewById(R.id.login_password);
        account.setText(phone);
        // A wrong password reaches the server, and its error comes back as a toast while the
        // screen stays open and no session starts.
        password.setText("abc999");
        button.performClick();
        waitFor("the server's error", () -> ShadowToast.showedToast("账号或密码错误"));
        assertFalse(AppSession.isLoggedIn() || login.isFinishing());

        password.setText("abc123");
        button.performClick();
        // Success closes the screen, and the stored user's uid must equal the session's openId, so
        // the session was also written to the database.
        waitFor("signed in", login::isFinishing);
        assertTrue(AppSession.isLoggedIn());
        assertEquals(phone, AppContext.loginUser.getTelephone());
        assertEquals(AppSession.user.getOpenId(), DBUtil.getInstance().loadUser().getUid());
    }

    @Test
    public void signOutEndsTheSessionHereAndOnTheCloud() throws Exception {
        signIn(newAccount());
        // The token is read first because the cloud check below needs it after the session is
        // cleared.
        String token = AppSession.getToken();
        Activity main = openMain();
        main.findViewById(R.id.indicator_me).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View root = main.getWindow().getDecorView();
        System.out.println("[me] " + shows(root));
        click(root, main.getString(R.string.logout));
        waitFor("signed out", () -> shows(root).contains(main.getString(R.string.login)));
        assertFalse(AppSession.isLoggedIn());
        assertNull(DBUtil.getInstance().loadUser());
        // The cloud is polled with the old token until it answers code 10002, showing the sign-out
        // reached the cloud and not only this device.
        waitFor("the cloud forgets the session", () -> cloudCall("/v1/user/info", token, "{}").optInt("code") == 10002);
    }

    @Test
    public void forcedLogOutClearsTheSessionAndOpensTheLoginScreenOnce() throws Exception {
        String phone = newAccount();
        signIn(phone);
        // First case: only the splash is open when the account signs in elsewhere, and the splash
        // must clear the session and the stored user and show the toast.
        Robolectric.buildActivity(SplashActivity.class).setup();
        signInElsewhere(phone);
        waitFor("splash logs out", () -> !AppSession.isLoggedIn() && DBUtil.getInstance().loadUser() == null);
        assertTrue(ShadowToast.showedToast("您的账号已在其他设备登录"));

        signIn(phone);
        Activity main = openMain();
        signInElsewhere(phone);
        // Second case: from the main screen the kick must start the login screen, end the session
        // and drop the push connection.
        Intent intent = waitNext(main);
        assertEquals("app_login", intent.getAction());
        assertFalse(AppSession.isLoggedIn());
        assertFalse(pushConnected());
        open(intent);
        // Message 1009 sent again while the login screen is open must start no further screen from
        // main.
        MessageSender.sendMsg(1009, "again");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("one login screen", next(main));
    }

    @Test
    public void registerWithTheCodeFromTheSms() throws Exception {
        Activity login = open(PageConstants.newActionIntent("app_login"));
        click(login.getWindow().getDecorView(), login.getString(R.string.label_register));
        RegisterActivity reg = open(next(login));
        System.out.println("[register] " + shows(reg));
        ((EditText) reg.findViewById(R.id.reg_phone_edit)).setText("1391234");
        // With the protocol ticked, the seven-digit number is refused at once with
        // tip_phone_error.
        reg.findViewById(R.id.img_protocol_sel).performClick();
        click(reg.getWindow().getDecorView(), reg.getString(R.string.next_step));
        assertTrue(ShadowToast.showedToast(reg.getString(R.string.tip_phone_error)));

        String phone = newPhone();
        RegisterConfirmActivity confirm = requestCode(reg, phone, R.string.next_step);
        EditText code = confirm.findViewById(R.id.val_code_edit);
        // The wrong code 12345 reaches the server and comes back as its wrong-code toast.
        code.setText("12345");
        ((EditText) confirm.findViewById(R.id.reg_pwd_edit)).setText("abc123");
        click(confirm.getWindow().getDecorView(), confirm.getString(R.string.screen_submit));
        waitFor("wrong code", () -> ShadowToast.showedToast("验证码错误"));

        // An SMS broadcast in the platform's pdus extra carries the cloud's last code for this
        // number, and the confirm screen must fill its code field from it.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu("1069012345", "【智能家居】您的验证码是" + cloud.lastCode(phone) + "，5分钟内有效。")});
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(cloud.lastCode(phone), code.getText().toString());
        // Submitting the code leads to the login screen, closes the register screen, and leaves an
        // account that signs in with abc123.
        submit(confirm);
        assertEquals("app_login", next(confirm).getAction());
        assertTrue(reg.isFinishing());
        signIn(phone);
    }

    @Test
    public void resetPasswordOfAKnownAccountOnly() throws Exception {
        String phone = newAccount();
        Activity login = open(PageConstants.newActionIntent("app_login"));
        click(login.getWindow().getDecorView(), login.getString(R.string.forget_pwd));
        RegisterActivity reg = open(next(login));
        System.out.println("[reset] " + shows(reg));
        // A fresh number with no account is refused with tip_user_not_exists.
        submitPhone(reg, newPhone(), R.string.next_step);
        waitFor("unknown account", () -> ShadowToast.showedToast(reg.getString(R.string.tip_user_not_exists)));

        RegisterConfirmActivity confirm = requestCode(reg, phone, R.string.next_step);
        ((EditText) confirm.findViewById(R.id.val_code_edit)).setText(cloud.lastCode(phone));
        ((EditText) confirm.findViewById(R.id.reg_pwd_edit)).setText("xyz789");
        submit(confirm);
        assertEquals("app_login", next(confirm).getAction());
        // Signing in with xyz789 shows the reset reached the cloud.
        DeviceDataManager.login(phone, "xyz789");
        waitFor("signed in with the new password", AppSession::isLoggedIn);
    }

    @Test
    public void changeAndBindPhoneRefuseTakenNumbers() throws Exception {
        String phone = newAccount();
        String other = newAccount();
        signIn(phone);
        RegisterActivity change = open(PageConstants.newActionIntent("app_register").putExtra("oper_type", RegisterActivity.OPER_CHANGE_PHONE));
        System.out.println("[change phone] " + shows(change));
        // The account's own number is refused with phone_exist.
        submitPhone(change, phone, R.string.change);
        waitFor("own number", () -> ShadowToast.showedToast(change.getString(R.string.phone_exist)));
        String changed = newPhone();
        RegisterConfirmActivity confirm = requestCode(change, changed, R.string.change);
        // Changing the number asks only for the code, so the password field stays hidden.
        assertFalse(confirm.findViewById(R.id.reg_pwd_edit).isShown());
        ((EditText) confirm.findViewById(R.id.val_code_edit)).setText(cloud.lastCode(changed));
        submit(confirm);
        assertEquals(changed, AppSession.user.getTelephone());

        // With the skip option, another account's number is refused with phone_exist_old, then a
        // fresh one is bound.
        RegisterActivity bind = open(PageConstants.newActionIntent("app_register")
                .putExtra("oper_type", RegisterActivity.OPER_BIND_PHONE).putExtra(RegisterActivity.SHOW_SKIP_BT_KEY, true));
        System.out.println("[bind phone] " + shows(bind));
        submitPhone(bind, other, R.string.next_step);
        waitFor("taken number", () -> ShadowToast.showedToast(bind.getString(R.string.phone_exist_old)));
        String bound = newPhone();
        confirm = requestCode(bind, bound, R.string.next_step);
        ((EditText) confirm.findViewById(R.id.val_code_edit)).setText(cloud.lastCode(bound));
        submit(confirm);
        // The bound number is stored, and the cloud accepts it with the unchanged password.
        assertEquals(bound, DBUtil.getInstance().loadUser().getTelephone());
        assertEquals(0, cloudCall("/v1/user/login", null, login(bound, "abc123")).optInt("code"));
    }

    @Test
    public void changePasswordChecksTheOldOneThenAsksToSignInAgain() throws Exception {
        String phone = newAccount();
        signIn(phone);
        Activity main = openMain();
        main.findViewById(R.id.indicator_me).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        click(main.getWindow().getDecorView(), main.getString(R.string.my_change_phone));
        ModifyPwdActivity modify = open(next(main));
        System.out.println("[change password] " + shows(modify));
        EditText old = modify.findViewById(R.id.old_pwd_edit);
        old.setText("abc999");
        ((EditText) modify.findViewById(R.id.new_pwd_edit)).setText("xyz789");
        ((EditText) modify.findViewById(R.id.re_new_pwd_edit)).setText("xyz789");
        View done = modify.findViewById(R.id.pwd_finish_btn);
        // The wrong old password is refused with app_oldpwd_error right after the click, without
        // waiting.
        done.performClick();
        assertTrue(ShadowToast.showedToast(modify.getString(R.string.app_oldpwd_error)));

        old.setText("abc123");
        done.performClick();
        // With the right old password the screen closes, the session ends and the login screen
        // opens, and the cloud then accepts xyz789.
        waitFor("changed", modify::isFinishing);
        assertTrue(ShadowToast.showedToast(modify.getString(R.string.app_modify_success)));
        assertEquals("app_login", next(modify).getAction());
        assertFalse(AppSession.isLoggedIn());
        assertEquals(0, cloudCall("/v1/user/login", null, login(phone, "xyz789")).optInt("code"));
    }

    @Test
    public void sessionSurvivesARestart() throws Exception {
        String phone = newAccount();
        signIn(phone);
        String nickname = AppSession.user.getNickname();
        // the process ends: a new one has only what the app stored
        GlobalState.token = null;
        AppSession.user = GlobalState.user = new User();
        AppContext.loginUser = null;
        MachtalkSDK.getMessageManager().removeAllListeners();
        ((CloudWindowApp) RuntimeEnvironment.getApplication()).onCreate();
        // Protocol agreed and first use over, so the splash is expected to lead straight to the
        // main screen.
        PrefsHelper.putBooleans(new String[]{"read_and_agree_protocol", "firstUse"}, new Boolean[]{true, false});

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advancing three seconds lets the splash's delayed steps run before its next screen is
        // taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Activity main = open(next(splash));
        main.findViewById(R.id.indicator_me).performClick();
        // The token returns only if the app restores the session from what it stored.
        waitFor("session back", () -> GlobalState.token != null);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("[me after restart] " + shows(main));
        assertTrue(shows(main), shows(main).contains(nickname));
        assertTrue(shows(main), shows(main).contains(main.getString(R.string.logout)));
    }

    /** The main screen, past the permission request it starts with. */
    private static Activity openMain() throws Exception {
        Activity main = open(PageConstants.newActionIntent("app_main"));
        // Discards every intent main started so far, so later next(main) calls see only the test's
        // own clicks.
        while (next(main) != null) {
        }
        return main;
    }

    /** Types the number, taps the button and confirms the number in the dialog. */
    private static void submitPhone(RegisterActivity reg, String phone, int button) {
        ((EditText) reg.findViewById(R.id.reg_phone_edit)).setText(phone);
        click(reg.getWindow().getDecorView(), reg.getString(button));
        // The number is confirmed in the dialog now showing, reached through dialog().
        click(dialog().getWindow().getDecorView(), reg.getString(R.string.confirm));
    }

    /** Submits the number and opens the confirm screen that the code request leads to. */
    private static RegisterConfirmActivity requestCode(RegisterActivity reg, String phone, int button) throws Exception {
        submitPhone(reg, phone, button);
        // waitNext is used because the confirm screen opens only after the server answers.
        RegisterConfirmActivity confirm = open(waitNext(reg));
        System.out.println("[confirm] " + shows(confirm));
        return confirm;
    }

    private static void submit(RegisterConfirmActivity confirm) throws Exception {
        click(confirm.getWindow().getDecorView(), confirm.getString(R.string.screen_submit));
        waitFor("code accepted", confirm::isFinishing);
    }

    private static Intent waitNext(Activity a) throws Exception {
        // A one-element array lets the lambda keep the intent the successful poll took; another
        // next call would take a different one.
        Intent[] got = new Intent[1];
        waitFor("a screen opens", () -> (got[0] = next(a)) != null);
        return got[0];
    }

    private static boolean pushConnected() {
        return MachtalkSDK.getMessageManager().isConnected();
    }

    private static String login(String phone, String pwd) {
        // The body of the cloud's login call, with the password passed through
        // ToastUtil.encrypt(pwd, 32).
        return "{\"account\":\"" + phone + "\",\"password\":\"" + ToastUtil.encrypt(pwd, 32) + "\"}";
    }

    /** The account signs in on another phone. */
    private static void signInElsewhere(String phone) throws Exception {
        // A direct cloud login gives the account a second session, which the tests expect to push
        // the app out.
        assertEquals(0, cloudCall("/v1/user/login", null, login(phone, "abc123")).optInt("code"));
    }

    /** A GSM SMS-DELIVER PDU in UCS-2. */
    private static byte[] pdu(String from, String text) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Header bytes in PDU order: no service-centre address, the first octet, the sender's
        // digit count and its number-type byte.
        b.write(0);
        b.write(4);
        b.write(from.length());
        b.write(0x81);
        // Digits go in pairs with nibbles swapped, and odd counts are padded with F: "1069012345"
        // becomes 01 96 10 32 54, and "123" becomes 21 F3.
        String d = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < d.length(); i += 2) {
            b.write(Character.digit(d.charAt(i + 1), 16) << 4 | Character.digit(d.charAt(i), 16));
        }
        // Protocol id 0 and data coding 8, the UCS-2 scheme that matches the UTF-16BE text bytes,
        // followed by a fixed seven-byte block.
        b.write(0);
        b.write(8);
        b.writeBytes(new byte[]{0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0});
        byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
        b.write(ud.length);
        b.writeBytes(ud);
        return b.toByteArray();
    }
}
