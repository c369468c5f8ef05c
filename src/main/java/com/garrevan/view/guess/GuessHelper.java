/*
 * Shows a dialog with the given title, text and a single button whose null listener only closes
 * it. The work is posted to the main looper because dialogs must be built on the UI thread.
 */
package com.garrevan.view.guess;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import com.garrevan.base.util.AppContext;

/**
 * The device page's "guess" prompt: a dialog over the current screen. Called from the page's
 * script thread.
 */
public class GuessHelper {
    public static GuessHelper instance = new GuessHelper();

    public void show(String deviceId, String content, String title, String option) {
        new Handler(Looper.getMainLooper()).post(() -> new AlertDialog.Builder(AppContext.context)
                .setTitle(title).setMessage(content).setPositiveButton(option, null).show());
    }
}
