/*
 * Shows a view and spins it about its centre once a second, forever, at a steady linear speed.
 * stopLoading removes the spin and hides the view.
 */
package com.garrevan.garrevan.manager;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

/**
 * A spinning loading indicator.
 */
public class LoadingViewHelper {

    public static void startLoading(View view) {
        // The 0.5 relative pivots put the rotation centre at the middle of the view itself.
        RotateAnimation spin = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        spin.setDuration(1000);
        spin.setRepeatCount(Animation.INFINITE);
        spin.setInterpolator(new LinearInterpolator());
        view.setVisibility(View.VISIBLE);
        view.startAnimation(spin);
    }

    public static void stopLoading(View view) {
        view.clearAnimation();
        view.setVisibility(View.GONE);
    }
}
