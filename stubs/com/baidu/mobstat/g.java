// Stand-in for the Baidu statistics SDK's StatService: no statistics are collected or sent.
package com.baidu.mobstat;

import android.content.Context;

public class g {
    public static void b(int value) {
    }

    public static void a(int value) {
    }

    public static void a(Context context, int value) {
    }

    public static void a(Context context, SendStrategyEnum strategy, int interval, boolean wifiOnly) {
    }

    /** Page paused. */
    public static void d(Context context) {
    }

    /** Page resumed. */
    public static void e(Context context) {
    }
}
