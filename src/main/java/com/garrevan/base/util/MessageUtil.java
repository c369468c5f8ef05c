/*
 * Links pushed JSON messages and the MSG table. parseMsg turns text into a Msg, save inserts it
 * and records the id, and the other methods query, update or mark rows through DBUtil. Nothing is
 * cached, so every call goes to the database.
 */
package com.garrevan.base.util;

import com.garrevan.base.data.DBUtil;
import com.garrevan.base.data.DatabaseSchema;
import com.garrevan.base.domain.Msg;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Pushed messages: parsing and the MSG table. Types in use: "typeOfficial" (message list), "typeDevice".
 */
public class MessageUtil {

    /**
     * Parses a pushed message: {"did","officialId","title","content","description","type","level","image",
     * "uid","time"}. uid defaults to the signed-in user, time (ms) to now. null if not a JSON object.
     */
    public static Msg parseMsg(String json) {
        // Null input returns null without reaching the JSON parser.
        if (json == null) {
            return null;
        }
        try {
            // Text that is not a JSON object throws JSONException, which is caught below and
            // turned into null.
            JSONObject o = new JSONObject(json);
            Msg m = new Msg();
            m.setDeviceId(o.optString("did", null));
            m.setOfficialId(o.optString("officialId", null));
            m.setTitle(o.optString("title", null));
            m.setContent(o.optString("content", null));
            m.setDescription(o.optString("description", null));
            m.setType(o.optString("type", null));
            m.setLevel(o.optString("level", null));
            m.setImage(o.optString("image", null));
            // Falls back to the signed-in user's uid. With no loginUser, or a guest whose uid is
            // null, the fallback is null.
            m.setUid(o.optString("uid", AppContext.loginUser == null ? null : AppContext.loginUser.getUid()));
            // A missing time is stamped with the current clock, so parsing the same text twice can
            // give different times.
            m.setTime(o.optLong("time", System.currentTimeMillis()));
            return m;
        } catch (JSONException e) {
            return null;
        }
    }

    /** Stores the message (unread unless set read) and returns its new id, also set on m. */
    public static int save(Msg m) {
        // The id from DBUtil is stored on m before being returned, so the caller's object and the
        // return value agree.
        m.setId(DBUtil.getInstance().insertMsg(m));
        return m.getId();
    }

    /** Unread messages of the type, for every user. */
    public static int getUnreadCount(String type) {
        return DBUtil.getInstance().getUnreadCount(null, type, null);
    }

    /** Messages concerning this user (DUSER), newest first. */
    public static List<Msg> queryByUid(String uid) {
        return DBUtil.getInstance().queryMsgs(DatabaseSchema.MSG_DUSER_COLUMN, uid);
    }

    /** Messages of the type, newest first. */
    public static List<Msg> getMessages(String type) {
        return DBUtil.getInstance().queryMsgs(DatabaseSchema.TYPE_COLUMN, type);
    }

    /** Sets MSG columns (e.g. "DEVICE", "ISREAD") of message id. */
    public static void update(int id, String[] cols, String[] vals) {
        DBUtil.getInstance().updateMsg(id, cols, vals);
    }

    /** Marks every message of the type read. */
    public static void markRead(String type) {
        DBUtil.getInstance().markMsgsRead(type);
    }
}
