// Stand-in for the scene SDK's action of a smart scene: type 4 sets a device attribute (dvid) to
// value; delay is in seconds.
package com.ixritec.scene.bean;

public class SmartSceneAction {
    private int type, dvid, deviceTypeId, delay;
    private String deviceId, value, gid, buyAddress, deviceName, modelName, deviceValueName, fileId, enumValue;

    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public int getDelay() { return delay; }
    public void setDelay(int delay) { this.delay = delay; }
    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
    public int getDvid() { return dvid; }
    public void setDvid(int dvid) { this.dvid = dvid; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
    public int getDeviceTypeId() { return deviceTypeId; }
    public void setDeviceTypeId(int deviceTypeId) { this.deviceTypeId = deviceTypeId; }
    public String getGid() { return gid; }
    public void setGid(String gid) { this.gid = gid; }
    public String getDeviceValueName() { return deviceValueName; }
    public void setDeviceValueName(String deviceValueName) { this.deviceValueName = deviceValueName; }
    public void setBuyAddress(String buyAddress) { this.buyAddress = buyAddress; }
    public void setDeviceName(String deviceName) { this.deviceName = deviceName; }
    public void setModelName(String modelName) { this.modelName = modelName; }
    public void setFileId(String fileId) { this.fileId = fileId; }
    public String getEnumValue() { return enumValue; }
    public void setEnumValue(String enumValue) { this.enumValue = enumValue; }
}
