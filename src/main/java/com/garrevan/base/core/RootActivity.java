/*
 * Each screen registers a MessageSender in onCreate and removes it in onDestroy, so broadcasts
 * reach handleRootMsg only in between. onResume makes the screen the current AppContext.context,
 * and onDestroy hands that role back to the application when the screen still holds it. The class
 * also owns one wait dialog at a time through showDialog and closeDialog, plus an optional
 * infoDialog that is dismissed on destroy.
 */
package com.garrevan.base.core;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;

import androidx.fragment.app.FragmentActivity;

import com.gyf.barlibrary.ImmersionBar;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.DialogFactory;
import com.garrevan.base.util.ToastUtil;

/**
 * Base of the app's screens. onCreate runs the hooks in order: initImmersionBar (when supported),
 * loadViewLayout, then, unless the activity is finishing, findViewById, setListener and
 * processLogic. Every MessageSender message reaches handleRootMsg while the activity exists.
 */
public class RootActivity extends FragmentActivity {
    private static final String TAG = "RootActivity";
    /** The activity created last. */
    public static Context context;
    protected LayoutInflater inflater;
    protected ImmersionBar mImmersionBar;
    protected BaseDialog dialog;
    protected BaseDialog infoDialog;
    /**
     * Every broadcast counts as handled; subclasses react by overriding handleRootMsg.
     */
    private final MessageSender sender = new MessageSender(msg -> {
        handleRootMsg(msg);
        return true;
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        inflater = LayoutInflater.from(this);
        MessageSender.addSelf(sender);
        if (isSupportImmersion()) {
            initImmersionBar();
        }
        loadViewLayout();
        // loadViewLayout may call finish, in which case the view setup is skipped.
        if (!isFinishing()) {
            // An exception from any of the three hooks, including a checked one from processLogic,
            // is logged instead of crashing onCreate; the steps after the failing one do not run.
            try {
                findViewById();
                setListener();
                processLogic();
            } catch (Exception e) {
                Log.e(TAG, getClass().getSimpleName() + " setup failed", e);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppContext.context = this;
    }

    @Override
    protected void onDestroy() {
        // Only resets when this screen is still current, so a newer screen that has already
        // resumed keeps the role.
        if (AppContext.context == this) {
            AppContext.context = AppContext.application;
        }
        MessageSender.removeSelf(sender);
        // Both dialogs are closed before the activity goes away, so none stays attached to a
        // destroyed window.
        closeDialog();
        if (infoDialog != null) {
            infoDialog.dismiss();
        }
        super.onDestroy();
    }

    protected boolean isSupportImmersion() {
        return true;
    }

    protected void initImmersionBar() {
    }

    protected void loadViewLayout() {
    }

    protected void findViewById() {
    }

    protected void setListener() {
    }

    protected void processLogic() throws Exception {
    }

    protected void handleRootMsg(Message msg) {
    }

    /** A wait dialog with this message. */
    public void showDialog(String msg) {
        showDialog(msg, 0, false);
    }

    /** A wait dialog that closes itself after autoCloseSeconds, ending the app when exitApp. */
    public void showDialog(String msg, int autoCloseSeconds, boolean exitApp) {
        // Closes any earlier wait dialog first, so only one is held in the field.
        closeDialog();
        dialog = DialogFactory.getInstance(this);
        dialog.setMessage(msg);
        // With 0 seconds no timer runs and exitApp has no effect.
        dialog.setAutoCloseTime(autoCloseSeconds);
        dialog.setExitApp(exitApp);
        dialog.show();
    }

    public void closeDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void showErrorMsg(String msg) {
        // A null or empty message shows no toast.
        if (!TextUtils.isEmpty(msg)) {
            ToastUtil.showToast(this, msg);
        }
    }

    public void exit() {
        finish();
    }
}
