/*
 * Read-only firmware version record. fromJson is the only way to fill it, since the class has no
 * setters.
 */
package com.garrevan.base.domain;

import org.json.JSONObject;

/**
 * Firmware versions of one device: versionName is the running one; upgradeVersion is non-empty when
 * an upgrade exists, and version/info/url describe it.
 */
public class DeviceVersionInfo {
    /**
     * Every field stays null when the object is built outside fromJson, or when its key is absent
     * from the JSON.
     */
    private String versionName, upgradeVersion, version, info, url;

    /** Keys: versionName, upgradeVersion, version, info, url (missing ones stay null). */
    public static DeviceVersionInfo fromJson(JSONObject o) {
        DeviceVersionInfo v = new DeviceVersionInfo();
        v.versionName = o.optString("versionName", null);
        // Only this field signals an upgrade. version, info and url are read either way.
        v.upgradeVersion = o.optString("upgradeVersion", null);
        v.version = o.optString("version", null);
        v.info = o.optString("info", null);
        v.url = o.optString("url", null);
        return v;
    }

    public String getVersionName() { return versionName; }
    public String getUpgradeVersion() { return upgradeVersion; }
    public String getVersion() { return version; }
    public String getInfo() { return info; }
    public String getUrl() { return url; }
}
