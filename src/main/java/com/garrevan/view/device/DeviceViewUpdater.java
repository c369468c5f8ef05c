/*
 * Uses the "as" map when present and otherwise the whole object. Each value is copied onto the
 * device as a string, so 26 becomes "26". One 9002 message with the device id then follows, even
 * when no attribute came.
 */
package com.garrevan.view.device;

import com.garrevan.base.core.MessageSender;
import com.garrevan.base.domain.DeviceInfo;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * Applies a status ({"as":{attr:value,...},"from":did}, or the bare attribute map) to a device
 * and tells the screens with message 9002 (obj: the deviceId).
 */
public class DeviceViewUpdater {
    public static void updateStatus(DeviceInfo device, JSONObject status) {
        JSONObject attrs = status.has("as") ? status.optJSONObject("as") : status;
        for (Iterator<String> it = attrs.keys(); it.hasNext(); ) {
            String key = it.next();
            device.setAttr(key, attrs.optString(key));
        }
        MessageSender.sendMsg(9002, device.getDeviceId());
    }
}
