/*
 * Checks the mall, service and me tabs of the main screen under Robolectric. tab clicks a tab
 * indicator after draining the intents started so far and returns the view of the fragment that
 * tab shows; webView finds the first WebView under a view. The mall test gives the WebView shadow
 * a history to drive the back icon, the service and me tests check which intents a guest starts
 * and again after signIn, and the about screen's QR image is decoded with ZXing.
 */
package com.evvavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evvavia.view.AboutActivity;
import com.evvavia.view.FindFragment;
import com.evvavia.view.MainActivity;
import com.evvavia.view.MallFragment;
import com.evvavia.view.MeFragment;
import com.garrevan.base.define.Constants;
import com.garrevan.garrevan.manager.AppSession;
import com.garrevan.garrevan.view.FamilyActivity;
import com.garrevan.garrevan.view.FeedbackActivity;
import com.garrevan.garrevan.view.scene.SmartSceneListActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.URL;

/** The mall, service and me tabs of the main screen, with feedback and about. */
public class TabsTest extends AppTest {

    /** The main screen on the tab, past the permission request it starts with; returns the tab's page. */
    private static View tab(MainActivity main, int indicator, Class<? extends Fragment> page) {
        // Reads intents until next returns null, so any intent read after the tab click was
        // started by it or later.
        while (next(main) != null) {
        }
        main.findViewById(indicator).performClick();
        // Runs the fragment transaction the click committed, so the tab's fragment is attached and
        // has a view.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(f)) {
                return f.getView();
            }
        }
        // Fails the test when the tab shows no fragment of the class asked for.
        throw new AssertionError("no " + page.getSimpleName());
    }

    private static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Depth-first search for the first WebView at or below v; null when there is none.
     */
    private static WebView webView(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = webView(((ViewGroup) v).getChildAt(i));
            if (w != null) {
                return w;
            }
        }
        return null;
    }

    @Test
    public void mallTabShowsTheShopGoesBackAndReloads() throws Exception {
        MainActivity main = main();
        View mall = tab(main, R.id.indicator_mall, MallFragment.class);
        WebView web = webView(mall);
        ShadowWebView page = shadowOf(web);
        String start = main.getString(R.string.url_mall);
        assertEquals(start, page.getLastLoadedUrl());
        // An HTTP request to the start URL must answer 200.
        assertEquals(200, ((HttpURLConnection) new URL(start).openConnection()).getResponseCode());
        View back = mall.findViewById(R.id.back_img);
        // The start page has nothing to go back to, so the back icon is hidden.
        assertEquals(View.GONE, back.getVisibility());

        // the user follows a link of the shop: the engine keeps history and reports the page
        String item = main.getString(R.string.url_mall_base) + "?item=plug";
        // Gives the shadow a two-entry history, start then item, so the view has a page to go back
        // to.
        page.pushEntryToHistory(start);
        page.pushEntryToHistory(item);
        // With this set, loadUrl below runs the page client's load callbacks, where the fragment
        // updates the back icon.
        page.performSuccessfulPageLoadClientCallbacks();
        web.loadUrl(item);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, back.getVisibility());
        // The back icon must call goBack on the web view exactly once.
        back.performClick();
        assertEquals(1, page.getGoBackInvocations());
        // The shadow's goBack loads nothing, so the start of the start page is reported by hand;
        // back on that page hides the icon again.
        page.getWebViewClient().onPageStarted(web, start, null);
        assertEquals(View.GONE, back.getVisibility());
        // btn_fun1 loads the mall's start page again whatever page is shown.
        mall.findViewById(R.id.btn_fun1).performClick();
        assertEquals(start, page.getLastLoadedUrl());
    }

    @Test
    public void serviceTabHelpsDialsAndTakesFeedbackFromSignedInUsers() throws Exception {
        // Starts as a guest, so feedback must lead to sign-in.
        AppSession.logout("guest");
        MainActivity main = main();
        View service = tab(main, R.id.indicator_find, FindFragment.class);
        System.out.println("[service] " + shows(service));
        service.findViewById(R.id.layout_help).performClick();
        // Help opens the app's web screen with the question URL in its url extra.
        Intent help = next(main);
        assertEquals("app_web", help.getAction());
        assertEquals(main.getString(R.string.url_question), help.getStringExtra("url"));
        service.findViewById(R.id.layout_sail).performClick();
        Intent dial = next(main);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The hotline opens the dialer with the number filled in; ACTION_DIAL places no call and
        // needs no call permission.
        assertEquals("tel:" + main.getString(R.string.service_hotline_num), dial.getDataString());
        service.findViewById(R.id.layout_feedback).performClick();
        assertEquals("app_login", next(main).getAction());
        // The after-sale screen is reached from the me tab, and tab drains the service tab's
        // intents before switching.
        click(tab(main, R.id.indicator_me, MeFragment.class), main.getString(R.string.sailed_service));
        Activity sailed = open(next(main));
        System.out.println("[after-sale] " + shows(sailed));
        click(sailed.getWindow().getDecorView(), sailed.getString(R.string.device_help));
        assertEquals(main.getString(R.string.url_help), next(sailed).getStringExtra("url"));
        click(sailed.getWindow().getDecorView(), sailed.getString(R.string.feedback));
        assertEquals("app_login", next(sailed).getAction());

        // After signIn, the screens already open must send feedback to the feedback screen without
        // being rebuilt.
        signIn(newAccount());
        click(sailed.getWindow().getDecorView(), sailed.getString(R.string.feedback));
        assertEquals("app_feedback", next(sailed).getAction());
        service.findViewById(R.id.layout_feedback).performClick();
        FeedbackActivity feedback = open(next(main));
        System.out.println("[feedback] " + shows(feedback));
        // The count is read first, so the check holds whatever feedback the cloud already stored.
        int before = cloud.feedback().size();
        // An empty text is refused with a toast.
        click(feedback.getWindow().getDecorView(), feedback.getString(R.string.screen_send));
        assertEquals(feedback.getString(R.string.screen_feedback_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) feedback.findViewById(R.id.feedback_edit)).setText("The plug drops off Wi-Fi");
        click(feedback.getWindow().getDecorView(), feedback.getString(R.string.screen_send));
        waitFor("sent", feedback::isFinishing);
        assertEquals(before + 1, cloud.feedback().size());
        // The new item sits at index before, right after those stored earlier.
        assertEquals("The plug drops off Wi-Fi", cloud.feedback().get(before).getString("text"));
        assertEquals(feedback.getString(R.string.screen_feedback_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void meTabLeadsGuestsToSignInAndShowsAbout() throws Exception {
        // Signs out to the guest first, so the scene row of the me tab must lead to sign-in.
        AppSession.logout("guest");
        MainActivity main = main();
        View me = tab(main, R.id.indicator_me, MeFragment.class);
        System.out.println("[me, guest] " + shows(me));
        click(me, main.getString(R.string.me_scene));
        assertEquals("app_login", next(main).getAction());
        click(me, main.getString(R.string.me_about));
        Activity about = open(next(main));
        assertEquals(AboutActivity.class, about.getClass());
        System.out.println("[about] " + shows(about));
        assertTrue(shows(about), shows(about).contains(main.getString(R.string.me_version) + "1.0.0"));
        assertEquals(View.GONE, about.findViewById(R.id.btn_fun1).getVisibility());
        // The QR code is the top compound drawable of a TextView; getCompoundDrawables orders them
        // left, top, right, bottom, so the top one is index 1.
        Bitmap qr = ((BitmapDrawable) ((TextView) about.findViewById(R.id.about_code_img)).getCompoundDrawables()[1]).getBitmap();
        // Pixels are read row by row into ARGB ints, the form RGBLuminanceSource takes; ZXing's
        // decode throws when it finds no code.
        int[] px = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String code = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px)))).getText();
        // The code must be the app URL followed by a query.
        assertTrue(code, code.startsWith(Constants.appUrl + "?"));

        signIn(newAccount());
        // The user loads after signIn, so the tab is waited on until it shows the nickname.
        waitFor("the user's name", () -> shows(me).contains(AppSession.user.getNickname()));
        System.out.println("[me] " + shows(me));
        click(me, main.getString(R.string.me_scene));
        // The scene intent names no class, so it is resolved through the package manager to check
        // it reaches SmartSceneListActivity.
        assertEquals(SmartSceneListActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(next(main), 0).activityInfo.name);
        click(me, main.getString(R.string.my_family));
        // The family intent names its class directly.
        assertEquals(FamilyActivity.class.getName(), next(main).getComponent().getClassName());
    }
}
