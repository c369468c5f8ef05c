/*
 * Listens for incoming SMS through a receiver registered at runtime and hands verification-code
 * messages to a SmsListener. register and unregister pair up through the receiver and registered
 * fields, so repeated calls of either do nothing extra. For each broadcast the PDUs are joined
 * into one body and one sender string, and the body reaches the listener only when it has a 【...】
 * tag and contains 验证码. The class also holds two string helpers for matching and cutting text.
 */
package com.garrevan.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.garrevan.base.util.LogUtil;

import java.util.regex.Pattern;

/**
 * 短信监听管理类
 */
public class SmsMonitor {

    private static final String TAG = "SmsMonitor";

    private static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";

    public Context context;

    public HFSmsReceiver receiver;

    public long lastCheckTime;
    
    public long lastSmsTime;
    
    boolean registered = false;
    
    SmsListener listener;
    
    public class HFSmsReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            
            LogUtil.info(TAG, "receive broadcast action=" + intent.getAction());
            
            // equalsIgnoreCase limits parsing to the SMS_RECEIVED action; any other action is only
            // logged.
            if (SMS_RECEIVED_ACTION.equalsIgnoreCase(intent.getAction())) {
                handleSmsIntent(intent);
            }
        }

        /**
         * Stops the current ordered broadcast from reaching lower-priority receivers; it only has
         * effect while onReceive is running.
         */
        public void abortSmsBroadcast(){
            abortBroadcast();
        }
    }
    
    public SmsMonitor (Context context) {
        this.context = context;
    }

    public void release(){
        
    }
    
    /**
     * Calls unregisterReceiver only after a successful register, then clears both fields so
     * register can run again.
     */
    public void unregister() {
        LogUtil.info(TAG, "Unregister listener ");
        if (receiver != null && registered) {
            context.unregisterReceiver(receiver);
        }
        receiver = null;
        registered = false;
    }
    
    public void setListener(SmsListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing while a receiver exists; priority Integer.MAX_VALUE places this receiver as
     * early as the system allows in the ordered SMS broadcast.
     */
    public void register() {
        if (receiver == null && !registered) {
            IntentFilter intentFilter = new IntentFilter(SMS_RECEIVED_ACTION);
            intentFilter.setPriority(Integer.MAX_VALUE);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new HFSmsReceiver();
            LogUtil.debug(TAG, "start sms receiver ");
            context.registerReceiver(receiver, intentFilter);
            registered = true;
        }
    }
    
    private void handleSmsIntent(Intent intent){
        String content = "";
        String address = "";
        SmsMessage[] messages = null;
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // Each PDU is one part of a possibly multi-part message; parts are decoded in order
            // and their bodies concatenated, so a split text is checked as one string.
            Object[] pdus = (Object[]) bundle.get("pdus");
            messages = new SmsMessage[pdus.length];
            for (int i = 0; i < messages.length; i++) {
                messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
            }
            for (SmsMessage msg : messages) {
                content += msg.getDisplayMessageBody();
                address += msg.getDisplayOriginatingAddress();
            }

            address = normalizePhoneNumber(address);
            LogUtil.info(TAG, "Sms message:"+address);

            // The listener fires only when the text has a 【...】 tag and contains 验证码. "." also
            // matches line breaks, so a body with a newline passes this check. setListener must
            // be called before a matching SMS arrives.
            String extRegex = ".*(【.+】){1}.*";
            // 匹配发送人和 验证码关键词
            boolean hasExt = Pattern.compile(extRegex, Pattern.DOTALL).matcher(content).matches();
            int index = content.indexOf("验证码");

            if (hasExt && index >= 0) {
                listener.onSmsReceived(content);
            }
        }
    }

    /**
     * Returns false for a null url or a null or empty list, otherwise true at the first entry that
     * matches under the chosen mode.
     */
    public boolean containsAnyMatch(String[] listToMatch, String url, boolean ignoreCase) {
        if (url == null || listToMatch == null  || listToMatch.length == 0) {
            return false;
        }
        
        for (String match : listToMatch) {
            if (ignoreCase) {
                if (url.startsWith(match))
                    return true;
            } else {
                if (url.indexOf(match) != -1) 
                    return true;
            }
        }

        return false;
    }

    /**
     * Returns null for null content and the whole content when a delimiter is not found; a[b]c
     * with [ and ] gives b, with only [ gives b]c, and the right delimiter is searched after the
     * left, so x]a[b]c still gives b.
     */
    public String extractBetween(String content, String left, String right) {
        String result = null;
        if (content == null) {
            return result;
        }

        result = content;
        if (left == null && right == null) {
            return result;
        }

        if (left != null && right == null) {
            int i = content.indexOf(left);
            if (i >= 0) {
                result = result.substring(i + left.length());
            }
        }

        if (left == null && right != null) {
            int i = content.indexOf(right);
            if (i >= 0) {
                result = result.substring(0, i);
            }
        }

        if (left != null && right != null) {
            int start = content.indexOf(left);
            if (start >= 0) {
                int end = content.indexOf(right, start + left.length());
                if (end >= 0) {
                    result = result.substring(start + left.length(), end);
                }
            }
        }

        return result;
    }
    
    /**
     * Cuts after the first 86 when the number starts with +86, 0086, 086 or 86, so +8613912345678
     * becomes 13912345678; other numbers and null pass unchanged.
     */
    private String normalizePhoneNumber(String source) {
        if (source != null) {
            if (source.startsWith("+86") || source.startsWith("0086") || source.startsWith("086") || source.startsWith("86")) {
                source = source.substring(source.indexOf("86") + 2);
            }
        }
        return source;
    }

}
