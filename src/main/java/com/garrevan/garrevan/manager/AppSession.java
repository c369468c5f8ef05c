/*
 * Static holder of the signed-in account, built on the SDK's current user object. setToken and
 * save push that object's fields into AppContext.loginUser and the database. logout clears the
 * same fields, replaces loginUser with an empty object, clears the stored row, and empties the
 * device and group caches. isLoggedIn reads the shared object, so it turns false as soon as logout
 * or an empty token runs.
 */
package com.garrevan.garrevan.manager;

import android.text.TextUtils;

import com.garrevan.base.data.DBUtil;
import com.garrevan.base.data.GroupManager;
import com.garrevan.base.domain.UserInfo;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.LogUtil;
import com.garrevan.garrevan.service.DeviceService;
import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.machtalk.bean.export.User;
import com.ixritec.machtalk.util.GlobalState;
import com.ixritec.machtalk.util.export.Constant;

/**
 * The signed-in account. user is the SDK's current user; its password holds the encrypted password
 * the account signs in with (the stored sign-in), and it is kept in AppContext.loginUser and the
 * USER table so a restart keeps the sign-in.
 */
public class AppSession {
    private static final String TAG = "AppSession";
    /**
     * Taken once when the class loads; every method reads and changes this one object.
     */
    public static User user = MachtalkSDK.getCurrentUser();

    public static boolean isLoggedIn() {
        // Both an open id and a stored password are needed, so setToken(null) alone signs the
        // account out while the open id remains.
        return !TextUtils.isEmpty(user.getOpenId()) && !TextUtils.isEmpty(user.getPassword());
    }

    /** Replaces the stored sign-in; null or "" leaves the account signed out. */
    public static void setToken(String token) {
        user.setPassword(token);
        save();
    }

    /** The cloud session of this run, sent as the "token" header of requests. */
    public static String getToken() {
        return GlobalState.token;
    }

    /** Copies user into AppContext.loginUser and the USER table. */
    public static void save() {
        // loginUser is updated in place, so every holder of that object sees the new values. Only
        // the fields listed here are copied.
        UserInfo u = AppContext.loginUser;
        u.setUid(user.getOpenId());
        u.setUsername(user.getUsername());
        u.setLoginName(user.getLoginName());
        u.setNickname(user.getNickname());
        u.setTelephone(user.getTelephone());
        u.setPassword(user.getPassword());
        u.setAvatar(user.getAvatar());
        u.setSubscribe(user.getSubscribe());
        u.setEmail(user.getEmail());
        u.setType(user.getType());
        DBUtil.getInstance().saveUser(u);
    }

    /** Ends the session: drops the connection, forgets the user, its devices and groups. */
    public static void logout(String reason) {
        LogUtil.info(TAG, "logout " + reason);
        MachtalkSDK.getMessageManager().disconnectAllConnections();
        user.setUid(null);
        user.setOpenId(null);
        user.setUsername(null);
        user.setLoginName(null);
        user.setNickname(null);
        user.setTelephone(null);
        user.setPassword(null);
        user.setAvatar(null);
        user.setSubscribe(null);
        user.setEmail(null);
        user.setType(Constant.USER_LOGIN_TYPE.NORMAL);
        // A new empty UserInfo replaces the old one instead of clearing it, so code still holding
        // the old object keeps its values.
        AppContext.loginUser = new UserInfo();
        DBUtil.getInstance().clearUser();
        // Emptying the device and group caches keeps the next account from seeing this account's
        // lists.
        DeviceService.getInstance().clear();
        GroupManager.getInstance().clear();
    }
}
