/*
 * Base class for the Robolectric tests. A static CloudServer on two local ports is started once
 * per run and shared by every subclass. The helpers create fresh accounts on it, sign the app in
 * and drive screens. Asynchronous work is awaited with waitFor, which pumps the main looper until
 * a condition holds, so signIn, open and click all rely on posted work getting a chance to run.
 * Screens are read as text through shows and followed through the next started intent, which open
 * turns into a live activity.
 */
package com.evvavia;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrevan.base.core.MessageSender;
import com.garrevan.base.define.ServerConfig;
import com.garrevan.base.util.ToastUtil;
import com.garrevan.garrevan.adapter.DeviceDataManager;
import com.garrevan.garrevan.manager.AppSession;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import cloud.CloudServer;

/** Runs the app under Robolectric against the cloud stand-in on this machine (127.0.0.1:18360/18361). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static CloudServer cloud;
    /**
     * Counter added into newPhone so that two calls in the same microsecond still give different
     * numbers.
     */
    private static int phones = 0;

    @BeforeClass
    public static void startCloud() throws Exception {
        // Each subclass's @BeforeClass runs this, but only the first call creates the server;
        // later ones reuse the static instance.
        if (cloud == null) {
            cloud = CloudServer.start(18360, 18361);
        }
    }

    /** A new phone number for each account, so tests share the stand-in without meeting. */
    protected static String newPhone() {
        // Microseconds plus the counter, taken mod 10^8 and zero-padded to eight digits, so 12345
        // gives 13900012345, always eleven digits. Because of the modulo, only values exactly 10^8
        // apart give the same number.
        return String.format("139%08d", (System.nanoTime() / 1000 + phones++) % 100000000L);
    }

    protected static String newAccount() {
        String phone = newPhone();
        // The server stores ToastUtil.encrypt's output for the password (argument 32), the same
        // form cloudCall logins send, while signIn hands the app the plain text.
        cloud.addAccount(phone, ToastUtil.encrypt("abc123", 32));
        return phone;
    }

    /** Signs in (replacing any earlier account) and waits until its devices and groups are loaded (1005). */
    protected static void signIn(String phone) throws Exception {
        // One-element array so the lambda can set it; |= keeps it true once a 1005 message has
        // been seen, even if other messages follow.
        boolean[] done = {false};
        // The sender is registered before login so the 1005 message cannot pass unseen, and it is
        // removed afterwards so it stops collecting messages.
        MessageSender s = new MessageSender(m -> done[0] |= m.what == 1005);
        MessageSender.addSelf(s);
        DeviceDataManager.login(phone, "abc123");
        // Both the message and AppSession must agree; otherwise waitFor fails the test after ten
        // seconds.
        waitFor("signed in", () -> done[0] && AppSession.isLoggedIn());
        MessageSender.removeSelf(s);
    }

    /** A request to the cloud stand-in from another client (e.g. the same account on another phone). */
    protected static JSONObject cloudCall(String path, String token, String body) throws Exception {
        // Paths are appended to ServerConfig.apiAddress, the base the app itself uses, so this
        // request reaches the same server as the app.
        HttpURLConnection c = (HttpURLConnection) new URL(ServerConfig.apiAddress + path).openConnection();
        // setDoOutput with a written body makes HttpURLConnection send a POST.
        c.setDoOutput(true);
        // A null token sends no header, as a login request needs.
        if (token != null) {
            c.setRequestProperty("token", token);
        }
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        // Reading the input stream performs the request; for an error status HttpURLConnection
        // throws IOException here instead of returning the body.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Runs the main looper (and the app's worker threads) until the condition holds. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Ten-second budget; each pass idles the main looper, checks the condition, then sleeps 20
        // ms so background threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Boolean.TRUE.equals treats a null result as not yet done.
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(20);
        }
        // fail throws AssertionError, so a timeout never returns normally.
        fail("timed out waiting for " + what);
    }

    /** Starts the activity that the intent resolves to, as Android would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T open(Intent intent) throws Exception {
        // next returns null when nothing was started, so a missing navigation fails here with a
        // readable message.
        assertNotNull("no activity started", intent);
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        // An explicit component wins; otherwise the package manager's match for the implicit
        // intent names the class.
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : info.activityInfo.name;
        Class<T> c = (Class<T>) Class.forName(name);
        // setup drives create, start, postCreate, resume and visible as a real launch would, with
        // the intent as the activity's own.
        T a = Robolectric.buildActivity(c, intent).setup().get();
        // Idles once more so work posted during resume runs before the caller inspects the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    protected static Intent next(Activity a) {
        // Takes the next intent this activity started; each call consumes one, so a second call
        // returns the following intent or null.
        return shadowOf(a).getNextStartedActivity();
    }

    /** What a screen shows: its visible texts in layout order. */
    protected static String shows(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        // Each text is followed by " | " and trim drops the trailing space, so labels A and B give
        // "A | B |".
        return sb.toString().trim();
    }

    private static void collect(View v, StringBuilder sb) {
        // isShown also checks the ancestors, so a hidden subtree is skipped as a whole.
        if (!v.isShown()) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their texts are included; empty texts are
        // left out.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append(" | ");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    protected static String shows(Activity a) {
        // Starting at the decor view also takes in whatever the window shows around the content
        // layout.
        return shows(a.getWindow().getDecorView());
    }

    protected static Dialog dialog() {
        // Robolectric records the last dialog created; callers use this right after the step that
        // opens one.
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks the visible view whose text is the given one. */
    protected static void click(View root, String text) {
        // The match is on the whole text, and the first hit in depth-first order wins; on failure
        // the message lists what the root shows. The idle afterwards runs the work the click
        // posts.
        View v = find(root, text);
        assertNotNull("no '" + text + "' in: " + shows(root), v);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View v, String text) {
        // Hidden views and their children never match, so a label in a gone layout is not clicked.
        if (!v.isShown()) {
            return null;
        }
        // contentEquals compares with the CharSequence itself, so styled text matches by its
        // characters.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }
}
