// Stand-in for the device-cloud SDK's description of one device attribute: type 1 number,
// 2 switch, 5 enum (vs: value -> text); cond 1 usable in conditions, 2 in actions, 3 both.
package com.ixritec.machtalk.bean.export;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class DeviceAid {
    private final int aid, type, cond, readOnly;
    private final String name;
    private final long min, max;
    private final Map<String, String> vs = new LinkedHashMap<String, String>();

    /** Keys: aid, name, type, cond, readOnly, min, max, vs. */
    public DeviceAid(JSONObject o) {
        aid = o.optInt("aid");
        name = o.optString("name");
        type = o.optInt("type");
        cond = o.optInt("cond");
        readOnly = o.optInt("readOnly");
        min = o.optLong("min");
        max = o.optLong("max");
        JSONObject values = o.optJSONObject("vs");
        for (Iterator<String> it = values == null ? null : values.keys(); it != null && it.hasNext(); ) {
            String k = it.next();
            vs.put(k, values.optString(k));
        }
    }

    public int getAid() {
        return aid;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public int getCond() {
        return cond;
    }

    public int getReadOnly() {
        return readOnly;
    }

    public long getMin() {
        return min;
    }

    public long getMax() {
        return max;
    }

    public Map<String, String> getVs() {
        return vs;
    }
}
