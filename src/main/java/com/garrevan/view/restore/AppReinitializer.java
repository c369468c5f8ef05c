/*
 * Restarts from the splash only when AppContext.isSplashStarted is false, and does nothing
 * otherwise. The new-task and clear-task flags drop every screen still in the task, so no other
 * restored screen survives, and the calling screen finishes too.
 */
package com.garrevan.view.restore;

import android.app.Activity;
import android.content.Intent;

import com.garrevan.base.util.AppContext;
import com.garrevan.garrevan.view.SplashActivity;

/**
 * A screen restored after the process died finds the app uninitialised (the splash never ran in
 * this process): it closes and the app starts again from the splash screen.
 */
public class AppReinitializer {
    public static void reinit(Activity activity) {
        if (AppContext.isSplashStarted) {
            return;
        }
        activity.startActivity(new Intent(activity, SplashActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        activity.finish();
    }
}
