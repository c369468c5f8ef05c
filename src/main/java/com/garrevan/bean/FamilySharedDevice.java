/*
 * Parses one shared device from a JSON object; its fields are read-only after fromJson.
 */
package com.garrevan.bean;

import org.json.JSONObject;

/**
 * A device shared with a family member; shareTime in ms.
 */
public class FamilySharedDevice {
    private String deviceId, deviceName, modelId;
    private long shareTime;

    /** Keys: deviceId, deviceName, modelId, shareTime. */
    public static FamilySharedDevice fromJson(JSONObject o) {
        FamilySharedDevice d = new FamilySharedDevice();
        // The three ids stay null when their keys are missing.
        d.deviceId = o.optString("deviceId", null);
        d.deviceName = o.optString("deviceName", null);
        d.modelId = o.optString("modelId", null);
        // shareTime falls back to 0 when missing, which reads as the epoch if it is formatted as a
        // time.
        d.shareTime = o.optLong("shareTime");
        return d;
    }

    public String getDeviceId() { return deviceId; }
    public String getDeviceName() { return deviceName; }
    public String getModelId() { return modelId; }
    public long getShareTime() { return shareTime; }
}
