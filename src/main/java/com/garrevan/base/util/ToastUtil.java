/*
 * Collects static helpers used across the app: toasts and string lookups through the application
 * held in AppContext, unit and time formatting, JSON building and parsing, and input checks and
 * filters for edit fields. It also holds hashing, encryption and signing that return text as hex
 * or Base64. Crypto failures from the platform are rethrown unchecked, while most other failures
 * give null or an empty value.
 */
package com.garrevan.base.util;

import android.Manifest;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.garrevan.base.core.AppManager;
import com.garrevan.base.error.ErrorCodeManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Toasts and small text, input, format and crypto helpers.
 */
public class ToastUtil {
    public static void showToast(int resId) {
        // Uses the application kept in AppContext, so it works without an activity but needs
        // AppContext.application set first.
        showToast(AppContext.application, resId);
    }

    public static void showToast(String text) {
        showToast(AppContext.application, text);
    }

    public static void showToast(Context context, int resId) {
        showToast(context, resId, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, int resId, int duration) {
        Toast.makeText(context, resId, duration).show();
    }

    public static String getString(int resId, Object... args) {
        return AppContext.application.getString(resId, args);
    }

    public static String getErrorMessage(int code) {
        return ErrorCodeManager.getInstance().getErrorMsg(code);
    }

    public static int dpToPx(Context context, int dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 10 dp at density 2.75 is 27.5,
        // and plus 0.5 it truncates to 28 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static String formatTime(long time, String pattern) {
        // A new formatter is made on each call because SimpleDateFormat keeps mutable state and is
        // not thread-safe; time is in epoch milliseconds.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    public static void setImageDrawable(ImageView view, Drawable drawable) {
        view.setImageDrawable(drawable);
    }

    /** {"k0":v0,...} as a string. */
    public static String toJson(String[] keys, Object[] values) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keys.length; i++) {
                // Values are matched to keys by index. Extra values are ignored, fewer values than
                // keys throws, and a null value leaves its key out of the result.
                json.put(keys[i], values[i]);
            }
        } catch (JSONException e) {
            // On a rejected key or value, the object built so far is still returned.
            LogUtil.error("ToastUtil", e.getMessage());
        }
        return json.toString();
    }

    /**
     * The category list of a product file {"data":[{"children":[...]}]}: level 0 is "data", each
     * further level the children of the first entry. Null when the text does not have that form.
     */
    public static JSONArray parseJsonArray(String json, int level) {
        if (json == null) {
            return null;
        }
        try {
            JSONArray array = new JSONObject(json).getJSONArray("data");
            // Level 2, for example, returns data[0].children[0].children; an empty array or a
            // missing key on the way throws JSONException, which gives null.
            for (int i = 0; i < level; i++) {
                array = array.getJSONObject(0).getJSONArray("children");
            }
            return array;
        } catch (JSONException e) {
            return null;
        }
    }

    /** The trimmed text, or null when it is empty. */
    public static String getText(EditText edit) {
        String text = edit.getText().toString().trim();
        // Input of only whitespace counts as empty, so "  " also gives null.
        return text.isEmpty() ? null : text;
    }

    /** The SIM's phone number, or null when unknown or not permitted. */
    public static String getSavedPhone(Context context) {
        if (!PermissionUtil.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            return null;
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The number may still be null or empty when the SIM does not store it, and a
            // SecurityException from the system also gives null.
            return tm == null ? null : tm.getLine1Number();
        } catch (SecurityException e) {
            return null;
        }
    }

    /** A mainland mobile number: 11 digits starting 1[3-9], optionally after 86 or +86. */
    public static boolean isPhoneNumber(String phone) {
        // matches needs the whole string to fit, so spaces, dashes or a 0086 prefix fail, while 86
        // without the plus is accepted.
        return phone != null && phone.matches("(\\+?86)?1[3-9]\\d{9}");
    }

    /** Letters and digits only. */
    public static boolean isValidPassword(String pwd) {
        return pwd != null && pwd.matches("[A-Za-z0-9]+");
    }

    /** Type 1 (passwords) keeps letters and digits; other types keep letters, digits and spaces. */
    public static String filterInput(String text, int type) {
        // \p{L} and \p{N} are Unicode classes, so non-Latin letters survive other types but not
        // type 1: "a b-c" gives "abc" for type 1 and "a bc" otherwise.
        return text.replaceAll(type == 1 ? "[^A-Za-z0-9]" : "[^\\p{L}\\p{N} ]", "");
    }

    /** Adds a filterInput(type) filter to the field's filters and puts the cursor at the end. */
    public static void initEditText(EditText edit, final int type) {
        // The new filter is appended after the existing ones, such as a length limit, which keep
        // working.
        InputFilter[] filters = Arrays.copyOf(edit.getFilters(), edit.getFilters().length + 1);
        filters[filters.length - 1] = (source, start, end, dest, dstart, dend) -> {
            String in = source.subSequence(start, end).toString();
            String out = filterInput(in, type);
            // Returning null tells the framework to keep the typed text unchanged; otherwise the
            // filtered text replaces it.
            return out.equals(in) ? null : out;
        };
        edit.setFilters(filters);
        edit.setSelection(edit.getText().length());
    }

    /** MD5 of the text as lowercase hex: all 32 characters, or the middle 16 when length is 16. */
    public static String encrypt(String text, int length) {
        // MD5 gives 16 bytes, which is 32 hex digits. Length 16 keeps digits 8 to 23, and every
        // other length returns all 32.
        String hex = hex(digest("MD5", text.getBytes(StandardCharsets.UTF_8)));
        return length == 16 ? hex.substring(8, 24) : hex;
    }

    /** AES/ECB/PKCS5Padding with the MD5 of key as the key, Base64 (no wrap). */
    public static String encrypt(byte[] data, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // The MD5 of the key is 16 bytes, so the cipher runs as AES-128; ECB takes no IV, so
            // equal data and key always give equal output.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(digest("MD5", key.getBytes(StandardCharsets.UTF_8)), "AES"));
            return Base64.encodeToString(cipher.doFinal(data), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // These algorithm names are ones every Java platform must provide, so the checked
            // exception is rethrown unchecked instead of being declared.
            throw new IllegalStateException(e);
        }
    }

    /** HMAC-SHA256 of data with key, lowercase hex. */
    public static String sign(byte[] data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // HMAC-SHA256 gives 32 bytes, which is 64 hex digits.
            return hex(mac.doFinal(data));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02x prints a negative byte as its unsigned value, so -1 gives ff and every byte
            // takes exactly two digits.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // Any failure gives an empty name; compareVersions in DeviceDataManager then reads
            // every part of the current version as 0.
            return "";
        }
    }

    /** True while one of the app's activities is started. */
    public static boolean isAppOnForeground(Context context) {
        return AppManager.getInstance().isForeground();
    }
}
