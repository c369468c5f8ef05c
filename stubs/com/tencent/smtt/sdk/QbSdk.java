// Stand-in for the X5 (Tencent) QbSdk: no X5 core is loaded, the system web view is used.
package com.tencent.smtt.sdk;

import android.content.Context;

public class QbSdk {
    public interface PreInitCallback {
        void onCoreInitFinished();

        void onViewInitFinished(boolean x5Loaded);
    }

    public static void initX5Environment(Context context, PreInitCallback callback) {
        // Both callbacks run at once on the caller's thread here; the real QbSdk calls back after
        // loading in the background.
        callback.onCoreInitFinished();
        callback.onViewInitFinished(false);
    }
}
