/*
 * Shows a pending module update for one device and sends the upgrade request after a confirmation
 * dialog. The intent extra moduleInfo is either an UpdateMessage or a plain device id.
 * processLogic resolves the device and the version text from it, and sendUpgrade later either
 * reuses that message or builds a new one. Network, server connection and device online state are
 * checked on the button press and again inside the dialog. The page closes itself when a progress
 * message for the current device arrives, or when the device shown here is unbound or reset.
 */
package com.garrevan.garrevan.view;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrevan.base.core.BaseDialog;
import com.garrevan.base.core.RootActivity;
import com.garrevan.base.domain.DeviceInfo;
import com.garrevan.base.domain.DeviceVersionInfo;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.cache.DeviceCache;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.DialogFactory;
import com.garrevan.base.util.LogUtil;
import com.garrevan.base.util.MessageUtil;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.ToastUtil;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.manager.DeviceIconLoader;
import com.garrevan.garrevan.service.DeviceService;
import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.machtalk.manager.message.channel.UpdateMessage;
import com.ixritec.machtalk.manager.message.channel.UpdateProgressMessage;

import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint({"SimpleDateFormat", "NewApi"})
public class ModuleUpdateActivity extends BaseActivity implements View.OnClickListener {

    private Button updateBtn;
    private TextView nameTxt, versionTxt, timeTxt, contentTxt, titleTxt;
    // Either an UpdateMessage or a String device id, as read from the intent; when it is null the
    // page is left with only its title set.
    private Object moduleInfo;
    private ImageView labelImg;
    private BaseDialog upgradeDialog;
    // Set to 1 once processLogic has filled the page; onKeyDown blocks back only when this is 2
    // and backAllowed is false.
    private int pageState;
    private boolean backAllowed = false;
    private String newVersion = null;
    private DeviceInfo device;

    @Override
    protected void findViewById() {
        super.findViewById();
        updateBtn = findViewById(R.id.update_btn);
        nameTxt = findViewById(R.id.name_txt);
        labelImg = findViewById(R.id.lable_img);
        versionTxt = findViewById(R.id.version_txt);
        timeTxt = findViewById(R.id.time_txt);
        contentTxt = findViewById(R.id.content_txt);
        titleTxt = findViewById(R.id.title_txt);
    }

    @Override
    protected void handleMsg(Message msg) {
        // Code 9009 carries an UpdateProgressMessage and code 9017 a String to parse; other codes
        // are ignored.
        switch (msg.what) {

            case 9009:
                handleProgress(msg);
                break;

            case 9017:
                handleDeviceRemoved(msg);
                break;

            default:
                break;
        }
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_module_upgrade);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.update_btn:

                if (!NetworkUtil.isNetworkAvailable(this)) {
                    ToastUtil.showToast(R.string.tip_network_unavailable);
                    return;
                }

                if (MachtalkSDK.getMessageManager().isServerConnected()) {
                    // A null device still opens the dialog, so an id with no matching device is
                    // not blocked here.
                    if (device == null || device.isOnline()) {
                        showUpgradeDialog();
                    } else {
                        ToastUtil.showToast(R.string.device_offline_send_error);
                    }
                } else {
                    // The network was available at the top of this method, so this repeat check
                    // mainly chooses which toast explains the missing server connection.
                    if (!NetworkUtil.isNetworkAvailable(AppContext.context)) {
                        ToastUtil.showToast(R.string.tip_network_unavailable);
                    } else {
                        ToastUtil.showToast(R.string.tip_server_unconnect);
                    }
                }

                break;
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Back is always consumed; it finishes unless pageState is 2 with backAllowed false.
            // For example, after processLogic sets state 1, a back press closes the page.
            if (pageState != 2 || backAllowed) {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void processLogic() throws Exception {
        titleView.setText(R.string.title_activity_module);

        moduleInfo = getIntent().getSerializableExtra("moduleInfo");
        if (moduleInfo == null) {
            return;
        }

        String newInfo = null;
        // An UpdateMessage supplies the device id through getFrom, plus the version and info; a
        // String is looked up in DeviceCache for version data and is also used directly as the
        // device id.
        if (moduleInfo instanceof UpdateMessage) {
            String id = ((UpdateMessage) moduleInfo).getFrom();
            device = DeviceService.getInstance().getDevice(id);
            newVersion = ((UpdateMessage) moduleInfo).getNewVersion();
            newInfo = ((UpdateMessage) moduleInfo).getInfo();
        } else {
            DeviceVersionInfo info = DeviceCache.getInstance().getVersionInfo((String) moduleInfo);
            if (info != null) {
                newVersion = info.getVersion();
                newInfo = info.getInfo();
            }

            device = DeviceService.getInstance().getDevice((String) moduleInfo);
        }

        if (device != null) {
            // Icon and name are set only when the device is known; version and date are set in
            // every case, and newVersion may be null.
            Drawable iconDrawable = DeviceIconLoader.loadIcon(device.getIconUrl(), true);
            if (iconDrawable != null) {
                labelImg.setImageDrawable(iconDrawable);
            }
            nameTxt.setText(device.getName());
        }
        versionTxt.setText(newVersion);
        // The time field shows the date on which the page opened, in year-month-day form, not a
        // date taken from the update.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        String timeStr = format.format(date);
        timeTxt.setText(timeStr);

        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(newInfo)) {
            builder.append(newInfo);
        }

        contentTxt.setText(builder.toString());

        pageState = 1;
    }

    @Override
    protected void setListener() {
        updateBtn.setOnClickListener(this);
    }

    private void showUpgradeDialog() {
        // Any earlier dialog is dismissed before a new one is created, so repeated taps do not
        // stack dialogs.
        if (upgradeDialog != null) {
            upgradeDialog.dismiss();
        }
        upgradeDialog = DialogFactory.create(ModuleUpdateActivity.this, DialogFactory.TYPE_CONFIRM);
        upgradeDialog.setTitle(R.string.module_upgrade_tip);
        upgradeDialog.setMessage(getString(R.string.dialog_upgrade_warning));
        upgradeDialog.show();
        upgradeDialog.setPositiveButton(RootActivity.context.getString(R.string.confirm),
                new BaseDialog.ConfirmListener() {

                    @Override
                    public void onConfirm() {
                        // Conditions are checked again at confirm time because the connection or
                        // device state may change while the dialog is open; a network failure
                        // takes priority over a server failure when choosing the toast.
                        if (!NetworkUtil.isNetworkAvailable(AppContext.context)
                                || !MachtalkSDK.getMessageManager().isServerConnected()) {
                            if (!NetworkUtil.isNetworkAvailable(AppContext.context)) {
                                ToastUtil.showToast(R.string.tip_network_unavailable);
                            } else {
                                if (!MachtalkSDK.getMessageManager().isServerConnected()) {
                                    ToastUtil.showToast(R.string.tip_server_unconnect);
                                }
                            }
                        } else {
                            if (device != null && !device.isOnline()) {
                                ToastUtil.showToast(R.string.device_offline_send_error);
                            } else {
                                sendUpgrade();
                            }
                        }
                    }
                });
        upgradeDialog.setNegativeButton(RootActivity.context.getString(R.string.cancel),
                new BaseDialog.ConfirmListener() {

                    @Override
                    public void onConfirm() {
                        upgradeDialog.dismiss();
                    }
                });
    }

    protected void handleProgress(Message msg) {
        // Matches the progress sender against AppContext.currentDeviceId rather than against the
        // device shown here, and finishes on the first match.
        if (null != AppContext.currentDeviceId && AppContext.currentDeviceId
                .equals(((UpdateProgressMessage) msg.obj).getFrom())) {
            finish();
        }
    }

    protected void handleDeviceRemoved(Message msg) {
        Object obj = msg.obj;
        if (obj instanceof String) {
            Msg msgInfo = MessageUtil.parseMsg((String) obj);
            // Finishes only when the parsed message names this page's device and its official id
            // is unbind or reset; a null device or text that does not parse keeps the page open.
            if (device != null && msgInfo != null
                    && device.getDeviceId().equals(msgInfo.getDeviceId())
                    && ("unbind".equals(msgInfo.getOfficialId())
                    || "reset".equals(msgInfo.getOfficialId()))) {
                LogUtil.info(TAG, "device has been deleted,finish");
                finish();
            }
        }
    }

    // Reuses a received UpdateMessage as it is. For a device id, it builds a message from that
    // device, with otaType 1 when cached version info has a URL and 0 otherwise. With neither a
    // message nor a device, nothing is sent.
    private void sendUpgrade() {
        UpdateMessage message = null;
        if (moduleInfo instanceof UpdateMessage) {
            message = (UpdateMessage) moduleInfo;
        } else {
            if (device != null) {
                message = new UpdateMessage();
                message.setFrom(device.getDeviceId());
                DeviceVersionInfo info = DeviceCache.getInstance()
                        .getVersionInfo(device.getDeviceId());
                if (info != null && info.getUrl() != null) {
                    message.setOtaType(1);
                } else {
                    message.setOtaType(0);
                }
            }
        }

        if (null != message) {
            AppContext.updateFrom = message.getFrom();
            MachtalkSDK.getMessageManager().sendMsg(message);
        }
    }

}
