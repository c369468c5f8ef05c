/*
 * Holds nothing: the constructor takes a context and keeps no state.
 */
package com.garrevan.garrevan.helper;

import android.content.Context;

/**
 * Device add helper of the scan screen; the scan screen only creates it.
 */
public class DeviceHelper {

    public DeviceHelper(Context context) {
    }
}
