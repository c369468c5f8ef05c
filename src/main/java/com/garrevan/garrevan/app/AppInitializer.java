/*
 * Sets the product catalog's product id and, when a sign-in is stored, starts a device refresh.
 * init reports whether the product id was usable.
 */
package com.garrevan.garrevan.app;

import android.text.TextUtils;

import com.garrevan.base.ProductCatalog;
import com.garrevan.base.util.LogUtil;
import com.garrevan.garrevan.adapter.DeviceDataManager;
import com.garrevan.garrevan.manager.AppSession;

/**
 * Restores the app's state when a screen is re-created after the process was killed: the product
 * catalog and, for a signed-in user, the device list.
 */
public class AppInitializer {
    private static final String TAG = "AppInitializer";

    /** False when there is no product to run. */
    public static boolean init(String appKey, String productId) {
        LogUtil.info(TAG, "re-init " + appKey + " product " + productId);
        if (TextUtils.isEmpty(productId)) {
            return false;
        }
        ProductCatalog.getInstance().setProductId(productId);
        // Only a signed-in user has devices to fetch. isLoggedIn needs both an open id and a
        // stored password.
        if (AppSession.isLoggedIn()) {
            DeviceDataManager.refreshDevices();
        }
        return true;
    }
}
