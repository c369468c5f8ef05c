/*
 * Parses one family member from a JSON object and exposes its fields through getters and setters;
 * nothing checks the values.
 */
package com.garrevan.bean;

import org.json.JSONObject;

/**
 * A family member: status "0"/"1" pending, "2" accepted.
 */
public class Family {
    private String uid, nickname, avatar, relationName, status;

    /** Keys: uid, nickname, avatar, relationName, status. */
    public static Family fromJson(JSONObject o) {
        Family f = new Family();
        // Only uid falls back to null when missing; the other keys fall back to "".
        f.uid = o.optString("uid", null);
        f.nickname = o.optString("nickname");
        f.avatar = o.optString("avatar");
        f.relationName = o.optString("relationName");
        // Status stays a string, so it is compared as text such as "2", not as a number.
        f.status = o.optString("status");
        return f;
    }

    public String getUid() { return uid; }
    public void setUid(String uid) { this.uid = uid; }
    public String getNickname() { return nickname; }
    public void setNickname(String nickname) { this.nickname = nickname; }
    public String getAvatar() { return avatar; }
    public void setAvatar(String avatar) { this.avatar = avatar; }
    public String getRelationName() { return relationName; }
    public void setRelationName(String relationName) { this.relationName = relationName; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
}
