/*
 * Builds every endpoint from one chosen server pair. select() fills the static fields; until it
 * runs they stay null and loginPort stays 0.
 */
package com.garrevan.base.define;

/**
 * Server addresses. A server is {api address, "loginHost:loginPort"}; both languages use the
 * cloud on this machine.
 */
public class ServerConfig {
    public static final String[] defaultLanguageServer = {"http://127.0.0.1:18360", "127.0.0.1:18361"};
    public static final String[] otherLanguageServer = defaultLanguageServer;

    public static String apiAddress;
    public static String serverUrl;
    public static String baseUrl;
    public static String apiUrl;
    public static String userUrl;
    public static String deviceUrl;
    public static String appUrl;
    public static String infoUrl;
    public static String familyUrl;
    public static String deviceRuleUrl;
    public static String loginHost;
    public static int loginPort;

    public static void select(String[] server) {
        apiAddress = server[0];
        serverUrl = apiAddress;
        baseUrl = apiAddress + "/v1";
        apiUrl = baseUrl;
        userUrl = baseUrl + "/user";
        deviceUrl = baseUrl + "/device";
        appUrl = baseUrl + "/app";
        infoUrl = baseUrl + "/info";
        familyUrl = baseUrl + "/family";
        deviceRuleUrl = baseUrl + "/deviceRule";
        // A second element with no colon, or with a non-numeric port, throws here. By then the URL
        // fields are already updated.
        String[] login = server[1].split(":");
        loginHost = login[0];
        loginPort = Integer.parseInt(login[1]);
    }
}
