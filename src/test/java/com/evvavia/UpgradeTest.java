/*
 * Checks the upgrade flow from the splash screen on: main waits for AppContext.upgradeInfo, the
 * version the cloud offers, then opens the main screen, which shows the upgrade dialog. The update
 * button starts UpdateService with the download URL. The service is then run by hand and must save
 * the APK in the app's files and start the installer through a file provider. A forced upgrade
 * makes the dialog impossible to dismiss, refuses to start while offline and shows a progress
 * dialog that can't be dismissed either.
 */
package com.evvavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.evvavia.view.MainActivity;
import com.garrevan.base.util.AppContext;
import com.garrevan.garrevan.adapter.PageConstants;
import com.garrevan.garrevan.service.AppUpgradeDialog;
import com.garrevan.garrevan.service.UpdateService;
import com.garrevan.garrevan.view.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The startup version check, the upgrade prompt, the APK download and its install. */
public class UpgradeTest extends AppTest {

    /** The main screen as reached after the splash screen, once the cloud's app version has arrived. */
    private static MainActivity main() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        click(dialog().getWindow().getDecorView(), splash.getString(R.string.read_and_agree));
        // The upgrade offer depends on upgradeInfo, so it is waited on before the main screen is
        // built.
        waitFor("the cloud's app version", () -> AppContext.upgradeInfo != null);
        // The main screen is opened from the app_main action intent.
        return open(PageConstants.newActionIntent("app_main"));
    }

    @Test
    public void newerVersionIsOfferedDownloadedAndInstalled() throws Exception {
        MainActivity main = main();
        Dialog prompt = dialog();
        String text = shows(prompt.getWindow().getDecorView());
        System.out.println("[upgrade] " + text);
        // The dialog must show the offered version 1.1.0 and a later button.
        assertTrue(text, prompt.isShowing() && text.contains("1.1.0") && text.contains(main.getString(R.string.app_upgrade_update_later)));
        assertTrue(shadowOf(prompt).isCancelable());

        // The package manager reports that the app may install packages, so the flow goes on to
        // the installer.
        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
        // Cleared so the next started service read below is the one the update click starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        click(prompt.getWindow().getDecorView(), main.getString(R.string.update));
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UpdateService.class.getName(), start.getComponent().getClassName());
        assertEquals(AppContext.upgradeInfo.getUrl(), start.getStringExtra("update_url"));
        // Robolectric does not run started services, so the service is built from the same intent
        // and its start command is run with start id 1.
        Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1);

        Intent[] install = new Intent[1];
        // The download ends asynchronously, so intents are read until one is a view intent; the
        // array carries the match out of the lambda.
        waitFor("the installer", () -> (install[0] = next(main)) != null && Intent.ACTION_VIEW.equals(install[0].getAction()));
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        Uri apk = install[0].getData();
        // The APK is shared through the app's file provider with read permission granted, since
        // Android 7 and later refuse file URIs passed to other apps.
        assertEquals("content://com.evvavia.fileProvider", apk.getScheme() + "://" + apk.getAuthority());
        assertTrue((install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The URI's last path segment names the file under the app's files folder, where the
        // download was written.
        File file = new File(main.getFilesDir(), apk.getLastPathSegment());
        String body = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        System.out.println("[installer] " + apk + " = " + body);
        // The path must be /files/update.apk, and the body must end with 1.1.0, the version
        // offered.
        assertTrue(body, apk.getPath().equals("/files/update.apk") && body.startsWith("stand-in apk") && body.endsWith("1.1.0"));
    }

    @Test
    public void forcedUpgradeCannotBeDismissedAndShowsItsProgress() throws Exception {
        MainActivity main = main();
        // The flag is set after the main screen opened its dialog, so the dialog is shown again to
        // use it.
        AppContext.upgradeInfo.setForce(1);
        AppUpgradeDialog.showUpgradeDialog(main);
        Dialog prompt = dialog();
        assertFalse(shadowOf(prompt).isCancelable());
        // A forced dialog must not show the × close mark.
        assertFalse(shows(prompt.getWindow().getDecorView()).contains("\u00d7"));

        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        ConnectivityManager cm = main.getSystemService(ConnectivityManager.class);
        // The current network is kept so it can be restored after the offline check.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network reads as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(prompt.getWindow().getDecorView(), main.getString(R.string.update));
        assertEquals(main.getString(R.string.tip_network_unavailable), ShadowToast.getTextOfLatestToast());
        assertTrue(prompt.isShowing());
        // Offline, the click may only toast: the dialog stays up and no service starts.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        shadowOf(cm).setActiveNetworkInfo(online);
        click(prompt.getWindow().getDecorView(), main.getString(R.string.update));
        Dialog progress = dialog();
        String text = shows(progress.getWindow().getDecorView());
        System.out.println("[forced upgrade] " + text);
        assertTrue(text, progress.isShowing() && text.contains(main.getString(R.string.app_updating)));
        assertFalse(shadowOf(progress).isCancelable());
        // Online, the click starts UpdateService as well as showing the progress dialog.
        assertEquals(UpdateService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }
}
