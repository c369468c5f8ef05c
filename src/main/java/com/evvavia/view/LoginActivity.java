/*
 * Sets a light-font status bar for the login screen. Before the base layout loads, it sets the
 * window to pan on keyboard and keep the keyboard hidden. State changes are ignored.
 */
package com.evvavia.view;

import android.view.WindowManager;

import com.gyf.barlibrary.ImmersionBar;

public class LoginActivity extends com.garrevan.garrevan.view.LoginActivity {
    @Override
    protected void initImmersionBar() {
        mImmersionBar = ImmersionBar.with(this);
        mImmersionBar
                .statusBarDarkFont(false)
                .keyboardEnable(true, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
                .init();
    }

    @Override
    protected void loadViewLayout() {
        // Set before super so the mode is in place when the layout is loaded.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        super.loadViewLayout();
    }

    @Override
    public void stateChange(int stateCode) {

    }
}
