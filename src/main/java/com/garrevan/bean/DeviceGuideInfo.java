/*
 * Holds one add-guide page parsed from JSON by fromJson; the fields are only read after that.
 */
package com.garrevan.bean;

import org.json.JSONObject;

/**
 * One page of a device's add guide: its order, HTML text and image URL.
 */
public class DeviceGuideInfo {
    private int index;
    private String desc, image;

    /** Keys: index, desc, image. */
    public static DeviceGuideInfo fromJson(JSONObject o) {
        DeviceGuideInfo g = new DeviceGuideInfo();
        // Missing keys give 0 for index and "" for the texts, never null.
        g.index = o.optInt("index");
        g.desc = o.optString("desc");
        g.image = o.optString("image");
        return g;
    }

    public int getIndex() { return index; }
    public String getDesc() { return desc; }
    public String getImage() { return image; }
}
