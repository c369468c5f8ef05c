// Stand-in for the web-cache SDK's string helper used by q: file extension comparison.
package com.youzan.spiderman.g;

public class n {
    /** Whether two extensions are the same, ignoring case; false for null. */
    public static boolean a(String ext, String other) {
        return ext != null && ext.equalsIgnoreCase(other);
    }
}
