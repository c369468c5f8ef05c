/*
 * Callback that receives a verification code taken from an SMS.
 */
package com.garrevan.base;

/**
 * Receives the verification code SmsMonitor found in an incoming SMS.
 */
public interface SmsListener {
    void onSmsReceived(String code);
}
