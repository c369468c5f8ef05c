/*
 * Process-wide store of device version info keyed by device id, read and written by any thread
 * through synchronized accessors. Entries are added or replaced by putVersionInfo and never
 * removed, so a lookup misses only until the first put for that id.
 */
package com.garrevan.base.cache;

import com.garrevan.base.domain.DeviceVersionInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Firmware version info per device id, filled by the version request.
 */
public class DeviceCache {
    /**
     * Created eagerly, so every caller of getInstance shares this one map.
     */
    private static final DeviceCache instance = new DeviceCache();
    private final Map<String, DeviceVersionInfo> versions = new HashMap<String, DeviceVersionInfo>();

    public static DeviceCache getInstance() {
        return instance;
    }

    /** null on a miss. */
    public synchronized DeviceVersionInfo getVersionInfo(String did) {
        return versions.get(did);
    }

    public synchronized void putVersionInfo(String did, DeviceVersionInfo info) {
        versions.put(did, info);
    }
}
