/*
 * Runs a first start from the splash screen through the protocol dialog and the guide pager to the
 * main screen, each screen built from the intent the one before it started. Two further tests
 * check that a storage setup failure is reported by a toast without asking for permissions already
 * held, and that declining the protocol closes the splash.
 */
package com.evvavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.evvavia.view.MainActivity;
import com.garrevan.base.define.Constants;
import com.garrevan.garrevan.view.GuideActivity;
import com.garrevan.garrevan.view.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** The README's start command: splash, protocol dialog, first-use guide, main screen with four tabs. */
public class StartTest extends AppTest {

    @Test
    public void newUserReachesTheMainScreen() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        String protocol = shows(dialog().getWindow().getDecorView());
        System.out.println("[splash] " + protocol);
        assertTrue(protocol, protocol.contains(splash.getString(R.string.user_service_protocol)));
        click(dialog().getWindow().getDecorView(), splash.getString(R.string.read_and_agree));

        // The guide is started from delayed work on the main looper, so three seconds of that time
        // are run before the next intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        GuideActivity guide = open(next(splash));
        System.out.println("[guide] " + shows(guide));
        androidx.viewpager.widget.ViewPager pager = guide.findViewById(R.id.guide_pager);
        // getCount minus one is the index of the last guide page, the page whose start button is
        // clicked next.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        click(guide.getWindow().getDecorView(), guide.getString(R.string.screen_guide_start));

        MainActivity main = open(next(guide));
        String home = shows(main);
        System.out.println("[main] " + home);
        for (int tab : new int[]{R.string.tab_home, R.string.tab_mall, R.string.tab_service, R.string.tab_me}) {
            assertTrue(home, home.contains(main.getString(tab)));
        }

        // turned and rebuilt from its saved state, the screen drives the home tab that it shows
        MainActivity turned = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        assertTrue(turned.getHomeFragment().isAdded());
    }

    @Test
    public void unusableStorageIsReportedWithoutAskingForGrantedPermissions() throws Exception {
        // Both storage permissions are granted first, so any permission request seen later would
        // be needless; the check below expects none.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // ROOT_DIR is a static field shared by later tests, so its old value is kept and restored
        // in the finally block.
        String root = Constants.ROOT_DIR;
        Constants.ROOT_DIR = File.createTempFile("root", null).getPath(); // a file where the folder should be
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            click(dialog().getWindow().getDecorView(), splash.getString(R.string.read_and_agree));
            // Setup cannot create folders under a path that is a file, and the splash reports this
            // with the init-failure toast.
            assertEquals("应用程序初始化失败！", ShadowToast.getTextOfLatestToast());
            // Null means the splash made no permission request at all.
            assertNull(shadowOf(splash).getLastRequestedPermission());
        } finally {
            Constants.ROOT_DIR = root;
        }
    }

    @Test
    public void thinkingAboutItLeavesTheApp() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        click(dialog().getWindow().getDecorView(), splash.getString(R.string.think_about_it));
        // The splash finishes from delayed work, so one second of main-looper time is run before
        // the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(splash.isFinishing());
    }
}
