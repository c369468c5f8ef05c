// Stand-in for the device-cloud SDK's WeChat sign-in answer (the avatar URL is what the app reads).
package com.ixritec.machtalk.bean.export;

public class WXAccessTokenInfo {
    private String headimgurl;

    public String getHeadimgurl() {
        return headimgurl;
    }

    public void setHeadimgurl(String headimgurl) {
        this.headimgurl = headimgurl;
    }
}
