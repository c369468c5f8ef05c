/*
 * Device record parsed from a cloud JSON object. fromJson maps each key to a field, and the attrs
 * object becomes the mutable status that setAttr updates in place. The rest are plain accessors.
 */
package com.garrevan.base.domain;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One device of the signed-in user. getStatus() holds its attributes (key → value) and is never null.
 */
public class DeviceInfo {
    private String deviceId, name, modelId, model, modelName, iconName, iconUrl, key, time, deviceType;
    private boolean online, virtual;
    /**
     * Starts as an empty object, so status is usable even for devices built by hand or sent
     * without attrs.
     */
    private JSONObject status = new JSONObject();

    /** Reads the keys the cloud sends: did, name, modelId, model, modelName, icon, iconUrl, key, time, type, online, virtual, attrs. */
    public static DeviceInfo fromJson(JSONObject o) {
        DeviceInfo d = new DeviceInfo();
        // A missing key leaves the field null because null is the fallback passed to optString.
        d.deviceId = o.optString("did", null);
        d.name = o.optString("name", null);
        d.modelId = o.optString("modelId", null);
        d.model = o.optString("model", null);
        d.modelName = o.optString("modelName", null);
        d.iconName = o.optString("icon", null);
        d.iconUrl = o.optString("iconUrl", null);
        d.key = o.optString("key", null);
        d.time = o.optString("time", null);
        d.deviceType = o.optString("type", null);
        // A missing key yields false for both online and virtual.
        d.online = o.optBoolean("online");
        d.virtual = o.optBoolean("virtual");
        // attrs is adopted by reference, not copied, so setAttr writes into the very object the
        // caller passed. Without attrs the fresh empty object is kept, which is why getStatus
        // never returns null.
        JSONObject attrs = o.optJSONObject("attrs");
        if (attrs != null) {
            d.status = attrs;
        }
        return d;
    }

    public JSONObject getStatus() { return status; }

    /**
     * Writes into status, so the value appears in getStatus(). A second put with the same key
     * replaces the earlier value.
     */
    public void setAttr(String k, String v) {
        try {
            status.put(k, v);
        } catch (JSONException e) {
            // only a null key fails
        }
    }

    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getModelId() { return modelId; }
    public void setModelId(String modelId) { this.modelId = modelId; }
    public String getModel() { return model; }
    public void setModel(String model) { this.model = model; }
    public String getModelName() { return modelName; }
    public void setModelName(String modelName) { this.modelName = modelName; }
    public String getIconName() { return iconName; }
    public void setIconName(String iconName) { this.iconName = iconName; }
    public String getIconUrl() { return iconUrl; }
    public void setIconUrl(String iconUrl) { this.iconUrl = iconUrl; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getTime() { return time; }
    public void setTime(String time) { this.time = time; }
    public String getDeviceType() { return deviceType; }
    public void setDeviceType(String deviceType) { this.deviceType = deviceType; }
    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    public boolean isVirtual() { return virtual; }
    public void setVirtual(boolean virtual) { this.virtual = virtual; }
}
