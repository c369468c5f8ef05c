/*
 * Static helpers that classify a scanned code and map a model to its catalog add type.
 * normalizeCode strips whitespace and URL wrapping. parseCode and parseFallbackCode rewrite the
 * other bind spellings into the "bind:X" form that isDirectBindCode accepts. The catalog tests
 * read ProductCatalog's shared instance, so their results depend on the product loaded there.
 */
package com.garrevan.garrevan.helper;

import android.net.Uri;

import com.garrevan.base.ProductCatalog;
import com.ixritec.machtalk.bean.export.Category;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Product model types and the scanned-code formats:
 * bind code "bind:&lt;code&gt;" (also {"bind":"&lt;code&gt;"} and "BIND:"/"bind=" spellings), keyed code
 * "&lt;first&gt;-&lt;did&gt;-&lt;key&gt;", share code "share:&lt;key&gt;", model code = a catalog model id,
 * dongle code = 12 hex digits (the dongle's MAC, its device id). Any of them may come as a URL with
 * the code in its "code" query parameter.
 */
public class ModelUtils {
    private static final String BIND = "bind:";

    /** The catalog add type of a model (10010 = AP capable), 0 when unknown. */
    public static int getModelType(String model) {
        // The value is looked up first as a model id, then as a catalog code, so either kind of
        // value works.
        Category c = ProductCatalog.getInstance().findByModel(model);
        if (c == null) {
            c = ProductCatalog.getInstance().findByCode(model);
        }
        if (c == null) {
            return 0;
        }
        try {
            // The type is parsed from its string form. A non-numeric value gives 0, the same as an
            // unknown model.
            return Integer.parseInt(String.valueOf(c.getType()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Trims the code and takes a URL's "code" query parameter. */
    public static String normalizeCode(String code) {
        String c = code.trim();
        // Only a string with a scheme separator is treated as a URL. A URL without a "code"
        // parameter is returned whole, trimmed.
        if (c.contains("://")) {
            String q = Uri.parse(c).getQueryParameter("code");
            if (q != null) {
                return q.trim();
            }
        }
        return c;
    }

    public static boolean isDirectBindCode(String code) {
        // The length test rejects a bare "bind:" with no code after it.
        return code.startsWith(BIND) && code.length() > BIND.length();
    }

    /** {"bind":"X"} → "bind:X", else null. */
    public static String parseCode(String code) {
        if (!code.startsWith("{")) {
            return null;
        }
        try {
            // optString yields "" for a missing key, so {"other":1} gives null. A non-string value
            // is taken in its text form.
            String v = new JSONObject(code).optString("bind");
            return v.isEmpty() ? null : BIND + v;
        } catch (JSONException e) {
            return null;
        }
    }

    /** "BIND:X" / "bind=X" in any case → "bind:X", else null. */
    public static String parseFallbackCode(String code) {
        // The first four characters are compared without case, and the fifth must be ':' or '='.
        // For example, "Bind=AB12" becomes "bind:AB12". A length over 5 guarantees at least one
        // code character.
        if (code.length() > 5 && code.substring(0, 4).equalsIgnoreCase("bind")
                && (code.charAt(4) == ':' || code.charAt(4) == '=')) {
            return BIND + code.substring(5);
        }
        return null;
    }

    /** "first-did-key": at least 3 non-empty parts split on '-', and no ':'. */
    public static boolean isKeyedCode(String code) {
        // A colon marks bind and share codes, so those never count as keyed.
        if (code.contains(":")) {
            return false;
        }
        // The -1 limit keeps trailing empty parts. So "a-b-" splits into three parts with an empty
        // last one and is rejected, while "a-b-c-d" passes.
        String[] parts = code.split("-", -1);
        for (String p : parts) {
            if (p.isEmpty()) {
                return false;
            }
        }
        return parts.length >= 3;
    }

    public static boolean isShareCode(String code) {
        return code.startsWith("share:") && code.length() > "share:".length();
    }

    public static boolean isModelCode(String code) {
        return ProductCatalog.getInstance().findByCode(code) != null;
    }

    public static boolean isDongleCode(String code) {
        // matches needs the whole string to be exactly 12 hex digits in either case, e.g.
        // "A0B1C2D3E4F5".
        return code.matches("[0-9A-Fa-f]{12}");
    }
}
