/*
 * Counts and lists the app's activities through the lifecycle callbacks registered by init.
 * onActivityCreated and onActivityDestroyed keep the list that finishAll walks, and the started
 * counter rises on each start and falls on each stop. A count above zero means some activity is
 * visible, which is how isForeground decides. init must run once with the Application before the
 * callbacks deliver anything.
 */
package com.garrevan.base.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the app's activities: which exist and whether one is started (app in the foreground).
 */
public class AppManager implements Application.ActivityLifecycleCallbacks {
    private static final AppManager instance = new AppManager();
    private final List<Activity> activities = new ArrayList<Activity>();
    /**
     * Number of activities between onStart and onStop; 0 means none is visible.
     */
    private int started;

    public static AppManager getInstance() {
        return instance;
    }

    public void init(Application application) {
        // Clears earlier state so a repeated init starts from an empty list and a zero count.
        activities.clear();
        started = 0;
        application.registerActivityLifecycleCallbacks(this);
    }

    public boolean isForeground() {
        return started > 0;
    }

    /** Finishes every activity, which ends the app. */
    public void finishAll() {
        // Iterates a copy so that changes to the list during finishing cannot disturb the loop.
        for (Activity activity : new ArrayList<Activity>(activities)) {
            activity.finish();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        started++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Each stop follows a start, so the count returns to 0 when the last activity is stopped.
        started--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
    }
}
