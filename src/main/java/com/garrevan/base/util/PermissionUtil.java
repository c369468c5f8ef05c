/*
 * Checks and requests Android runtime permissions through the AndroidX compatibility helpers. Each
 * request method uses its own request code, so the activity's onRequestPermissionsResult can tell
 * which request an answer belongs to.
 */
package com.garrevan.base.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Runtime permissions. Request codes: 1 storage, 2 a single permission, 4 location.
 */
public class PermissionUtil {
    public static boolean hasPermission(Context context, String permission) {
        // True only when the permission is granted right now; a denied permission and one never
        // asked for both give false.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(Activity activity, String permission) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, 2);
    }

    /** Storage read and write (the splash screen waits for both). */
    public static void requestPermission(Activity activity) {
        // Both storage permissions go in one request, so a single answer with code 1 carries both
        // results.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
    }

    public static void requestLocationPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION}, 4);
    }
}
