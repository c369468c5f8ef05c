/*
 * Presents an update notice for one device as a dialog-styled activity that can appear over the
 * lock screen. loadViewLayout reads the UpdateMessage from the moduleInfo extra and picks the mode
 * from its cancel flag; findViewById then hides the later button in forced mode, and processLogic
 * fills in the name, version and update text. Update now checks the network, server connection and
 * device state, then opens a confirmation dialog whose confirm button sends the stored
 * UpdateMessage and closes the page. Choosing later, or pressing back in cancelable mode, records
 * the time under moduleCheck in the cloudwindow preferences.
 */
package com.garrevan.garrevan.view;

import android.content.SharedPreferences;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.garrevan.base.core.BaseDialog;
import com.garrevan.base.core.RootActivity;
import com.garrevan.base.domain.DeviceInfo;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.DialogFactory;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.ToastUtil;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.service.DeviceService;
import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.machtalk.manager.message.channel.UpdateMessage;
import com.ixritec.machtalk.manager.message.channel.UpdateProgressMessage;

public class ModuleView extends BaseActivity implements View.OnClickListener {

    protected TextView titleText, contentText1, contentText2, contentText, confirmBtn, cancelBtn, hintText;
    protected ListView listView;
    private UpdateMessage updateMessage;
    private int dialogMode;
    /**
     * Created in processLogic; onClick and onKeyDown use it to store the moduleCheck time.
     */
    private SharedPreferences.Editor prefsEditor;

    /**
     * A cancel flag of 1 selects this mode; MODE_FORCED is 1 shifted left once, which is 2, and is
     * used for any other flag value.
     */
    public static final int MODE_CANCELABLE = 1;

    public static final int MODE_FORCED = MODE_CANCELABLE << 1;

    @Override
    protected void findViewById() {
        titleText = findViewById(R.id.title);

        contentText1 = findViewById(R.id.content1);
        contentText2 = findViewById(R.id.content2);
        contentText = findViewById(R.id.content3);
        cancelBtn = findViewById(R.id.cancle);
        confirmBtn = findViewById(R.id.confirm);

        cancelBtn.setText(ToastUtil.getString(R.string.update_later));
        confirmBtn.setText(ToastUtil.getString(R.string.update_now));

        // Relies on loadViewLayout having already run, since the lookups above need the content
        // view; when the moduleInfo extra is missing, dialogMode stays 0 and the button keeps its
        // layout visibility.
        if (dialogMode == MODE_CANCELABLE) {
            cancelBtn.setVisibility(View.VISIBLE);
        } else if (dialogMode == MODE_FORCED) {
            cancelBtn.setVisibility(View.GONE);
        }
    }

    @Override
    protected void handleMsg(Message msg) {
        switch (msg.what) {
            case 9009:
                handleProgress(msg);
                break;

            default:
                break;
        }
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.module_dialog);
        // Adds show-when-locked, dismiss-keyguard and turn-screen-on; keep-screen-on is added and
        // then cleared at once, so the window ends up not keeping the screen on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        updateMessage = (UpdateMessage) getIntent().getSerializableExtra("moduleInfo");
        if (updateMessage == null) {
            return;
        }
        /*
         * accord to cancel flag to show different dialog
         */
        if (updateMessage.getCancel() == 1) {
            dialogMode = MODE_CANCELABLE;
        } else {
            dialogMode = MODE_FORCED;
        }
    }

    @Override
    public void onBackPressed() {

        // Closes without recording the moduleCheck time, unlike the later button and the back-key
        // path in onKeyDown.
        finish();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.cancle:

                // commit writes the time synchronously before the page closes.
                prefsEditor.putLong("moduleCheck", System.currentTimeMillis());
                prefsEditor.commit();
                finish();
                break;

            case R.id.confirm:
                // Every failure path here shows a toast and closes the page; with the network and
                // server up but no updateMessage, the tap does nothing.
                if (NetworkUtil.isNetworkAvailable(ModuleView.this) && MachtalkSDK.getMessageManager().isServerConnected()) {
                    if (updateMessage != null) {
                        DeviceInfo info = DeviceService.getInstance().getDevice(updateMessage.getFrom());
                        if (info != null && !info.isOnline()) {
                            ToastUtil.showToast(R.string.device_offline_send_error);
                            finish();
                        } else {
                            showUpgradeDialog();
                        }
                    }
                } else {
                    if (!NetworkUtil.isNetworkAvailable(ModuleView.this)) {
                        ToastUtil.showToast(R.string.tip_network_unavailable);
                        finish();
                    } else {
                        if (!MachtalkSDK.getMessageManager().isServerConnected()) {
                            ToastUtil.showToast(R.string.tip_server_unconnect);
                            finish();
                        }
                    }
                }

                break;

            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // In forced mode the back key is consumed and ignored, so it does not close the page.
            if (dialogMode != MODE_FORCED) {
                prefsEditor.putLong("moduleCheck", System.currentTimeMillis());
                prefsEditor.commit();
                finish();
            }

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void processLogic() {
        // The preferences are opened here, so the moduleCheck writes in onClick and onKeyDown
        // depend on processLogic having run.
        prefsEditor = getSharedPreferences("cloudwindow", MODE_PRIVATE).edit();

        titleText.setText(ToastUtil.getString(R.string.module_new_upgrade));
        String newVersion = null, newInfo = null;
        if (!TextUtils.isEmpty(updateMessage.getNewVersion())) {
            newVersion = updateMessage.getNewVersion();
        }

        StringBuilder contentBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(updateMessage.getInfo())) {
            newInfo = updateMessage.getInfo();
            contentBuilder.append(newInfo);
        }

        // Joins the name, a line break, the latest-version label and the version; for example, the
        // name Heater with version 2.1 gives two lines, the second ending in 2.1.
        String content1 = updateMessage.getName() + "\n" + ToastUtil.getString(R.string.module_latest_version) + newVersion;
        String content2 = ToastUtil.getString(R.string.module_update_content);
        contentText1.setText(content1);
        contentText2.setText(content2);
        contentText.setText(contentBuilder.toString());


    }

    @Override
    protected void setListener() {
        cancelBtn.setOnClickListener(this);
        confirmBtn.setOnClickListener(this);

    }

    private void showUpgradeDialog() {
        // dialog is an inherited field; any earlier dialog is dismissed before a new confirm
        // dialog replaces it.
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = DialogFactory.create(ModuleView.this, DialogFactory.TYPE_CONFIRM);
        dialog.setTitle(R.string.module_upgrade_tip);
        dialog.setMessage(getString(R.string.dialog_upgrade_warning));
        dialog.show();
        dialog.setPositiveButton(RootActivity.context.getString(R.string.confirm),
                new BaseDialog.ConfirmListener() {

                    @Override
                    public void onConfirm() {
                        // Rechecked at confirm time because state can change while the dialog is
                        // open; a device unknown to DeviceService is treated as online, and the
                        // update message is still sent.
                        if (!NetworkUtil.isNetworkAvailable(AppContext.context) || !MachtalkSDK.getMessageManager().isServerConnected()) {
                            if (!NetworkUtil.isNetworkAvailable(AppContext.context)) {
                                ToastUtil.showToast(R.string.tip_network_unavailable);
                            } else {
                                if (!MachtalkSDK.getMessageManager().isServerConnected()) {
                                    ToastUtil.showToast(R.string.tip_server_unconnect);
                                }
                            }
                        } else {
                            if (updateMessage != null) {
                                DeviceInfo info = DeviceService.getInstance().getDevice(updateMessage.getFrom());
                                if (info != null && !info.isOnline()) {
                                    ToastUtil.showToast(R.string.device_offline_send_error);
                                } else {
                                    AppContext.updateFrom = updateMessage.getFrom();
                                    MachtalkSDK.getMessageManager().sendMsg(updateMessage);
                                }
                            }
                        }
                        // The page closes after confirm whatever the outcome, including when a
                        // toast was shown and nothing was sent.
                        finish();
                    }
                });


        dialog.setNegativeButton(RootActivity.context.getString(R.string.cancel),
                new BaseDialog.ConfirmListener() {

                    @Override
                    public void onConfirm() {
                        dialog.dismiss();
                    }
                });
    }

    protected void handleProgress(Message msg) {
        UpdateProgressMessage progress = (UpdateProgressMessage) msg.obj;
        // Finishes on the first progress message sent by the same device as the pending update.
        if (updateMessage != null && progress != null && updateMessage.getFrom().equals(progress.getFrom())) {
            finish();
        }
    }
}
