/*
 * Singleton cache of the user's device list. loadDevices fetches the list with a blocking cloud
 * call and swaps in a new list, and remove and clear swap in new lists too. getDevice searches the
 * cached list, while findDevice asks the cloud for one device without adding it. Within this class
 * a published list is never changed, only replaced, so a list already returned by getDevices stays
 * as it was.
 */
package com.garrevan.garrevan.service;

import com.garrevan.base.domain.DeviceInfo;
import com.garrevan.base.util.LogUtil;
import com.ixritec.machtalk.MachtalkSDK;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user's devices as the cloud lists them. Pushed status updates change the
 * DeviceInfo objects in place (ClientMsgListener).
 */
public class DeviceService {
    private static final String TAG = "DeviceService";
    private static final DeviceService instance = new DeviceService();
    /**
     * volatile, so a list swapped in on a background thread is seen by other threads.
     */
    private volatile List<DeviceInfo> devices = new ArrayList<DeviceInfo>();

    public static DeviceService getInstance() {
        return instance;
    }

    /** The device of the list, or null. */
    public DeviceInfo getDevice(String deviceId) {
        for (DeviceInfo d : devices) {
            // Entries without an id never match, and a null deviceId matches nothing.
            if (d.getDeviceId() != null && d.getDeviceId().equals(deviceId)) {
                return d;
            }
        }
        return null;
    }

    /** Asks the cloud for a device the list does not hold (call off the main thread); null when unknown. */
    public DeviceInfo findDevice(String deviceId) {
        try {
            JSONObject reply = MachtalkSDK.getRequestManager().call("/v1/device/info", new JSONObject().put("did", deviceId));
            JSONObject device = reply.optJSONObject("device");
            // A reply without a "device" object gives null, the same as a failed call.
            return device == null ? null : DeviceInfo.fromJson(device);
        } catch (Exception e) {
            LogUtil.error(TAG, "findDevice: " + e);
            return null;
        }
    }

    public List<DeviceInfo> getDevices() {
        return devices;
    }

    /** Reloads the list from the cloud (blocking; call off the main thread). False when it failed. */
    public boolean loadDevices() {
        try {
            JSONObject reply = MachtalkSDK.getRequestManager().call("/v1/device/list", new JSONObject());
            JSONArray array = reply.optJSONArray("devices");
            // A reply counts only with code 0 and a "devices" array; a missing code reads as -1
            // and fails. On any failure the previous list stays in place.
            if (reply.optInt("code", -1) != 0 || array == null) {
                LogUtil.error(TAG, "loadDevices: " + reply);
                return false;
            }
            // The new list is filled completely before it replaces the old one, so a parse error
            // midway leaves the previous list untouched.
            List<DeviceInfo> list = new ArrayList<DeviceInfo>();
            for (int i = 0; i < array.length(); i++) {
                list.add(DeviceInfo.fromJson(array.getJSONObject(i)));
            }
            devices = list;
            return true;
        } catch (Exception e) {
            LogUtil.error(TAG, "loadDevices: " + e);
            return false;
        }
    }

    public void remove(String deviceId) {
        // A copy is changed and then published, so readers still holding the old list are
        // unaffected.
        List<DeviceInfo> list = new ArrayList<DeviceInfo>(devices);
        list.remove(getDevice(deviceId));
        devices = list;
    }

    public void clear() {
        devices = new ArrayList<DeviceInfo>();
    }
}
