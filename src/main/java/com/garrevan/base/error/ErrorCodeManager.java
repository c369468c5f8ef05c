/*
 * Singleton that maps numeric cloud codes to fixed English text. String codes are trimmed and
 * parsed before the same lookup.
 */
package com.garrevan.base.error;

import java.util.HashMap;
import java.util.Map;

/**
 * Text for the error codes the cloud answers with; null for an unknown code.
 */
public class ErrorCodeManager {
    /**
     * Created at class load, so the map is filled once and only read afterwards.
     */
    private static final ErrorCodeManager instance = new ErrorCodeManager();
    private final Map<Integer, String> messages = new HashMap<Integer, String>();

    private ErrorCodeManager() {
        messages.put(-3003, "Request timed out");
        messages.put(-3004, "Connection error");
        messages.put(10001, "Server error, please try again later");
        messages.put(10003, "Please sign in again");
        messages.put(10010, "The user does not exist");
        messages.put(10011, "Wrong account or password");
        messages.put(10012, "The account already exists");
        messages.put(10020, "Wrong verification code");
        messages.put(10021, "The verification code has expired");
        messages.put(10040, "The device does not exist");
        messages.put(10041, "The device is bound to another account");
        messages.put(10042, "The device is offline");
        messages.put(10050, "The device did not connect to the router");
        messages.put(10051, "Wrong Wi-Fi password");
        messages.put(10076, "This is not a device code");
        messages.put(10179, "This brand and model were already reported");
    }

    public static ErrorCodeManager getInstance() {
        return instance;
    }

    public String getErrorMsg(int code) {
        // A code missing from the map returns null, not a generic text.
        return messages.get(code);
    }

    public String getErrorMsgByCode(String code) {
        try {
            // Surrounding spaces are trimmed, so " 10011 " finds the wrong-password text. A
            // non-number such as "abc" throws NumberFormatException, which is caught below.
            return code == null ? null : getErrorMsg(Integer.parseInt(code.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
