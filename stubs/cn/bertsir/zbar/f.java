// Stand-in for the zbar scanner's scan callback.
package cn.bertsir.zbar;

public interface f {
    void a(Qr.ScanResult result);
}
