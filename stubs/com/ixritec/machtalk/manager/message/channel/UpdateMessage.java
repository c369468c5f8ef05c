// Stand-in for the device-cloud SDK's firmware-update message for one device.
package com.ixritec.machtalk.manager.message.channel;

import org.json.JSONObject;

import java.io.Serializable;

public class UpdateMessage implements Serializable {
    private String from, newVersion, info, name;
    private int otaType, cancel;

    public UpdateMessage() {
    }

    /** A pushed "update" event: from (the device id), name, newVersion, info, cancel (1 = may be put off). */
    public UpdateMessage(JSONObject o) {
        from = o.optString("from");
        name = o.optString("name");
        newVersion = o.optString("newVersion");
        info = o.optString("info");
        cancel = o.optInt("cancel");
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getNewVersion() {
        return newVersion;
    }

    public String getInfo() {
        return info;
    }

    public String getName() {
        return name;
    }

    public int getOtaType() {
        return otaType;
    }

    public void setOtaType(int otaType) {
        this.otaType = otaType;
    }

    public int getCancel() {
        return cancel;
    }
}
