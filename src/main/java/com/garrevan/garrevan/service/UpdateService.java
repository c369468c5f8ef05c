/*
 * Runs as a foreground service that fetches a file from the URL in the start intent, streams it
 * into update.apk in the app's files folder, and reports the outcome through MessageSender with
 * code 1039: the absolute path on success, null on any failure. The notification is posted before
 * anything else, so the service is in the foreground even when it returns early on a missing URL.
 * Every start writes the same file name, so a later download replaces an earlier one.
 */
package com.garrevan.garrevan.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.garrevan.base.core.MessageSender;
import com.garrevan.base.util.LogUtil;
import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.machtalk.http.HttpCallback;
import com.ixritec.machtalk.http.core.FileDownload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Downloads the app release at the "update_url" extra into the app's files folder (foreground
 * service), then sends 1039 with the APK's path (null when the download failed).
 */
public class UpdateService extends Service {
    private static final String TAG = "UpdateService";
    /**
     * Foreground notification id; startForeground needs a non-zero id.
     */
    private static final int NOTIFICATION_ID = 1039;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // From API 26 a notification needs a channel, and creating a channel that already exists
        // again is allowed, so each start can make this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(TAG, TAG, NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, TAG);
        } else {
            builder = new Notification.Builder(this);
        }
        // Called before any early return, so every start, including the missing-URL case, enters
        // the foreground.
        startForeground(NOTIFICATION_ID, builder.setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager())).build());
        // A null intent is handled the same way as a missing extra.
        final String url = intent == null ? null : intent.getStringExtra("update_url");
        if (url == null) {
            MessageSender.sendMsg(1039, null);
            return START_NOT_STICKY;
        }
        final File apk = new File(getFilesDir(), "update.apk");
        MachtalkSDK.getRequestManager().downloadFile(url, new HttpCallback<FileDownload>() {
            @Override
            public void onSuccess(FileDownload data) {
                // try-with-resources closes both streams even when a read or a write throws.
                try (InputStream in = data.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                    byte[] buf = new byte[8192];
                    // Copies in 8 KB chunks until read returns -1 at the end of the stream; a zero
                    // return would also end the loop.
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                } catch (IOException e) {
                    // A copy failure goes through the same path as a download failure, so the log
                    // line and the null message happen once; the return keeps the success message
                    // from being sent as well.
                    onFailed(e.toString());
                    return;
                }
                MessageSender.sendMsg(1039, apk.getAbsolutePath());
            }

            @Override
            public void onFailed(String error) {
                LogUtil.error(TAG, "download " + url + ": " + error);
                MessageSender.sendMsg(1039, null);
            }
        });
        // Returns before the download ends, and the result arrives only through the callback; not
        // sticky, so a killed service is not restarted.
        return START_NOT_STICKY;
    }
}
