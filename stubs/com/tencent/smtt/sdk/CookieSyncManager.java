// Stand-in for the X5 (Tencent) CookieSyncManager, on the system CookieManager.
package com.tencent.smtt.sdk;

import android.webkit.CookieManager;

public class CookieSyncManager {
    private static final CookieSyncManager INSTANCE = new CookieSyncManager();

    public static CookieSyncManager getInstance() {
        return INSTANCE;
    }

    /** Writes the cookies held in memory to storage. */
    public void stopSync() {
        CookieManager.getInstance().flush();
    }
}
