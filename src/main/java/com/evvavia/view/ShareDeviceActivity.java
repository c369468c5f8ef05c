/*
 * Shows a device's share code as an image, with the device's name and icon and the time it was
 * obtained, and lets the user share the code text. processLogic looks up the device from the
 * deviceId extra and requests a code. The answer comes back through handleMsg: message 2015 brings
 * a JSON reply with the code in sk, and 2016 clears any code. hasCode and isLoading drive
 * updateViewState, and tapping the fail layout asks again. Message 9017 closes the screen when the
 * shown device is unbound or reset.
 */
package com.evvavia.view;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bertsir.zbar.utils.d_2;

import com.evvavia.R;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.domain.DeviceInfo;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.LogUtil;
import com.garrevan.base.util.MessageUtil;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.ToastUtil;
import com.garrevan.garrevan.manager.DeviceIconLoader;
import com.garrevan.garrevan.manager.LoadingViewHelper;
import com.garrevan.garrevan.adapter.DeviceDataManager;
import com.garrevan.garrevan.adapter.ShareManager;
import com.garrevan.garrevan.service.DeviceService;
import com.garrevan.garrevan.view.BaseActivity;

import org.json.JSONObject;

public class ShareDeviceActivity extends BaseActivity implements View.OnClickListener {

    private static final String LOG_TAG = ShareDeviceActivity.class.getSimpleName();
    protected DeviceInfo deviceInfo;
    private TextView deviceNameText;
    private ImageView qrCodeImage;
    private ImageView deviceIconImage;
    private TextView codeTimeText;
    private boolean isLoading = false;
    private boolean hasCode = false;
    private String shareCode;
    private boolean isRefreshing = false;
    private View exceptionLayout;
    private View loadingProgress;
    private View loadingFailLayout;
    private TextView loadingFailTitle;
    private View shareCodeButton;
    private View backButton;

    private void updateViewState() {
        // The loading animation is stopped first and restarted only in the loading state. With a
        // code, the image shows; with no code while loading, the progress shows; with no code
        // otherwise, the fail layout shows, inside the exception layout.
        LoadingViewHelper.stopLoading(loadingProgress);

        if (!hasCode) {
            if (isLoading) {
                LoadingViewHelper.startLoading(loadingProgress);
                loadingProgress.setVisibility(View.VISIBLE);
                loadingFailLayout.setVisibility(View.GONE);
            } else {
                loadingProgress.setVisibility(View.GONE);
                loadingFailLayout.setVisibility(View.VISIBLE);
            }

            exceptionLayout.setVisibility(View.VISIBLE);
            qrCodeImage.setVisibility(View.GONE);
        } else {
            exceptionLayout.setVisibility(View.GONE);
            qrCodeImage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void findViewById() {
        deviceNameText = findViewById(R.id.device_name_code_share);
        codeTimeText = findViewById(R.id.code_time);
        deviceIconImage = findViewById(R.id.icon_device_code_share);
        qrCodeImage = findViewById(R.id.code);
        loadingFailLayout = findViewById(R.id.loading_fail);
        loadingProgress = findViewById(R.id.loading_progress);
        exceptionLayout = findViewById(R.id.exception_layout);
        loadingFailTitle = findViewById(R.id.tv_loading_fail_title);
        shareCodeButton = findViewById(R.id.btn_code_share);
        backButton = findViewById(R.id.back_img);
    }

    @Override
    protected void handleMsg(Message msg) {
        switch (msg.what) {
            case 2015:
                isLoading = false;
                JSONObject response = (JSONObject) msg.obj;
                String shareKey = response.optString("sk");
                if (!TextUtils.isEmpty(shareKey)) {
                    // The image side is 250 dp converted by ToastUtil.dpToPx, and the same length
                    // is used for width and height.
                    int length = ToastUtil.dpToPx(this, 250);
                    qrCodeImage.setImageBitmap(d_2.b().a(shareKey, length, length));
                    hasCode = true;
                    // Kept for the share button, which only acts once hasCode is true.
                    shareCode = shareKey;
                    codeTimeText.setText(ToastUtil.formatTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm"));

                    updateViewState();
                }
                break;
            case 2016:
                hasCode = false;
                isLoading = false;
                // isRefreshing is true only after a retry tap and is set false in processLogic. So
                // a failed first request shows no toast, while a failed retry toasts msg.obj.
                if (isRefreshing) {
                    ToastUtil.showToast((String) msg.obj);
                }

                updateViewState();
                break;
            case 9017:
                // Only String payloads are parsed. The screen closes when the message's device id
                // matches the shown device and its official id is unbind or reset.
                if (msg.obj instanceof String) {
                    Msg message = MessageUtil.parseMsg((String) msg.obj);
                    if (deviceInfo != null && message != null && deviceInfo.getDeviceId().equals(message.getDeviceId())) {
                        if ("unbind".equals(message.getOfficialId()) || "reset".equals(message.getOfficialId())) {
                            LogUtil.info(LOG_TAG, "device has been deleted, finish");
                            this.finish();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_share_device);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.back_img) {
            finish();
        } else if (viewId == R.id.loading_fail) {
            // Both checks return before any state changes, leaving the current view as it was.
            if (!NetworkUtil.isNetworkAvailable(this)) {
                ToastUtil.showToast(R.string.tip_network_unavailable);
                return;
            }

            if (!AppContext.serverConnected) {
                ToastUtil.showToast(R.string.tip_server_unconnect);
                return;
            }

            // Without deviceInfo, no request is sent and isLoading is left as it was.
            hasCode = false;
            if (deviceInfo != null) {
                isRefreshing = true;
                DeviceDataManager.requestShareCode(deviceInfo.getDeviceId());
                isLoading = true;
            }

            updateViewState();
        } else if (viewId == R.id.btn_code_share && hasCode) {
            ShareManager shareManager = new ShareManager(this);
            shareManager.setShareText(shareCode);
            shareManager.showShareBoard();
        }
    }

    @Override
    protected void processLogic() throws Exception {
        // The request uses the raw deviceId, so it is sent even when no device is found for it.
        String deviceId = this.getIntent().getStringExtra("deviceId");
        deviceInfo = DeviceService.getInstance().getDevice(deviceId);
        isRefreshing = false;
        DeviceDataManager.requestShareCode(deviceId);

        if (deviceInfo != null) {
            deviceNameText.setText(deviceInfo.getName());
            // Tries the icon named by the device with false, then with true, and leaves the
            // layout's image when both give null.
            Drawable iconBmp = DeviceIconLoader.loadIcon(deviceInfo.getIconName(), false);
            if (iconBmp != null) {
                deviceIconImage.setImageDrawable(iconBmp);
            } else {
                Drawable defaultBmp = DeviceIconLoader.loadIcon(deviceInfo.getIconName(), true);
                if (defaultBmp != null) {
                    deviceIconImage.setImageDrawable(defaultBmp);
                }
            }
        }

        // Starts in the loading state, so the progress shows until a reply message arrives.
        isLoading = true;
        loadingFailTitle.setText(R.string.title_get_code_error);
        codeTimeText.setText(ToastUtil.formatTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm"));
        updateViewState();
    }

    @Override
    protected void setListener() {
        loadingFailLayout.setOnClickListener(this);
        shareCodeButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }
}
