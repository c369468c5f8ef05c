// Stand-in for the device-cloud SDK's server addresses (set by MachtalkSDK.resetServer).
package com.ixritec.machtalk.util;

public class Server {
    /** HTTP API address, e.g. "http://127.0.0.1:18360". */
    public static String api;
    public static String loginAddr;
    public static int loginPort;
}
