// Stand-in for the device-cloud SDK's sign-in state of an account on this client.
package com.ixritec.machtalk.bean;

public class LoginStatus {
    private final boolean loggedIn, verified;

    public LoginStatus(boolean loggedIn, boolean verified) {
        this.loggedIn = loggedIn;
        this.verified = verified;
    }

    /** Signed in (holds a session). */
    public boolean isLoggedIn() {
        return loggedIn;
    }

    /** The push channel accepted the session. */
    public boolean isVerified() {
        return verified;
    }
}
