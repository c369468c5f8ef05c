/*
 * Decodes an image from a web URL, a file URI or a plain path on a new background thread. When a
 * bitmap results, it posts it to the main looper to set it on the view. Each call starts its own
 * thread, and nothing is cached or cancelled, so every load decodes again.
 */
package com.garrevan.garrevan.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import com.garrevan.base.util.LogUtil;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads an http(s), file:// or path image off the main thread and shows it in an ImageView.
 */
public class ImageLoader {
    /**
     * Bound to the main looper so that the view is only touched on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Does nothing for a null or empty url; a failed load leaves the view as it is. */
    public static void load(final String url, final ImageView view) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(url);
                if (bitmap != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            view.setImageBitmap(bitmap);
                        }
                    });
                }
            }
        }).start();
    }

    private static Bitmap decode(String url) {
        try {
            // Web images are read from a stream, which is closed in the finally block even when
            // decoding fails.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                InputStream in = new URL(url).openStream();
                try {
                    return BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            }
            return BitmapFactory.decodeFile(url.startsWith("file:") ? Uri.parse(url).getPath() : url);
        } catch (Exception e) {
            // Errors are logged and turned into null, the same result as an undecodable image, so
            // load leaves the view unchanged.
            LogUtil.error("ImageLoader", url + ": " + e);
            return null;
        }
    }
}
