/*
 * Process-wide static fields that screens read and write directly. Nothing here synchronizes
 * access to them.
 */
package com.garrevan.base.util;

import android.app.Application;
import android.content.Context;

import com.garrevan.base.domain.AppVersionInfo;
import com.garrevan.base.domain.UserInfo;

import java.util.Locale;

/**
 * App-wide state shared by the screens.
 */
public class AppContext {
    /**
     * Must be set before GlobalInit.init, PrefsHelper or FileUtils.getDrawable run.
     */
    public static Application application;
    /** The activity last resumed, else the application. */
    public static Context context;
    /** The signed-in user; a guest has empty fields. Set by GlobalInit. */
    public static UserInfo loginUser;
    public static boolean serverConnected;
    /** The newer app release the server offers, or null. */
    public static AppVersionInfo upgradeInfo;
    /** Source of the firmware update whose progress closes the screen that started it. */
    public static String updateFrom;
    public static String currentDeviceId;

    /**
     * Flags default to false, except the four given true here.
     */
    public static boolean closeDialogOnFailure = true;
    public static boolean needReload;
    public static boolean immersionEnabled = true;
    public static boolean useImmersionBar = true;
    public static boolean activityCreating;
    public static boolean needLogin;
    public static boolean dialogPending;
    public static boolean waitingInstallPermission;
    public static boolean loginByPhone = true;
    public static boolean isSplashStarted;
    public static boolean isForceLogout;

    /**
     * Reads the default locale on each call instead of caching it.
     */
    public static Locale getLocale() {
        return Locale.getDefault();
    }
}
