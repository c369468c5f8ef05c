/*
 * Base activity that routes messages to the subclass's handleMsg, sets the status-bar style,
 * reinitializes app state when the activity is recreated from saved state, and tracks whether the
 * app is in the foreground. handleRootMsg closes the dialog for some codes and exits on a matching
 * update-progress message; every other message reaches handleMsg.
 */
package com.garrevan.garrevan.view;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.gyf.barlibrary.ImmersionBar;
import com.garrevan.base.CloudWindowApp;
import com.garrevan.base.ProductCatalog;
import com.garrevan.base.R;
import com.garrevan.base.core.MessageSender;
import com.garrevan.base.core.RootActivity;
import com.garrevan.base.define.Constant;
import com.garrevan.base.define.Constants;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.LogUtil;
import com.garrevan.base.util.ToastUtil;
import com.garrevan.view.restore.AppReinitializer;
import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.machtalk.manager.message.channel.UpdateProgressMessage;

public class BaseActivity extends RootActivity {
    /**
     * Static, so it is shared by all subclasses; a subclass that assigns it, as AddGuideActivity
     * does in findViewById, changes it for all of them.
     */
    protected static String TAG = BaseActivity.class.getSimpleName();

    protected TextView titleView;

    public void back(View v) {
        finish();
    }

    @Override
    protected void findViewById() {
        super.findViewById();
        titleView = findViewById(R.id.title);
    }

    protected void handleMsg(Message msg) {
    }

    protected void handleExtraMsg(Message msg) {
    }

    @Override
    protected void handleRootMsg(Message msg) {
        // For 1007, 1010 and 1011, the dialog is closed only when AppContext.closeDialogOnFailure
        // is set, and the message is still forwarded.
        switch (msg.what) {
            case 1007:
            case 1010:
            case 1011:
                if (AppContext.closeDialogOnFailure) {
                    closeDialog();
                }
                handleMsg(msg);
                break;
            case 9009:
                UpdateProgressMessage progress = (UpdateProgressMessage) msg.obj;
                // Only a progress message whose getFrom equals AppContext.updateFrom closes the
                // dialog and exits; any other progress message is forwarded.
                if (progress != null && AppContext.updateFrom != null && AppContext.updateFrom.equals(progress.getFrom())) {
                    closeDialog();
                    exit();
                } else {
                    handleMsg(msg);
                }
                break;
            default:
                handleMsg(msg);
                break;
        }
    }

    @Override
    protected void initImmersionBar() {
        mImmersionBar = ImmersionBar.with(this);
        mImmersionBar.fitsSystemWindows(true).statusBarColor(com.garrevan.baseapp.R.color.bg_title).init();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A non-null bundle means the activity is being recreated. If productId was lost, the
        // default config is restored before reinit, and all of this runs before super.onCreate.
        if (savedInstanceState != null) {
            LogUtil.info(TAG, "onCreate reInit");
            if (ProductCatalog.getInstance().productId == null) {
                Constant.activeConfig = Constants.defaultConfig;
            }
            AppReinitializer.reinit(this);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // inForeground is cleared in onStop when the whole app leaves the foreground. So this block
        // runs only on the first resume after returning, and a pending reload is requested once.
        if (!CloudWindowApp.inForeground) {
            CloudWindowApp.inForeground = true;
            MachtalkSDK.getMessageManager().runInFront();
            if (AppContext.needReload) {
                AppContext.needReload = false;
                MessageSender.sendMsg(1040);
            }
        }
        // In debug mode, every resume queries the status of all devices, not just the first resume
        // after returning.
        if (CloudWindowApp.isDebugMode){
            MachtalkSDK.getMessageManager().queryAllDevStatus();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only when the whole app has left the foreground is the flag cleared and running status
        // recorded, which lets the next onResume run the return-to-front block.
        if (!ToastUtil.isAppOnForeground(this)) {
            CloudWindowApp.inForeground = false;
            MachtalkSDK.getMessageManager().recordRunningStatus(true);
        }
    }
}
