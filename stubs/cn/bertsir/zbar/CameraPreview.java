// Stand-in for the zbar scanner's camera preview; the camera is a device, so no frame is ever delivered.
package cn.bertsir.zbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CameraPreview extends FrameLayout {
    private boolean flash;
    private boolean previewing;
    private f scanCallback;
    private ResultPointCallback pointCallback;

    public CameraPreview(Context context) {
        super(context);
    }

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFlash(boolean on) {
        flash = on;
    }

    /** Starts the preview. */
    public void e() {
        // Only the flag changes here, so no camera opens and the stored scan and point callbacks
        // are never called.
        previewing = true;
    }

    /** Stops the preview. */
    public void f() {
        previewing = false;
    }

    public void setScanCallback(f callback) {
        scanCallback = callback;
    }

    public void setResultPointCallback(ResultPointCallback callback) {
        pointCallback = callback;
    }
}
