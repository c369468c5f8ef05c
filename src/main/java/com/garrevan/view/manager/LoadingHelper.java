/*
 * Adds a ProgressBar to the activity's content frame, centred at the bottom; nothing here removes
 * it, and each call adds another one.
 */
package com.garrevan.view.manager;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Puts a spinner at the bottom of the activity's content; it goes away with the activity.
 */
public class LoadingHelper {
    public static void show(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // FrameLayout.LayoutParams fits because android.R.id.content is a FrameLayout, so the
        // gravity is honoured.
        content.addView(new ProgressBar(activity), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));
    }
}
