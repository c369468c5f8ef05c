/*
 * Paints the status bar with the title bar colour. The window flag lets the window draw the bar
 * background; without it, the colour set next would not show.
 */
package com.garrevan.garrevan.logic;

import android.app.Activity;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.garrevan.baseapp.R;

/**
 * Colours the status bar like the title bar; called before setContentView.
 */
public class StatusBarHelper {

    public static void apply(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.bg_title));
    }
}
