/*
 * Singleton whose check sends one status query for all devices and returns at once; the results
 * reach the app later as pushes.
 */
package com.garrevan.view.manager;

import com.ixritec.machtalk.MachtalkSDK;

/**
 * Asks the cloud for the status of every device; the answers arrive as status pushes.
 */
public class DeviceStatusChecker {
    private static final DeviceStatusChecker instance = new DeviceStatusChecker();

    public static DeviceStatusChecker getInstance() {
        return instance;
    }

    public void check() {
        MachtalkSDK.getMessageManager().queryAllDevStatus();
    }
}
