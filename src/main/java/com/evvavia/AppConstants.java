/*
 * Groups app-wide constants; Broadcasts holds the SEND_MSG_ACTION intent action string.
 */
package com.evvavia;

public final class AppConstants {

    /**
     * 广播
     */
    public static final class Broadcasts {

        public static final String SEND_MSG_ACTION = "com.evvavia.SEND_MSG";

    }
}
