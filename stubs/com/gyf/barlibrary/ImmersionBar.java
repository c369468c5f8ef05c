// Stand-in for the barlibrary ImmersionBar: status-bar styling on the Activity window.
package com.gyf.barlibrary;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;

public class ImmersionBar {
    private Activity activity;
    private int statusColor = Color.TRANSPARENT;
    private Integer navColor;
    private boolean darkFont, fits, keyboard;
    private float darkAlpha;
    private int keyboardMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;

    private ImmersionBar(Activity activity) {
        this.activity = activity;
    }

    public static ImmersionBar with(Activity activity) {
        return new ImmersionBar(activity);
    }

    public static ImmersionBar with(Fragment fragment) {
        return new ImmersionBar(fragment.getActivity());
    }

    /** Pads the view (and grows a fixed height) by the status bar height, so it sits below the bar. */
    public static void setTitleBar(Activity activity, View view) {
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int h = id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp != null && lp.height > 0) lp.height += h;
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + h, view.getPaddingRight(), view.getPaddingBottom());
    }

    public ImmersionBar statusBarColor(int colorRes) {
        statusColor = ContextCompat.getColor(activity, colorRes);
        return this;
    }

    public ImmersionBar statusBarDarkFont(boolean dark) {
        return statusBarDarkFont(dark, 0f);
    }

    /** alpha darkens the bar colour where dark icons are not supported (before API 23). */
    public ImmersionBar statusBarDarkFont(boolean dark, float alpha) {
        darkFont = dark;
        darkAlpha = alpha;
        return this;
    }

    public ImmersionBar fitsSystemWindows(boolean fits) {
        this.fits = fits;
        return this;
    }

    public ImmersionBar transparentBar() {
        statusColor = Color.TRANSPARENT;
        navColor = Color.TRANSPARENT;
        return this;
    }

    /**
     * Here the flag only makes init set the soft-input mode on the window, while the barlibrary
     * ImmersionBar also installs a keyboard listener that pads the content by the keyboard's
     * height while it is shown.
     */
    public ImmersionBar keyboardEnable(boolean enable) {
        keyboard = enable;
        return this;
    }

    public ImmersionBar keyboardEnable(boolean enable, int softInputMode) {
        keyboard = enable;
        keyboardMode = softInputMode;
        return this;
    }

    /** Only affects KitKat, below the app's minimum SDK. */
    public ImmersionBar navigationBarWithKitkatEnable(boolean enable) {
        return this;
    }

    public void init() {
        Window w = activity.getWindow();
        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        WindowCompat.setDecorFitsSystemWindows(w, false);
        boolean darkIcons = darkFont && Build.VERSION.SDK_INT >= 23;
        w.setStatusBarColor(darkFont && !darkIcons ? ColorUtils.blendARGB(statusColor, Color.BLACK, darkAlpha) : statusColor);
        if (navColor != null) w.setNavigationBarColor(navColor);
        new WindowInsetsControllerCompat(w, w.getDecorView()).setAppearanceLightStatusBars(darkIcons);
        if (keyboard) w.setSoftInputMode(keyboardMode);
        if (fits) {
            View content = w.getDecorView().findViewById(android.R.id.content);
            content.setFitsSystemWindows(true);
            content.requestApplyInsets();
        }
    }

    public void destroy() {
        activity = null;
    }
}
