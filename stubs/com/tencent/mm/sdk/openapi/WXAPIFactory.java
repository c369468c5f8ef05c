// Stand-in for the WeChat SDK WXAPIFactory: a plain API object with no WeChat behind it.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {
    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                // Always true here, whatever the id; the WeChat SDK's registerApp reports whether
                // registering succeeded.
                return true;
            }

            @Override
            public void unregisterApp() {
            }
        };
    }
}
