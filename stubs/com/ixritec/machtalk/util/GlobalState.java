// Stand-in for the device-cloud SDK's shared state: the app context, the current user and the
// session token of the signed-in account.
package com.ixritec.machtalk.util;

import android.content.Context;

import com.ixritec.machtalk.bean.export.User;

public class GlobalState {
    public static Context context;
    public static User user = new User();
    /** Session token from the cloud's login, null while signed out. */
    public static volatile String token;
}
