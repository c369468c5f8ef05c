// Stand-in for the zbar scanner's hook that tells the viewfinder where a code may be seen.
package cn.bertsir.zbar;

public interface ResultPointCallback {
    void a(float x, float y);
}
