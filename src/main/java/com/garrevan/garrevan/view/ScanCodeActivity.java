/*
 * Scans a code from the camera or from a gallery image, plays a beep, and turns the decoded text
 * into a bind request, a share-accept request or a page change. Camera results arrive through
 * scanCallback, and album results through onActivityResult and recognizeImage. Both end in
 * onScanResult, which passes the content to handleCode. handleCode classifies the normalized text
 * with ModelUtils and then either sends a DeviceDataManager request with a progress dialog or
 * starts the add-guide page. Replies come back to handleMsg by message code, and failure handlers
 * close the dialog and call restartScan. The fields directBind, shareDevice and deviceCode are set
 * in handleCode and decide how handleBindResult treats the reply.
 */
package com.garrevan.garrevan.view;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.SeekBar;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import cn.bertsir.zbar.CameraPreview;
import cn.bertsir.zbar.Qr.ScanResult;
import cn.bertsir.zbar.Qr.Symbol;
import cn.bertsir.zbar.view.ViewfinderView;

import com.garrevan.base.core.BaseDialog;
import com.garrevan.base.core.MessageSender;
import com.garrevan.base.core.RootActivity;
import com.garrevan.base.error.ErrorCodeManager;
import com.garrevan.base.util.DialogFactory;
import com.garrevan.base.util.LogUtil;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.PermissionUtil;
import com.garrevan.base.util.ToastUtil;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.DeviceDataManager;
import com.garrevan.garrevan.adapter.PageConstants;
import com.garrevan.garrevan.helper.DeviceHelper;
import com.garrevan.garrevan.helper.ModelUtils;
import com.garrevan.garrevan.service.DeviceService;

import java.io.File;

import org.json.JSONObject;

public class ScanCodeActivity extends BaseActivity implements View.OnClickListener {
    protected static String LOG_TAG = ScanCodeActivity.class.getSimpleName();

    protected View btnSkip;
    private CameraPreview cameraPreview;
    /**
     * Created in processLogic with a single stream and released in onDestroy. onScanResult plays
     * soundId on it for each result.
     */
    private SoundPool soundPool;
    private int soundId;
    private ViewfinderView viewfinderView;
    private View cameraContainer;
    private View albumView;
    protected View bottomTip;

    /**
     * Forwards each camera result to onScanResult. onResume and restartScan both register this
     * same instance, so every scan session uses it.
     */
    private cn.bertsir.zbar.f scanCallback = new cn.bertsir.zbar.f() {
        @Override
        public void a(ScanResult result) {
            onScanResult(result);
        }
    };
    /**
     * Read from the oper_type extra with default 1. It picks the skip target and the configType
     * passed to the add-guide page.
     */
    private int operType;
    /**
     * Set true by the share branch of handleCode. handleBindResult shows the share-success toast
     * on a successful non-direct bind while it is set.
     */
    private boolean shareDevice = false;
    /**
     * Device id from the last keyed or dongle code. After a failed non-direct bind,
     * handleBindResult looks it up in DeviceService to choose between finishing and rescanning.
     */
    private String deviceCode;
    private String deviceModel;
    private DeviceHelper deviceHelper;
    /**
     * Selects the branch of handleBindResult. It is true after bindByCode requests and false after
     * the keyed bindDevice and acceptShare requests. The dongle branch leaves it unchanged.
     */
    private boolean directBind = false;
    private Uri imageUri;
    /**
     * Built from the external storage root. Each successful album decode passes it to the d_2
     * helper's e call.
     */
    private String croppedImagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "cropQr.jpg";

    /**
     * Handles message 3018. It closes the progress dialog, shows the unconnect toast and resumes
     * scanning so another code can be tried.
     */
    protected void handleServerUnconnect(Message msg) {
        closeDialog();
        ToastUtil.showToast(R.string.tip_server_unconnect);
        restartScan();
    }

    /**
     * Handles message 3032, whose obj is either a JSONObject with code and did or a plain String.
     * In the JSON form, code 10076 shows the illegal-code text. Any other code is mapped through
     * ErrorCodeManager, with -1 used when code is absent.
     */
    protected void handleBindError(Message msg) {
        closeDialog();
        Object obj = msg.obj;
        if (obj instanceof JSONObject) {
            JSONObject jobj = (JSONObject) obj;
            if (jobj != null) {
                int code = jobj.optInt("code", -1);
                if (code == 10076) {
                    showErrorMsg(getString(R.string.illegal_code));
                } else {
                    showErrorMsg(ErrorCodeManager.getInstance().getErrorMsg(code));
                }
                // an already known device closes the scanner, otherwise scanning continues
                if (DeviceService.getInstance().getDevice(jobj.optString("did")) != null) {
                    finish();
                } else {
                    restartScan();
                }
            }
        } else {
            // Any non-JSON obj is treated as a String message. A null obj only skips the toast,
            // and scanning still restarts.
            String message = (String) obj;
            if (message != null) {
                ToastUtil.showToast(message);
            }
            restartScan();
        }

    }

    @Override
    protected void findViewById() {
        super.findViewById();
        btnSkip = findViewById(R.id.btn_skip);
        bottomTip = findViewById(R.id.bottom_tip);
        cameraPreview = findViewById(R.id.cp);

        albumView = findViewById(R.id.tv_album);
        albumView.setOnClickListener(this);

        cameraContainer = findViewById(R.id.camera_container);

        viewfinderView = findViewById(R.id.viewfinder_view);
        viewfinderView.setCameraPreview(cameraPreview);
        viewfinderView.setCornerColor(ContextCompat.getColor(this, R.color.scanColor));

        // The listener is never removed, so it runs before every draw. Each time, it calls the
        // viewfinder's a with the full screen width from the display metrics and the container's
        // current height. Returning true lets the draw proceed.
        cameraContainer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                int height = cameraContainer.getHeight();
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                int width = dm.widthPixels;
                viewfinderView.a(width, height);
                return true;
            }
        });
        cameraPreview.setResultPointCallback(viewfinderView);
    }


    @Override
    protected void handleMsg(Message msg) {
        // Codes 3014 and 3015 share handleBindResult, with success set to true and false. Codes
        // not listed here go to handleExtraMsg.
        switch (msg.what) {
            case 3014:
                handleBindResult(msg, true);
                break;
            case 3015:
                handleBindResult(msg, false);
                break;
            case 3022:
                handleFinish(msg);
                break;
            case 10038:
                handleConnectFail(msg);
                break;
            case 3018:
                handleServerUnconnect(msg);
                break;
            case 3032:
                handleBindError(msg);
                break;
            default:
                handleExtraMsg(msg);
                break;
        }
    }


    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_scan_code);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1, which openAlbum uses, is handled. A cancelled pick is not RESULT_OK
        // and is ignored. The string that b_2.a returns for the picked Uri is handed to
        // recognizeImage.
        if (resultCode == RESULT_OK && requestCode == 1) {
            String photoPath = cn.bertsir.zbar.utils.b_2.a(this, data.getData());
            recognizeImage(photoPath);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_skip) {
            Intent intent;
            // Only OPER_TYPE_AP opens the AP bind page. Any other value, including the default 1,
            // opens the bind-step page.
            if (operType == CategoryListActivity.OPER_TYPE_AP) {
                intent = PageConstants.newActionIntent("app_ap_bind_device");
            } else {
                intent = PageConstants.newActionIntent("app_bind_step");
            }
            // Both targets receive the same extras, with deviceCode set to noScan in place of a
            // scanned code.
            intent.putExtra("bindDevice", "bind");
            intent.putExtra("deviceCode", "noScan");
            startActivity(intent);
        } else if (id == R.id.tv_album) {
            openAlbum();
        }
    }

    @Override
    protected void onDestroy() {
        if (cameraPreview != null) {
            cameraPreview.setFlash(false);
            cameraPreview.f();
        }
        this.soundPool.release();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (cameraPreview != null) {
            cameraPreview.f();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (cameraPreview != null) {
            cameraPreview.setScanCallback(scanCallback);
            cameraPreview.e();
        }
    }

    @Override
    protected void processLogic() throws Exception {
        titleView.setText(R.string.txt_scan);
        if (!PermissionUtil.hasPermission(RootActivity.context, Manifest.permission.CAMERA)) {
           PermissionUtil.requestPermission(this, Manifest.permission.CAMERA);
        }
        operType = getIntent().getIntExtra("oper_type", 1);
        deviceModel = getIntent().getStringExtra("device_model");

        // These Symbol fields are static, so the values apply to every scanner in the process and
        // are set again each time this screen starts. looperWaitTime is 10 * 1000 = 10000.
        Symbol.scanType = 3;
        Symbol.is_only_scan_center = false;
        Symbol.is_auto_zoom = true;
        Symbol.doubleEngine = true;
        Symbol.looperScan = false;
        Symbol.looperWaitTime = 10 * 1000;
        Symbol.screenWidth = cn.bertsir.zbar.utils.d_2.b().b(this);
        Symbol.screenHeight = cn.bertsir.zbar.utils.d_2.b().a(this);

        // SoundPool.Builder exists from API 21, and older devices use the constructor. Both give
        // one stream on STREAM_MUSIC.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SoundPool.Builder builder = new SoundPool.Builder();
            builder.setMaxStreams(1);
            AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
            attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
            builder.setAudioAttributes(attrBuilder.build());
            this.soundPool = builder.build();
        } else {
            this.soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        }
        // The returned id is played in onScanResult. SoundPool loads asynchronously, so a result
        // that arrives before loading finishes may play no sound.
        this.soundId = this.soundPool.load(RootActivity.context, R.raw.beep, 1);
        deviceHelper = new DeviceHelper(this);

    }

    @Override
    protected void setListener() {
        btnSkip.setOnClickListener(this);
    }

    /**
     * Reached from message 3022, which handleBindResult itself sends when a failed bind targets a
     * device that DeviceService already knows.
     */
    protected void handleFinish(Message msg) {
        finish();
    }

    /**
     * Handles message 10038, with msg.obj read as a JSONObject. Its code string, or null when
     * absent, is mapped to a message by ErrorCodeManager. Scanning resumes only when the dialog's
     * positive button is confirmed.
     */
    protected void handleConnectFail(Message msg) {
        closeDialog();
        infoDialog = DialogFactory.create(this, DialogFactory.TYPE_INFO);
        infoDialog.setTitle(getResources().getString(R.string.tip_connect_device_not_success));

        JSONObject jobj = (JSONObject) msg.obj;
        String message = ErrorCodeManager.getInstance().getErrorMsgByCode(jobj.optString("code", null));
        infoDialog.setMessage(message);
        infoDialog.setPositiveButton(null, new BaseDialog.ConfirmListener() {

            @Override
            public void onConfirm() {
                restartScan();
            }
        });
        infoDialog.show();
    }

    /**
     * Direct binds finish on success, and on failure they toast and rescan. Other binds may show
     * the share toast and finish on success. On failure they post 3022 when deviceCode is already
     * a known device, so handleFinish closes the screen through the message loop; otherwise
     * scanning restarts.
     */
    protected void handleBindResult(Message msg, boolean success) {
        if (directBind) {
            if (success) {
                closeDialog();
                finish();
            } else {
                closeDialog();
                // On failure, msg.obj is expected to be a String message or null.
                String message = (String) msg.obj;
                if (message != null) {
                    ToastUtil.showToast(message);
                }
                restartScan();
            }
        } else {
            if (success) {
                closeDialog();
                if (shareDevice) {
                    ToastUtil.showToast(R.string.share_device_success);
                }
                finish();
            } else {
                closeDialog();
                String message = (String) msg.obj;
                if (message != null) {
                    ToastUtil.showToast(message);
                }
                if (DeviceService.getInstance().getDevice(deviceCode) != null) {
                    MessageSender.sendMsg(3022);
                } else {
                    restartScan();
                }
            }
        }
    }

    /**
     * Tries the formats in a fixed order, and the first match wins: direct or parsed bind code,
     * keyed code, share code, model code, dongle code. Each matching branch sets isScan. If
     * nothing matches, or the code is null or empty, the dialog below reports an illegal code.
     * Without a network it toasts, restarts and returns before any parsing.
     */
    protected void handleCode(String code) {
        boolean isScan = false;
        if (!TextUtils.isEmpty(code)) {
            if (!NetworkUtil.isNetworkAvailable(this)) {
                ToastUtil.showToast(R.string.tip_network_unavailable);
                restartScan();
                return;
            }

            // Every check below uses the normalized form, never the raw scanned text.
            String normalizedCode = ModelUtils.normalizeCode(code);
            String bindCode;
            // A direct bind code is sent unchanged. Otherwise parseCode, then parseFallbackCode,
            // try to extract one, and a non-null result from either takes the bindByCode path.
            if (ModelUtils.isDirectBindCode(normalizedCode)) {
                bindCode = normalizedCode;
            } else {
                bindCode = ModelUtils.parseCode(normalizedCode);
                if (bindCode == null) {
                    bindCode = ModelUtils.parseFallbackCode(normalizedCode);
                }
            }
            if (bindCode != null) {
                directBind = true;
                DeviceDataManager.bindByCode(bindCode);
                isScan = true;
                showDialog(getString(R.string.process_code));
            } else if (ModelUtils.isKeyedCode(normalizedCode)) {
                // code layout: <first>-<did>-<key>
                String[] array = normalizedCode.split("-");
                // Needs at least three dash-separated parts. For A-B-C, deviceCode is B and the
                // call is bindDevice(B, A, sign(timestamp bytes, C), timestamp, null).
                deviceCode = array[1];
                // Whole seconds by integer division, so 12345678 ms becomes "12345". The same
                // string is both signed and sent.
                String timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
                directBind = false;
                DeviceDataManager.bindDevice(array[1], array[0], ToastUtil.sign(timeStamp.getBytes(), array[2]), timeStamp, null);
                isScan = true;
                showDialog(getString(R.string.process_code));
            } else if (ModelUtils.isDirectBindCode(normalizedCode)) {
                directBind = true;
                DeviceDataManager.bindByCode(normalizedCode);
                isScan = true;
                showDialog(getString(R.string.process_code));
            } else if (ModelUtils.isShareCode(normalizedCode)) {
                // Set before the request, so the share toast is ready when the success reply
                // arrives.
                shareDevice = true;
                isScan = true;
                showDialog(getString(R.string.process_code));
                directBind = false;
                DeviceDataManager.acceptShare(normalizedCode);
            } else if (ModelUtils.isModelCode(normalizedCode)) {
                // A model code opens the add-guide page and finishes this screen without any
                // server request. configType is 2 for the AP operation type and 1 otherwise.
                Intent intent = PageConstants.newActionIntent("app_add_guide");
                intent.putExtra("device_model", normalizedCode);
                intent.putExtra("deviceCode", normalizedCode);
                intent.putExtra("oper_type", operType);
                intent.putExtra("configType", operType == CategoryListActivity.OPER_TYPE_AP ? 2 : 1);
                startActivity(intent);
                finish();
                isScan = true;
            } else if (ModelUtils.isDongleCode(normalizedCode)) {
                LogUtil.debug(LOG_TAG, "AddDeviceHelper.isDongleCode");
                // The dongle code serves as both the device id and deviceCode. The model comes
                // from the device_model extra, which is null when the caller did not pass it.
                deviceCode = normalizedCode;
                DeviceDataManager.bindDevice(normalizedCode, "", deviceModel, null, null);
                isScan = true;
                showDialog(getString(R.string.process_code));
            }
        }
        if (!isScan) {
            dialog = DialogFactory.create(this, DialogFactory.TYPE_CONFIRM);
            dialog.setTitle(R.string.scan_fail);
            dialog.setMessage(getString(R.string.illegal_code));
            dialog.setSingleButton();
            dialog.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    restartScan();
                }
            });
            dialog.show();

        }
    }

    /**
     * On a new thread, calls the d_2 helper's c(path), then d(path) only when c returned empty,
     * then b(path) only when both were empty. On the UI thread, the first non-empty result becomes
     * a ScanResult, with type 1 for c or d and type 2 for b. It then goes through onScanResult
     * like a camera result. Each outcome closes the dialog shown at the start.
     */
    private void recognizeImage(final String path) {
        showDialog(getString(R.string.tip_wait));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An empty path ends early with a failure toast. The toast and the dialog
                    // close are posted to the UI thread, because this code runs on the worker
                    // thread.
                    if (TextUtils.isEmpty(path)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.showToast(R.string.regnize_fail);
                                closeDialog();
                            }
                        });
                        return;
                    }
                    final String qr = cn.bertsir.zbar.utils.d_2.b().c(path);
                    // The d and b attempts also run here, on the worker thread; the runnable only
                    // hands their results on.
                    final String bar = TextUtils.isEmpty(qr) ? cn.bertsir.zbar.utils.d_2.b().d(path) : null;
                    final String anyCode = TextUtils.isEmpty(qr) && TextUtils.isEmpty(bar) ? cn.bertsir.zbar.utils.d_2.b().b(path) : null;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // This runnable already runs on the UI thread, so the nested
                            // runOnUiThread calls that close the dialog run at once instead of
                            // being queued.
                            final ScanResult simpleScanResult = new ScanResult();
                            if (!TextUtils.isEmpty(qr)) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        closeDialog();
                                    }
                                });
                                simpleScanResult.setContent(qr);
                                simpleScanResult.setType(1);
                                cn.bertsir.zbar.utils.d_2.b().e(croppedImagePath);
                                onScanResult(simpleScanResult);
                            } else {
                                if (!TextUtils.isEmpty(bar)) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            closeDialog();
                                        }
                                    });
                                    simpleScanResult.setContent(bar);
                                    simpleScanResult.setType(1);
                                    cn.bertsir.zbar.utils.d_2.b().e(croppedImagePath);
                                    onScanResult(simpleScanResult);
                                } else {
                                    try {
                                        if (!TextUtils.isEmpty(anyCode)) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    closeDialog();
                                                }
                                            });
                                            simpleScanResult.setContent(anyCode);
                                            simpleScanResult.setType(2);
                                            cn.bertsir.zbar.utils.d_2.b().e(croppedImagePath);
                                            onScanResult(simpleScanResult);
                                        }else {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ToastUtil.showToast(R.string.regnize_fail);
                                                    closeDialog();
                                                }
                                            });

                                        }
                                    } catch (Exception e) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ToastUtil.showToast(R.string.regnize_fail);
                                                closeDialog();
                                            }
                                        });
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    // This catch covers the worker thread's part, all three decoders included.
                    e.printStackTrace();
                    LogUtil.error(LOG_TAG,"recognise err : " + e.getMessage());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showToast(R.string.regnize_fail);
                            closeDialog();
                        }
                    });
                }
            }
        }).start();
    }


    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void setSeekBarColor(SeekBar seekBar, int color) {
        Drawable thumb = seekBar.getThumb();
        thumb.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        Drawable progress = seekBar.getProgressDrawable();
        progress.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Common end point for camera and album results. It calls the d_2 helper with the application
     * context and plays the beep at full volume on both channels, once and at normal rate. It then
     * turns the flash off and hands the content to handleCode.
     */
    private void onScanResult(ScanResult result) {
        cn.bertsir.zbar.utils.d_2.b().c(getApplicationContext());
        soundPool.play(soundId, 1, 1, 1, 0, 1);
        if (cameraPreview != null) {
            cameraPreview.setFlash(false);
        }
        handleCode(result.getContent());
    }

    /**
     * Calls f, registers scanCallback again, then calls e, in the same order as onResume. Failure
     * handlers call this so another code can be scanned.
     */
    protected void restartScan() {
        if (cameraPreview != null) {
            cameraPreview.f();
            cameraPreview.setScanCallback(scanCallback);
            cameraPreview.e();
        }
    }

    /**
     * Both branches start an image chooser with request code 1, which onActivityResult checks. The
     * d_2 helper's a() decides whether the pick is aimed at the MediaStore external images Uri or
     * is a plain image pick.
     */
    private void openAlbum() {
        if (cn.bertsir.zbar.utils.d_2.b().a()) {
            Intent openAlbumIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            openAlbumIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(Intent.createChooser(openAlbumIntent, getString(R.string.sel_regnize_pic)), 1);
        } else {
            Intent openAlbumIntent = new Intent();
            openAlbumIntent.setAction(Intent.ACTION_PICK);
            openAlbumIntent.setType("image/*");
            startActivityForResult(Intent.createChooser(openAlbumIntent, getString(R.string.sel_regnize_pic)), 1);
        }
    }
}
