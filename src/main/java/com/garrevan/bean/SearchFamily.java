/*
 * Parses one account-search hit from a JSON object; its fields are read-only after fromJson.
 */
package com.garrevan.bean;

import org.json.JSONObject;

/**
 * A user found by account search.
 */
public class SearchFamily {
    private String uid, nickname, avatar;

    /** Keys: uid, nickname, avatar. */
    public static SearchFamily fromJson(JSONObject o) {
        SearchFamily f = new SearchFamily();
        // Only uid falls back to null, so a hit without it can be told apart; nickname and avatar
        // fall back to "".
        f.uid = o.optString("uid", null);
        f.nickname = o.optString("nickname");
        f.avatar = o.optString("avatar");
        return f;
    }

    public String getUid() { return uid; }
    public String getNickname() { return nickname; }
    public String getAvatar() { return avatar; }
}
