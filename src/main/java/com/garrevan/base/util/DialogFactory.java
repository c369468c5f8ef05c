/*
 * Hands out dialogs by numeric type. getInstance always makes a wait dialog and remembers it in a
 * static field. Each later create or getInstance call releases that remembered dialog first, so at
 * most one tracked dialog stays alive. Dialogs from a direct create call are not tracked and are
 * never released here.
 */
package com.garrevan.base.util;

import android.content.Context;
import com.garrevan.base.core.AppDialog;
import com.garrevan.base.core.AppDialog.InfoDialog;
import com.garrevan.base.core.AppDialog.Type4Dialog;
import com.garrevan.base.core.AppDialog.EditDialog;
import com.garrevan.base.core.AppDialog.Type8Dialog;
import com.garrevan.base.core.AppDialog.Type5Dialog;
import com.garrevan.base.core.AppDialog.Type7Dialog;
import com.garrevan.base.core.AppDialog.WaitDialog;
import com.garrevan.base.core.AppDialog.ListDialog;

/**
 * Holds one AppDialog, chosen by a TYPE_ constant.
 */
public class DialogFactory {
    /**
     * Null until getInstance runs, and set back to null inside create after release.
     */
    private static AppDialog instance;

    public static final int TYPE_WAIT = 0;

    public static final int TYPE_CONFIRM = 1;

    public static final int TYPE_INFO = 2;

    public static final int TYPE_LIST = 3;

    public static final int TYPE_4 = 4;

    public static final int TYPE_5 = 5;

    public static final int TYPE_EDIT = 6;

    public static final int TYPE_7 = 7;

    public static final int TYPE_8 = 8;

    /**
     * Always builds a fresh wait dialog after releasing the previous one. The field is
     * assigned outside create's lock.
     */
    public static AppDialog getInstance(Context context) {
        // create releases the old instance before this assignment stores the new one, so the new
        // dialog is the one the next call will release.
        instance = create(context, TYPE_WAIT);
        return instance;
    }

    /**
     * Releases the current instance, then creates a new one of the given type.
     */
    public static synchronized AppDialog create(Context context, int dialogType) {
        // Only the instance stored by getInstance is released. create never stores its result, so
        // callers of create own what it returns.
        if (instance != null) {
            instance.release();
            // Clearing the field keeps release() from running twice on the same object.
            instance = null;
        }
        // Each case builds a new object. For example, TYPE_LIST (3) gives a ListDialog and TYPE_8
        // (8) gives a Type8Dialog.
        switch (dialogType) {
            case TYPE_CONFIRM:
                return new EditDialog(context);
            case TYPE_INFO:
                return new InfoDialog(context);
            case TYPE_LIST:
                return new ListDialog(context);
            case TYPE_4:
                return new Type4Dialog(context);
            case TYPE_5:
                return new Type5Dialog(context);
            case TYPE_EDIT:
                return new EditDialog(context, true);
            case TYPE_7:
                return new Type7Dialog(context);
            case TYPE_8:
                return new Type8Dialog(context);
            case TYPE_WAIT:
                return new WaitDialog(context);
            // Unknown types fall back to the TYPE_CONFIRM kind. TYPE_EDIT is the same class, built with
            // true.
            default:
                return new EditDialog(context);

        }
    }
}
