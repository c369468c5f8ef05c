/*
 * Works on resource URIs by their file extension. a(Uri) returns the URI string, rebuilt without
 * query and fragment when d accepts its extension, and b(Uri) extracts that extension. c(String)
 * and b(String) test an extension against l.f and l.e through n.a, d(Uri) and c(Uri) chain those
 * tests onto b(Uri), and a(String) maps an extension to a MIME type string.
 */
package com.youzan.spiderman.g;

import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

public class q {

    public static String a(Uri uri){
        if (uri != null) {
            String schema = uri.getScheme();
            String host = uri.getAuthority();
            String path = uri.toString();

            boolean isStaticResource = d(uri);//检查uri是不是需要的类型
            if (isStaticResource) {//需要就重新编辑
                Uri.Builder uriBuilder = new Uri.Builder();
                uriBuilder.scheme(schema);
                uriBuilder.authority(host);
                List<String> pathSegments = uri.getPathSegments();
                for (String segment : pathSegments) {
                    uriBuilder.appendPath(segment);
                }
                path = uriBuilder.toString();
            }

            return path;
        }
        return "";
    }

    /**
     * Takes the text after the last dot of the last path segment: a.min.js gives js, while a
     * segment without a dot, an empty segment or a null URI gives an empty string.
     */
    public static String b(Uri fileUri) {
        if (fileUri != null) {
            String fullName = fileUri.getLastPathSegment();
            if (TextUtils.isEmpty(fullName)) {
                return "";
            } else {
                int lastDot = fullName.lastIndexOf(".");
                return lastDot < 0 ? "" : fullName.substring(lastDot + 1);
            }
        } else {
            return "";
        }
    }

    /**
     * True when n.a holds for fileExtension and any entry of l.f; an empty array gives false.
     */
    public static boolean c(String fileExtension){
        String[] staticExtensions = l.f;

        for (String e : staticExtensions){
            if (n.a(fileExtension, e)){
                return true;
            }
        }
        return false;
    }

    public static boolean d(Uri fileUri) {
        return c(b(fileUri));
    }

    /**
     * Same chain as d, but the extension is tested against l.e through b(String).
     */
    public static boolean c(Uri fileUri) {
        return b(b(fileUri));
    }

    public static boolean b(String fileExtension) {
        String[] mediaExtensions = l.e;
        //l类的e[]数组
        int count = mediaExtensions.length;

        for(int index = 0; index < count; ++index) {
            String imgExtension = mediaExtensions[index];
            if (n.a(fileExtension, imgExtension)) {
                return true;
            }
        }

        return false;
    }

    /**
     * css, js and ico get fixed types; any extension n.a matches to none of them becomes image/
     * plus the extension, so png gives image/png.
     */
    public static String a(String fileExtension) {
        return n.a(fileExtension, "css") ? "text/css" : (
                n.a(fileExtension, "js") ? "application/x-javascript" :
                        (n.a(fileExtension, "ico") ? "image/x-icon" : String.format("image/%s", fileExtension))
        );
    }

}
