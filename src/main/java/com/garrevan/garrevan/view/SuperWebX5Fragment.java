/*
 * Fragment that shows the web page named by its url argument through a SuperWebX5 helper and
 * registers a JavaScript bridge, menuJs, through which the page drives a device menu.
 * onViewCreated builds the helper and registers the bridge, and the lifecycle callbacks pass
 * pause, resume and destroy on to the helper. Bridge methods reach MenuManager for the device
 * named by the deviceId argument. menuHandler is shared by the bridge and onDestroyView, which
 * clears its pending work.
 */
package com.garrevan.garrevan.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.fanneng.android.web.SuperWebX5;
import com.tencent.smtt.sdk.WebView;
import com.garrevan.base.domain.DeviceInfo;
import com.garrevan.garrevan.service.DeviceService;
import com.garrevan.view.manager.MenuManager;
import com.garrevan.baseapp.R;

public class SuperWebX5Fragment extends Fragment implements KeyDownHandler {
    private static final String TAG = SuperWebX5Fragment.class.getSimpleName();

    private WebView webView;
    private SuperWebX5 webHelper;
    private String deviceId;
    /**
     * Bound to the main looper, so delayed work posted from bridge calls, which arrive off the UI
     * thread, runs on the UI thread.
     */
    private final Handler menuHandler = new Handler(Looper.getMainLooper());

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_superweb, container, false);
    }

    @Override
    public void onDestroyView() {
        // Pending load-menu callbacks are dropped first, so a delayed notifyMenuLoaded cannot
        // reach the helper after its onDestroy.
        menuHandler.removeCallbacksAndMessages(null);
        webHelper.m().onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        webHelper.m().onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        webHelper.m().onResume();
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The inflated root must be a LinearLayout, since it is cast and passed to the builder as
        // the container with MATCH_PARENT params.
        LinearLayout content = (LinearLayout) view;
        // getArguments must not be null here: newInstance with null args sets none, and reading
        // url would then throw.
        webHelper = SuperWebX5.a(this).a(content, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)).a(null)
                .a((com.fanneng.android.web.d_2) null).b().a()
                .a(getArguments().getString("url"));
        // deviceId may be absent; the bridge then runs and forwards no device commands.
        deviceId = getArguments().getString("deviceId");
        webHelper.i().a("menuJs", new MenuJsBridge());
    }

    /**
     * Arguments are attached only when non-null; callers must supply url, plus deviceId if menu
     * commands should reach a device.
     */
    public static SuperWebX5Fragment newInstance(Bundle args) {
        SuperWebX5Fragment superWebX5Fragment = new SuperWebX5Fragment();
        if (args != null) {
            superWebX5Fragment.setArguments(args);
        }
        return superWebX5Fragment;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return webHelper.a(keyCode, event);
    }

    public boolean canGoBack() {
        return webHelper.a();
    }

    private class MenuJsBridge {
        @JavascriptInterface
        public void closeMenuWeb() {
            // Bridge calls do not arrive on the UI thread, so hiding the menu and finishing the
            // host activity are posted to it.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MenuManager.getInstance().setVisible(false);
                    getActivity().finish();

                }
            });
        }

        @JavascriptInterface
        public void execMenuCmd(String menuId, String menuName,String cmdType,String cmdParam) {
            Log.e(TAG,"cloud menu:execMenuCmd");
            // The device is looked up by the stored id and the command is run only when that id
            // exists, but the menu is hidden either way.
            if (deviceId != null) {
                DeviceInfo deviceInfo = DeviceService.getInstance().getDevice(deviceId);
                MenuManager.getInstance().execCmd(deviceInfo.getDeviceId(), deviceInfo.getDeviceType(), menuId, cmdParam);
            }
            MenuManager.getInstance().setVisible(false);
        }

        @JavascriptInterface
        public boolean loadMenu(String url , String param, final String t) {
            Log.i(TAG,"cloud menu:loadMenu" + url);
            menuHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    notifyMenuLoaded(true);
                }
            }, 5000);
            return false;

        }

        @JavascriptInterface
        public void transmitMenuCmd(String cmd) {
            Log.i(TAG,"cloud menu:transmitMenuCmd");
            if (deviceId != null)
                MenuManager.getInstance().transmitCmd(cmd, deviceId);
        }

        /**
         * Sets the menu visibility to the result, then passes the matching success or failure
         * callback name to the helper.
         */
        private void notifyMenuLoaded(boolean success) {
            MenuManager.getInstance().setVisible(success);
            if (success) {
                webHelper.h().b("appLoadMenuSuccessCallback");
            } else {
                webHelper.h().b("appLoadMenuFailCallback");
            }
        }
    }
}
