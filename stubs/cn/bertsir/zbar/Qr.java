// Stand-in for the zbar scanner's Qr holder: scan result and scanner settings.
package cn.bertsir.zbar;

public class Qr {
    public static class ScanResult {
        private String content;
        private int type;

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setType(int type) {
            this.type = type;
        }
    }

    /** Scanner settings shared by every scanner in the process. */
    public static class Symbol {
        public static int scanType;
        public static boolean is_only_scan_center;
        public static boolean is_auto_zoom;
        public static boolean doubleEngine;
        public static boolean looperScan;
        public static int looperWaitTime;
        public static int screenWidth;
        public static int screenHeight;
    }
}
