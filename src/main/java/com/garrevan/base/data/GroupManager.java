/*
 * Loads a user's groups from DBUtil the first time the signed-in uid differs from the cached one,
 * then serves reads from memory. Each change updates the list and writes through to the tables.
 * Every public method runs sync first, so a change of user is noticed on the next call.
 */
package com.garrevan.base.data;

import com.garrevan.base.domain.GroupInfo;
import com.garrevan.base.util.AppContext;

import java.util.ArrayList;
import java.util.List;

/**
 * The device groups of the signed-in user, kept in memory and in the GROUP/MAP tables. The home entry
 * ("all devices", id 0) is not a group: getGroup(0) is null and getGroups() holds only real groups.
 */
public class GroupManager {
    private static GroupManager instance;
    private final List<GroupInfo> groups = new ArrayList<GroupInfo>();
    /**
     * Null until the first sync, so the first call always loads from the tables.
     */
    private String uid;

    public static synchronized GroupManager getInstance() {
        if (instance == null) {
            instance = new GroupManager();
        }
        return instance;
    }

    /** Loads the stored groups when the signed-in user has changed. */
    private void sync() {
        // A missing user or uid becomes the empty string, so groups are loaded and saved under "".
        String current = AppContext.loginUser == null || AppContext.loginUser.getUid() == null ? "" : AppContext.loginUser.getUid();
        // Loads only when the uid changes; a list changed in memory is not reread while the same
        // user stays.
        if (!current.equals(uid)) {
            uid = current;
            groups.clear();
            groups.addAll(DBUtil.getInstance().loadGroups(uid));
        }
    }

    /** The group with this id, or null. */
    public synchronized GroupInfo getGroup(int id) {
        sync();
        for (GroupInfo g : groups) {
            if (g.getId() == id) {
                return g;
            }
        }
        return null;
    }

    /** A copy of the group list. */
    public synchronized List<GroupInfo> getGroups() {
        sync();
        return new ArrayList<GroupInfo>(groups);
    }

    /** Replaces all groups (the cloud's list). */
    public synchronized void setGroups(List<GroupInfo> list) {
        sync();
        groups.clear();
        groups.addAll(list);
        DBUtil.getInstance().saveGroups(uid, list);
    }

    /** Adds the group, or replaces the one with the same id (rename, new devices). */
    public synchronized void addGroup(GroupInfo group) {
        sync();
        // Calls getGroup again on this thread; the lock is re-entrant and the nested sync finds
        // the uid unchanged.
        GroupInfo old = getGroup(group.getId());
        if (old != null) {
            // Replaces the group in place, so its position in the list stays the same.
            groups.set(groups.indexOf(old), group);
        } else {
            groups.add(group);
        }
        DBUtil.getInstance().saveGroup(uid, group);
    }

    public synchronized void removeGroup(int id) {
        sync();
        // For an unknown id getGroup returns null and remove(null) changes nothing, but the delete
        // still runs.
        groups.remove(getGroup(id));
        DBUtil.getInstance().deleteGroup(uid, id);
    }

    /** Empties the in-memory list (sign-out); the stored groups stay for the next sign-in. */
    public synchronized void clear() {
        // uid is kept, so later calls for the same user see an empty list; only a different uid
        // reloads from the tables.
        groups.clear();
    }
}
