/*
 * Parses a start-page URL and a client id from a JSON object. Both stay null when their keys are
 * absent, so a missing value differs from an empty one.
 */
package com.garrevan.bean;

import org.json.JSONObject;

/**
 * The mall's start page and client id.
 */
public class YouZanMallHomeInfo {
    private String url, clientId;

    /** Keys: url, clientId (null when missing). */
    public static YouZanMallHomeInfo fromJson(JSONObject o) {
        YouZanMallHomeInfo i = new YouZanMallHomeInfo();
        i.url = o.optString("url", null);
        i.clientId = o.optString("clientId", null);
        return i;
    }

    public String getUrl() { return url; }
    public String getClientId() { return clientId; }
}
