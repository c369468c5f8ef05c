// Stand-in for the zbar scanner's viewfinder: dims the screen around a square scan frame with coloured corners.
package cn.bertsir.zbar.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import cn.bertsir.zbar.CameraPreview;
import cn.bertsir.zbar.ResultPointCallback;

public class ViewfinderView extends View implements ResultPointCallback {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect frame = new Rect();
    private CameraPreview cameraPreview;
    private int cornerColor = 0xFF00FF00;
    private float pointX = -1, pointY;

    public ViewfinderView(Context context) {
        super(context);
    }

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraPreview(CameraPreview preview) {
        cameraPreview = preview;
    }

    public void setCornerColor(int color) {
        cornerColor = color;
        invalidate();
    }

    /** Sizes the frame to the scan area (width x height): a centred square of 3/5 of the shorter side. */
    public void a(int width, int height) {
        int side = Math.min(width, height) * 3 / 5, left = (width - side) / 2, top = (height - side) / 2;
        if (frame.left == left && frame.top == top && frame.width() == side) return;
        frame.set(left, top, left + side, top + side);
        invalidate();
    }

    @Override
    public void a(float x, float y) {
        pointX = x;
        pointY = y;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (frame.isEmpty()) return;
        int w = getWidth(), h = getHeight(), len = frame.width() / 8, th = Math.max(4, len / 6);
        paint.setColor(0x60000000);
        canvas.drawRect(0, 0, w, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, w, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, w, h, paint);
        paint.setColor(cornerColor);
        for (int i = 0; i < 4; i++) {
            int x = (i & 1) == 0 ? frame.left : frame.right - len, y = i < 2 ? frame.top : frame.bottom - th;
            canvas.drawRect(x, y, x + len, y + th, paint);
            x = (i & 1) == 0 ? frame.left : frame.right - th;
            y = i < 2 ? frame.top : frame.bottom - len;
            canvas.drawRect(x, y, x + th, y + len, paint);
        }
        if (pointX >= 0) canvas.drawCircle(pointX, pointY, th, paint);
    }
}
