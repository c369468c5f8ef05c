// Stand-in for the web-cache SDK's extension lists used by q: e = image files, f = script and style files.
package com.youzan.spiderman.g;

public class l {
    public static String[] e = {"png", "jpg", "jpeg", "gif", "webp", "bmp", "ico"};
    public static String[] f = {"js", "css"};
}
