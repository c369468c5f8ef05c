/*
 * Mutable group record. The id is fixed at construction, while the name and the set of device ids
 * can change.
 */
package com.garrevan.base.domain;

import java.util.HashSet;

/**
 * A device group of the signed-in user: its cloud id, name and the ids of its devices.
 */
public class GroupInfo {
    private int id;
    private String name;
    /**
     * A set, so adding the same device id twice keeps one entry. getDids returns this live set,
     * not a copy.
     */
    private HashSet<String> dids = new HashSet<String>();

    public GroupInfo(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public HashSet<String> getDids() { return dids; }
    public void setDids(HashSet<String> dids) { this.dids = dids; }
}
