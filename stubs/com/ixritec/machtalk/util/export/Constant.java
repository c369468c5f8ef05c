// Stand-in for the device-cloud SDK's exported constants: how a user signed in.
package com.ixritec.machtalk.util.export;

public class Constant {
    public enum USER_LOGIN_TYPE {
        NORMAL(1), WECHAT(2);

        private final int value;

        USER_LOGIN_TYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** The type with this number; NORMAL for an unknown one. */
        public static USER_LOGIN_TYPE valueOf(int value) {
            for (USER_LOGIN_TYPE t : values()) {
                if (t.value == value) {
                    return t;
                }
            }
            return NORMAL;
        }
    }
}
