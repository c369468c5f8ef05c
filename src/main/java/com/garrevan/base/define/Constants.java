/*
 * Static product values. The final keys never change. The mutable fields start from defaults and
 * are overwritten at startup. The storage paths are built once, when the class loads.
 */
package com.garrevan.base.define;

import android.os.Environment;

import java.io.File;

/**
 * App configuration: fixed product values, and the values CloudWindowApp reads from the manifest.
 */
public class Constants {
    public static final String APP_KEY = "evvavia-app";
    public static final String PRODUCT_ID = "1001";
    /**
     * Both fields start equal to PRODUCT_ID. They are plain static fields, so a later assignment
     * changes them for every reader.
     */
    public static String productName = PRODUCT_ID;
    public static String defaultConfig = PRODUCT_ID;

    /**
     * Resolved when the class is first touched, so the external storage path is read only once.
     * DATA_DIR is derived from it in the same pass and does not follow later changes to ROOT_DIR.
     */
    public static String ROOT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "garrevan";
    public static String DATA_DIR = ROOT_DIR + File.separator + "cloudWindow";

    /** Page the About screen shares and shows as a QR code. */
    public static String appUrl = "http://127.0.0.1:18360/v1/downloadApp/page";
    /** Share SDK settings; none configured, so About offers no share board. */
    public static Object shareConfig;
    public static boolean apModeEnabled = true;

    /**
     * These fields are zero, null or false until assigned. Only supportLanguage, weatherCityCode
     * and supportLocation start with a non-default value.
     */
    public static int platformId;
    public static int supportLanguage = 1;
    public static String appId;
    public static String categoryId;
    public static String appPrefix;
    public static String weatherCityCode = "101010100";
    public static String umengAppKey;
    public static String wxAppId;
    public static String wxAppKey;
    public static String qqAppId;
    public static String qqAppKey;
    public static String sinaAppId;
    public static String sinaAppKey;
    public static String appDownloadPageUrl;
    public static String appDownloadUrl;
    public static boolean supportAp;
    public static boolean interfaceLimit;
    public static boolean supportLocation = true;
    public static boolean useYouZanMall;
}
