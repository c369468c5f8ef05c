/*
 * Checks once at startup for a newer app release and holds the upgrade dialog back until a
 * MainActivity is resumed. start registers the lifecycle callbacks and the message handler before
 * asking DeviceDataManager. Either the version answer or a resume can then call prompt, and
 * whichever comes second shows the dialog. Nothing is shown when no newer release is announced.
 */
package com.garrevan.base.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.garrevan.base.core.MessageSender;
import com.garrevan.base.domain.AppVersionInfo;
import com.garrevan.garrevan.adapter.DeviceDataManager;
import com.garrevan.garrevan.service.AppUpgradeDialog;
import com.garrevan.garrevan.view.MainActivity;

/**
 * Main-process startup work: asks the server for a newer app release (answer 1042 with an
 * AppVersionInfo) and shows the upgrade prompt once the main screen is in front.
 */
public class StartupHelper implements Application.ActivityLifecycleCallbacks {
    private final Application application;
    private Activity resumedMain;
    /**
     * Reacts only to 1042 carrying an AppVersionInfo; the info is kept in AppContext so the prompt
     * can still appear when the main screen resumes later.
     */
    private final MessageSender sender = new MessageSender(msg -> {
        if (msg.what == 1042 && msg.obj instanceof AppVersionInfo) {
            AppContext.upgradeInfo = (AppVersionInfo) msg.obj;
            prompt();
        }
        return true;
    });

    public StartupHelper(Application application) {
        this.application = application;
    }

    public void start() {
        application.registerActivityLifecycleCallbacks(this);
        MessageSender.addSelf(sender);
        DeviceDataManager.checkAppVersion(ToastUtil.getAppVersionName(application));
    }

    private void prompt() {
        if (AppContext.upgradeInfo != null && resumedMain != null) {
            // Both registrations are dropped before the dialog opens, so a later resume or a
            // repeated answer cannot open a second one.
            MessageSender.removeSelf(sender);
            application.unregisterActivityLifecycleCallbacks(this);
            AppUpgradeDialog.showUpgradeDialog(resumedMain);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedMain = activity instanceof MainActivity ? activity : null;
        prompt();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Clearing on pause makes a version answer that arrives while the main screen is in the
        // background wait for its next resume.
        resumedMain = null;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
