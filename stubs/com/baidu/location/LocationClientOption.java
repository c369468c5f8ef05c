// Stand-in for the Baidu location SDK's request options: kept as set.
package com.baidu.location;

/**
 * Each setter here only stores its argument in a package-private field, and the class has no
 * getters; the Baidu SDK's class also lets callers read these options back.
 */
public class LocationClientOption {
    public enum LocationMode { Hight_Accuracy }

    LocationMode locationMode;
    String coorType;
    int scanSpan;
    boolean needAddress, needLocationDescribe, needDeviceDirect, locationNotify, ignoreKillProcess,
            needPoiList, ignoreCacheException, openGps, needAltitude;

    public void setLocationMode(LocationMode mode) { locationMode = mode; }
    public void setCoorType(String type) { coorType = type; }
    public void setScanSpan(int millis) { scanSpan = millis; }
    public void setIsNeedAddress(boolean b) { needAddress = b; }
    public void setIsNeedLocationDescribe(boolean b) { needLocationDescribe = b; }
    public void setNeedDeviceDirect(boolean b) { needDeviceDirect = b; }
    public void setLocationNotify(boolean b) { locationNotify = b; }
    public void setIgnoreKillProcess(boolean b) { ignoreKillProcess = b; }
    public void setIsNeedLocationPoiList(boolean b) { needPoiList = b; }
    public void SetIgnoreCacheException(boolean b) { ignoreCacheException = b; }
    public void setOpenGps(boolean b) { openGps = b; }
    public void setIsNeedAltitude(boolean b) { needAltitude = b; }
}
