/*
 * Requests the mall home page from the cloud through the SDK request manager. It converts the JSON
 * reply into a YouZanMallHomeInfo before handing it to the caller's callback, and passes failure
 * text through unchanged.
 */
package com.garrevan.garrevan.manager;

import com.garrevan.bean.YouZanMallHomeInfo;
import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.machtalk.http.HttpCallback;

import org.json.JSONObject;

/**
 * The mall tab's start page from the cloud.
 */
public class MallManager {
    /** The callback gets the page and client id, or the SDK's error JSON text. */
    public static void getMallHomeUrl(final HttpCallback<YouZanMallHomeInfo> callback) {
        MachtalkSDK.getRequestManager().request("/v1/app/mallHome", new JSONObject(), new HttpCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                // Every success reply is converted as it stands; no status field is checked here.
                callback.onSuccess(YouZanMallHomeInfo.fromJson(data));
            }

            @Override
            public void onFailed(String error) {
                callback.onFailed(error);
            }
        });
    }
}
