// Stand-in for the device-cloud SDK's device group sent to the cloud (id and device ids).
package com.ixritec.machtalk.bean.export;

import java.util.List;

public class Group {
    private int id;
    private List<String> dids;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public List<String> getDids() {
        return dids;
    }

    public void setDids(List<String> dids) {
        this.dids = dids;
    }
}
