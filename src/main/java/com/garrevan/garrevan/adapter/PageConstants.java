/*
 * Builds intents that open this app's screens by action name, pinned to the running app's package
 * so that only this app's screens answer them.
 */
package com.garrevan.garrevan.adapter;

import android.content.Intent;

import com.garrevan.base.util.AppContext;

/**
 * Screens are opened by action name; the manifest gives each screen an intent-filter for its action.
 */
public class PageConstants {

    /** An intent for the action, limited to this app. */
    public static Intent newActionIntent(String action) {
        return new Intent(action).setPackage(AppContext.application.getPackageName());
    }
}
