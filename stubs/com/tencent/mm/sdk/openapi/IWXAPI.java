// Stand-in for the WeChat SDK IWXAPI (sign-in/share entry).
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
    boolean registerApp(String appId);

    void unregisterApp();
}
