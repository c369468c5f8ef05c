// Stand-in for the device-cloud SDK's attribute list of a device (or of a group's devices).
package com.ixritec.machtalk.bean.export;

import java.util.List;

public class DeviceAttributeInfo {
    private final List<DeviceAid> attrs;

    public DeviceAttributeInfo(List<DeviceAid> attrs) {
        this.attrs = attrs;
    }

    public List<DeviceAid> getAttrs() {
        return attrs;
    }
}
