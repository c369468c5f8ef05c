/*
 * Singleton wrapper over CloudWindowDbHelper; every public method is synchronized on the one
 * instance, so reads and writes from different threads run one at a time. The user table holds at
 * most one row, and messages are stored with text columns (time and read flag as strings) that
 * queryMsgs converts back. Groups live in two tables: GROUP rows per user and group id, and MAP
 * rows linking each group to its device ids, always written and deleted together.
 */
package com.garrevan.base.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.garrevan.base.domain.GroupInfo;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.domain.UserInfo;
import com.garrevan.base.util.AppContext;
import com.ixritec.machtalk.util.export.Constant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The app's database (CloudWindowDbHelper): stored server address, signed-in user, messages and groups.
 */
public class DBUtil implements DatabaseSchema {
    /**
     * Created on first getInstance using the application context, so AppContext.application must
     * be set before then.
     */
    private static DBUtil instance;
    private final CloudWindowDbHelper helper;

    private DBUtil() {
        helper = new CloudWindowDbHelper(AppContext.application);
    }

    public static synchronized DBUtil getInstance() {
        if (instance == null) {
            instance = new DBUtil();
        }
        return instance;
    }

    private static String str(Cursor c, String column) {
        // Throws when the column does not exist in the cursor.
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    /**
     * The stored server: API_ADDR and LOGIN_ADDR ("host:port", the port taken from LOGIN_PORT when the
     * address has none), or null when no complete address is stored.
     */
    public synchronized HashMap<String, String> getServerAddress() {
        // Only the first row is read.
        Cursor c = helper.queryTable(SERVER_TABLE, null, null, null, null, null, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            String api = str(c, API_ADDR_COLUMN), login = str(c, LOGIN_ADDR_COLUMN), port = str(c, LOGIN_PORT_COLUMN);
            // An address without a port gets one, e.g. login "host" with port "8000" becomes
            // "host:8000"; an address already holding ":" is left as stored.
            if (login != null && !login.contains(":") && !TextUtils.isEmpty(port)) {
                login = login + ":" + port;
            }
            // Returns null when the API address is empty or the login address still has no port.
            if (TextUtils.isEmpty(api) || login == null || !login.contains(":")) {
                return null;
            }
            HashMap<String, String> addr = new HashMap<String, String>();
            addr.put(API_ADDR_COLUMN, api);
            addr.put(LOGIN_ADDR_COLUMN, login);
            return addr;
        } finally {
            c.close();
        }
    }

    /** Keeps one user row: the given user replaces the stored one. loginName goes to EXTPROP. */
    public synchronized void saveUser(UserInfo u) {
        // Deleting all rows first keeps the table at a single row.
        helper.deleteRows(USER_TABLE, null, null);
        ContentValues v = new ContentValues();
        v.put(UID_COLUMN, u.getUid());
        v.put(USERNAME_COLUMN, u.getUsername());
        v.put(EXT_PROP_COLUMN, u.getLoginName());
        v.put(NICKNAME_COLUMN, u.getNickname());
        v.put(TELEPHONE_COLUMN, u.getTelephone());
        v.put(PASSWORD_COLUMN, u.getPassword());
        v.put(AVATAR_COLUMN, u.getAvatar());
        v.put(SUBSCRIBE_COLUMN, u.getSubscribe());
        v.put(EMAIL_COLUMN, u.getEmail());
        // The enum is stored by name and rebuilt with valueOf in loadUser.
        v.put(USER_TYPE_COLUMN, u.getType() == null ? (String) null : u.getType().name());
        helper.insertRow(USER_TABLE, null, v);
    }

    /** The stored user, or null when none is stored. */
    public synchronized UserInfo loadUser() {
        Cursor c = helper.queryTable(USER_TABLE, null, null, null, null, null, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            UserInfo u = new UserInfo();
            u.setUid(str(c, UID_COLUMN));
            u.setUsername(str(c, USERNAME_COLUMN));
            u.setLoginName(str(c, EXT_PROP_COLUMN));
            u.setNickname(str(c, NICKNAME_COLUMN));
            u.setTelephone(str(c, TELEPHONE_COLUMN));
            u.setPassword(str(c, PASSWORD_COLUMN));
            u.setAvatar(str(c, AVATAR_COLUMN));
            u.setSubscribe(str(c, SUBSCRIBE_COLUMN));
            u.setEmail(str(c, EMAIL_COLUMN));
            String type = str(c, USER_TYPE_COLUMN);
            if (type != null) {
                // valueOf throws for a stored name that is not a constant of the enum.
                u.setType(Constant.USER_LOGIN_TYPE.valueOf(type));
            }
            return u;
        } finally {
            c.close();
        }
    }

    public synchronized void clearUser() {
        helper.deleteRows(USER_TABLE, null, null);
    }

    /** Stores the message and returns its new id. */
    public synchronized int insertMsg(Msg m) {
        ContentValues v = new ContentValues();
        v.put(TITLE_COLUMN, m.getTitle());
        v.put(DESCRIPTION_COLUMN, m.getDescription());
        v.put(CONTENT_COLUMN, m.getContent());
        // Stored as text; queryMsgs reads it back with Long.parseLong.
        v.put(RECV_TIME_COLUMN, String.valueOf(m.getTime()));
        v.put(MSG_DEVICE_COLUMN, m.getDeviceId());
        v.put(TYPE_COLUMN, m.getType());
        v.put(LEVEL_COLUMN, m.getLevel());
        v.put(OFFICIAL_ID_COLUMN, m.getOfficialId());
        // Read state is stored as "1" or "0"; queryMsgs and getUnreadCount compare against these
        // strings.
        v.put(IS_READ_COLUMN, m.isRead() ? "1" : "0");
        v.put(IMAGE_COLUMN, m.getImage());
        v.put(MSG_DUSER_COLUMN, m.getUid());
        return (int) helper.insertRow(MSG_TABLE, null, v);
    }

    /** Messages whose column (a MSG column name) equals value, newest first. */
    public synchronized List<Msg> queryMsgs(String column, String value) {
        List<Msg> list = new ArrayList<Msg>();
        // The column name is joined into the selection text while the value is passed as a bound
        // argument; MSG_ID descending puts the newest insert first.
        Cursor c = helper.queryTable(MSG_TABLE, null, column + "=?", new String[] { value }, null, null, MSG_ID_COLUMN + " desc");
        try {
            while (c.moveToNext()) {
                Msg m = new Msg();
                m.setId(c.getInt(c.getColumnIndexOrThrow(MSG_ID_COLUMN)));
                m.setTitle(str(c, TITLE_COLUMN));
                m.setDescription(str(c, DESCRIPTION_COLUMN));
                m.setContent(str(c, CONTENT_COLUMN));
                // Long.parseLong throws if the stored time is null or not a number.
                m.setTime(Long.parseLong(str(c, RECV_TIME_COLUMN)));
                m.setDeviceId(str(c, MSG_DEVICE_COLUMN));
                m.setType(str(c, TYPE_COLUMN));
                m.setLevel(str(c, LEVEL_COLUMN));
                m.setOfficialId(str(c, OFFICIAL_ID_COLUMN));
                m.setRead("1".equals(str(c, IS_READ_COLUMN)));
                m.setImage(str(c, IMAGE_COLUMN));
                m.setUid(str(c, MSG_DUSER_COLUMN));
                list.add(m);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** Sets the given MSG columns of message id to the given values. */
    public synchronized int updateMsg(int id, String[] cols, String[] vals) {
        ContentValues v = new ContentValues();
        // cols and vals are parallel arrays; a vals array shorter than cols throws.
        for (int i = 0; i < cols.length; i++) {
            v.put(cols[i], vals[i]);
        }
        // Returns the number of rows updated.
        return helper.updateRows(MSG_TABLE, v, MSG_ID_COLUMN + "=?", new String[] { String.valueOf(id) });
    }

    /** Marks every message of the type read. */
    public synchronized int markMsgsRead(String type) {
        ContentValues v = new ContentValues();
        v.put(IS_READ_COLUMN, "1");
        return helper.updateRows(MSG_TABLE, v, TYPE_COLUMN + "=?", new String[] { type });
    }

    /** Unread messages matching the given device, type and user; a null argument matches any. */
    public synchronized int getUnreadCount(String deviceId, String type, String uid) {
        // Builds the filter step by step, e.g. deviceId "d1", type null and uid "u1" give
        // IS_READ='0' and MSG_DEVICE=? and MSG_DUSER=? with arguments d1 and u1.
        String sel = IS_READ_COLUMN + "='0'";
        List<String> args = new ArrayList<String>();
        String[][] filters = { { MSG_DEVICE_COLUMN, deviceId }, { TYPE_COLUMN, type }, { MSG_DUSER_COLUMN, uid } };
        for (String[] f : filters) {
            if (f[1] != null) {
                sel += " and " + f[0] + "=?";
                args.add(f[1]);
            }
        }
        Cursor c = helper.queryTable(MSG_TABLE, new String[] { "count(*)" }, sel, args.toArray(new String[0]), null, null, null);
        try {
            // A count query returns one row; 0 is the fallback when none comes back.
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /** The groups stored for the user, with their device ids (MAP table), in storing order. */
    public synchronized List<GroupInfo> loadGroups(String uid) {
        List<GroupInfo> list = new ArrayList<GroupInfo>();
        // Ordered by TGID, so groups come back in the order they were inserted.
        Cursor c = helper.queryTable(GROUP_TABLE, null, GUSER_COLUMN + "=?", new String[] { uid }, null, null, TGID_COLUMN);
        try {
            while (c.moveToNext()) {
                // The group id is stored as text and parsed back; a non-numeric value throws.
                GroupInfo g = new GroupInfo(Integer.parseInt(str(c, GID_COLUMN)), str(c, GROUP_NAME_COLUMN));
                // One extra query per group collects its device ids; the inner cursor is closed
                // before the next group is read.
                Cursor m = helper.queryTable(MAP_TABLE, new String[] { MAP_DEVICE_ID_COLUMN },
                        MAP_GROUP_ID_COLUMN + "=? and " + MAP_USER_COLUMN + "=?", new String[] { String.valueOf(g.getId()), uid }, null, null, null);
                try {
                    while (m.moveToNext()) {
                        g.getDids().add(m.getString(0));
                    }
                } finally {
                    m.close();
                }
                list.add(g);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** Replaces all stored groups of the user. */
    public synchronized void saveGroups(String uid, List<GroupInfo> groups) {
        // Both tables are cleared for the user, so groups missing from the new list lose their
        // device links too.
        helper.deleteRows(GROUP_TABLE, GUSER_COLUMN + "=?", new String[] { uid });
        helper.deleteRows(MAP_TABLE, MAP_USER_COLUMN + "=?", new String[] { uid });
        for (GroupInfo g : groups) {
            insertGroup(uid, g);
        }
    }

    /** Stores the group, replacing a stored one with the same id. */
    public synchronized void saveGroup(String uid, GroupInfo g) {
        // Delete then insert, so the group's device list is replaced, not merged.
        deleteGroup(uid, g.getId());
        insertGroup(uid, g);
    }

    public synchronized void deleteGroup(String uid, int id) {
        String gid = String.valueOf(id);
        helper.deleteRows(GROUP_TABLE, GUSER_COLUMN + "=? and " + GID_COLUMN + "=?", new String[] { uid, gid });
        helper.deleteRows(MAP_TABLE, MAP_USER_COLUMN + "=? and " + MAP_GROUP_ID_COLUMN + "=?", new String[] { uid, gid });
    }

    /**
     * Not synchronized itself; it is called only from the synchronized save methods.
     */
    private void insertGroup(String uid, GroupInfo g) {
        ContentValues v = new ContentValues();
        v.put(GUSER_COLUMN, uid);
        v.put(GID_COLUMN, String.valueOf(g.getId()));
        v.put(GROUP_NAME_COLUMN, g.getName());
        helper.insertRow(GROUP_TABLE, null, v);
        for (String did : g.getDids()) {
            ContentValues m = new ContentValues();
            m.put(MAP_USER_COLUMN, uid);
            m.put(MAP_DEVICE_ID_COLUMN, did);
            m.put(MAP_GROUP_ID_COLUMN, String.valueOf(g.getId()));
            helper.insertRow(MAP_TABLE, null, m);
        }
    }
}
