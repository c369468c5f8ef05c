/*
 * Wraps one Baidu LocationClient shared by all instances: the first constructor call creates it
 * with the cached default option, and later instances reuse it. Listeners, start, stop and single
 * requests are delegated to that client. setOption replaces the client's option and stops the
 * client first. Every method that uses the client, including the static setOption, needs a
 * constructor to have run.
 */
package com.garrevan.base;

import android.content.Context;
import android.webkit.WebView;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.LocationClientOption.LocationMode;

public class LocationHelper {

    /**
     * Static, so every LocationHelper and the static setOption act on the same client.
     */
    private static LocationClient locationClient;
    private Object lock = new Object();

    private static LocationClientOption defaultOption;
    private static LocationClientOption customOption;

    public LocationHelper(Context context) {
        synchronized (lock) {
            if (null == locationClient) {
                locationClient = new LocationClient(context);
                // The default option is applied only when the client is first created, so later
                // constructors don't overwrite an option set through setOption.
                locationClient.setLocOption(createDefaultOption());
            }
        }
    }

    /**
     * 注册定位事件监听
     */
    public boolean registerListener(BDAbstractLocationListener listener) {
        boolean isSuccess = false;
        // Returns false for a null listener without touching the client.
        if (listener != null) {
            locationClient.registerLocationListener(listener);
            isSuccess = true;
        }
        return isSuccess;
    }

    /**
     * 注销定位事件监听
     */
    public void unregisterListener(BDAbstractLocationListener listener) {
        if (listener != null) {
            locationClient.unRegisterLocationListener(listener);
        }
    }

    /**
     * 获取自定义参数
     */
    public LocationClientOption getOption() {
        // Lazily creates an empty option that is not applied to the client until it is passed to
        // setOption.
        if (null == customOption) {
            customOption = new LocationClientOption();
        }
        return customOption;
    }

    /**
     * 获取SDK版本
     */
    public String getVersion() {
        String version = null;
        if (null !=locationClient ) {
            version = locationClient.getVersion();
        }
        return version;
    }

    public boolean isStarted() {
        return locationClient.isStarted();
    }

    /**
     * 判断网络环境下是否开启热点定位
     */
    public boolean isHotSpotEnabled() {
        return locationClient.requestHotSpotState();
    }

    /**
     * 发起定位请求
     */
    public void requestLocation() {
        if (null != locationClient) {
            locationClient.requestLocation();
        }
    }

    /**
     * 启动定位
     */
    public void start() {
        synchronized (lock) {
            // Skips start when the client is already running, so repeated calls do not restart it.
            if (null != locationClient && !locationClient.isStarted()) {
                locationClient.start();
            }
        }
    }

    /**
     * 停止定位服务
     */
    public void stop() {
        synchronized (lock) {
            if (null != locationClient) {
                locationClient.stop();
            }
        }
    }

    /**
     * 设置自定义参数
     */
    public static boolean setOption(LocationClientOption option) {
        boolean isSuccess = false;
        if (option != null) {
            // Because the client is stopped first, the new option takes effect only after start is
            // called again.
            if (locationClient.isStarted()) {
                locationClient.stop();
            }
            customOption = option;
            locationClient.setLocOption(option);
            isSuccess = true;
        }
        return isSuccess;
    }

    public LocationClientOption createDefaultOption() {
        if (null == defaultOption) {
            defaultOption = new LocationClientOption();
            // Requests high accuracy mode, bd09ll coordinates, a 3000 ms repeat interval, address,
            // description and POI details, with GPS enabled. The option is built once and cached
            // statically, so every caller gets this same object.
            defaultOption.setLocationMode(LocationMode.Hight_Accuracy);
            defaultOption.setCoorType("bd09ll");
            defaultOption.setScanSpan(3000);
            defaultOption.setIsNeedAddress(true);
            defaultOption.setIsNeedLocationDescribe(true);
            defaultOption.setNeedDeviceDirect(false);
            defaultOption.setLocationNotify(false);
            defaultOption.setIgnoreKillProcess(true);
            defaultOption.setIsNeedLocationDescribe(true);
            defaultOption.setIsNeedLocationPoiList(true);
            defaultOption.SetIgnoreCacheException(false);
            defaultOption.setOpenGps(true);
            defaultOption.setIsNeedAltitude(false);
        }
        return defaultOption;
    }

    /**
     * 启用WebView辅助定位
     */
    public void enableAssistantLocation(WebView webView) {
        if (null != locationClient) {
            locationClient.enableAssistantLocation(webView);
        }

    }

    public void disableAssistantLocation() {
        if (null != locationClient) {
            locationClient.disableAssistantLocation();
        }
    }

}
