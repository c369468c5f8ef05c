/*
 * Mutable message row, one field per column. The id is filled in after insert by MessageUtil.save,
 * and parseMsg fills the rest from pushed JSON.
 */
package com.garrevan.base.domain;

/**
 * One row of the MSG table. uid (DUSER) is the user the message concerns; isRead is stored as "0"/"1".
 */
public class Msg {
    /**
     * Zero until the row is stored. MessageUtil.save writes the generated id here.
     */
    private int id;
    /**
     * MessageUtil.parseMsg stamps the current clock here when the pushed JSON has no time.
     */
    private long time;
    private boolean read;
    /**
     * deviceId comes from the JSON key did; officialId and uid come from keys of the same name.
     * Any of them may be null.
     */
    private String title, description, content, deviceId, type, level, officialId, image, uid;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    /** Receive time (RECV_TIME), ms. */
    public long getTime() { return time; }
    public void setTime(long time) { this.time = time; }
    public boolean isRead() { return read; }
    public void setRead(boolean read) { this.read = read; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getLevel() { return level; }
    public void setLevel(String level) { this.level = level; }
    public String getOfficialId() { return officialId; }
    public void setOfficialId(String officialId) { this.officialId = officialId; }
    public String getImage() { return image; }
    public void setImage(String image) { this.image = image; }
    public String getUid() { return uid; }
    public void setUid(String uid) { this.uid = uid; }
}
