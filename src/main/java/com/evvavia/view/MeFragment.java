/*
 * Keeps the base me tab's bar setup, then applies dark status bar text over a transparent bar.
 */
package com.evvavia.view;

public class MeFragment extends com.garrevan.garrevan.view.MeFragment {
    @Override
    protected void initImmersionBar() {
        super.initImmersionBar();
        immersionBar
                .statusBarDarkFont(true)
                .transparentBar().init();
    }
}
