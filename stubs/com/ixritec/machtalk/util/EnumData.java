// Stand-in for the device-cloud SDK's enums of account and verification-code kinds.
package com.ixritec.machtalk.util;

public class EnumData {
    public enum UserType {
        PHONE
    }

    public enum ValCodeType {
        VALCODE_REGIST, VALCODE_RESET_PASSWORD, VALCODE_CHANGE_PHONE, VALCODE_BIND_PHONE
    }
}
