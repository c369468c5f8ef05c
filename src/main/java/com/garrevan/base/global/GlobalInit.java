/*
 * Startup step that points the shared context at the application and loads the stored user.
 */
package com.garrevan.base.global;

import com.garrevan.base.data.DBUtil;
import com.garrevan.base.domain.UserInfo;
import com.garrevan.base.util.AppContext;

/**
 * Main-process start: the app context and the stored user (a guest when none is stored).
 */
public class GlobalInit {
    /**
     * AppContext.application must be set first. After this runs, loginUser is never null.
     */
    public static void init() {
        AppContext.context = AppContext.application;
        UserInfo user = DBUtil.getInstance().loadUser();
        AppContext.loginUser = user != null ? user : new UserInfo();
    }
}
