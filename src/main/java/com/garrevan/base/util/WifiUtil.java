/*
 * Wraps the system WifiManager, taken from the application context, to report whether Wi-Fi is
 * switched on; a missing service reads as off.
 */
package com.garrevan.base.util;

import android.content.Context;
import android.net.wifi.WifiManager;

public class WifiUtil {
    private final WifiManager wifiManager;

    public WifiUtil(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public boolean isWifiEnabled() {
        return wifiManager != null && wifiManager.isWifiEnabled();
    }
}
