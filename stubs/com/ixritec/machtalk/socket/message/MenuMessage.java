// Stand-in for the device-cloud SDK's menu command to a device (actsStart, actsPause, actsStop, actsStep).
package com.ixritec.machtalk.socket.message;

public class MenuMessage {
    private final String deviceId;
    private String cmd, step;

    public MenuMessage(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public String getStep() {
        return step;
    }

    public void setStep(String step) {
        this.step = step;
    }
}
