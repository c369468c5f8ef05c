/*
 * Keeps at most one wait dialog in a static field. show first dismisses any earlier dialog, and
 * dismiss does nothing when none is held because it clears the field. The dialog also closes by
 * itself through setAutoCloseTime(10) if dismiss is never called.
 */
package com.garrevan.view.helper;

import android.app.Activity;

import com.garrevan.base.core.BaseDialog;
import com.garrevan.base.util.DialogFactory;
import com.garrevan.baseapp.R;

/**
 * The wait dialog shown while the main screen re-initialises after the process was restored.
 */
public class DialogHelper {
    private static BaseDialog dialog;

    public static void show(Activity activity) {
        dismiss();
        dialog = DialogFactory.create(activity, DialogFactory.TYPE_WAIT);
        dialog.setMessage(activity.getString(R.string.tip_wait));
        dialog.setAutoCloseTime(10);
        dialog.show();
    }

    public static void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
