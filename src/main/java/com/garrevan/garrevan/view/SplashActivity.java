/*
 * Launch screen that gates app start-up. It registers crash reporting and can ask the user to
 * accept the service and privacy terms. It then checks storage access, shows a cached ad image,
 * copies the stored login user into the Machtalk SDK and routes to the guide or main page.
 * processLogic starts the flow; it, the agree button and a granted permission result all lead to
 * initApp. The shared flags CloudWindowApp.inForeground and CloudWindowApp.launched decide whether
 * the 2000 ms splash delay is shown or the main page opens at once, while handleMsg applies ad
 * results or a forced logout.
 */
package com.garrevan.garrevan.view;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.baidu.mobstat.SendStrategyEnum;
import com.baidu.mobstat.g;
import com.garrevan.base.CloudWindowApp;
import com.garrevan.base.core.BaseDialog;
import com.garrevan.base.domain.MailConfig;
import com.garrevan.base.core.CrashReporter;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.DialogFactory;
import com.garrevan.base.util.FileUtils;
import com.garrevan.base.util.LogUtil;
import com.garrevan.base.util.PermissionUtil;
import com.garrevan.base.util.ToastUtil;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.manager.AppSession;
import com.garrevan.garrevan.adapter.DeviceDataManager;
import com.garrevan.garrevan.adapter.PageConstants;
import com.garrevan.garrevan.service.DeviceService;
import com.garrevan.base.define.Constants;
import com.garrevan.base.prefs.PrefsHelper;
import com.garrevan.garrevan.logic.StorageChecker;
import com.garrevan.view.manager.DeviceStatusChecker;
import com.garrevan.view.manager.LoadingHelper;
import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.machtalk.bean.export.User;

public class SplashActivity extends BaseActivity {
    protected static final String LOG_TAG = SplashActivity.class.getSimpleName();
    protected ImageView adImage;

    @Override
    protected boolean isSupportImmersion() {
        return false;
    }

    /**
     * Copies each profile field from AppContext.loginUser onto the SDK's current user object; it
     * assumes loginUser is set and is called from initApp just before the open id and password are
     * read back from AppSession.user.
     */
    private void syncUserInfo() {
        User user = MachtalkSDK.getCurrentUser();
        user.setOpenId(AppContext.loginUser.getUid());
        user.setUsername(AppContext.loginUser.getUsername());
        user.setNickname(AppContext.loginUser.getNickname());
        user.setTelephone(AppContext.loginUser.getTelephone());
        user.setPassword(AppContext.loginUser.getPassword());
        user.setAvatar(AppContext.loginUser.getAvatar());
        user.setSubscribe(AppContext.loginUser.getSubscribe());
        user.setEmail(AppContext.loginUser.getEmail());
    }

    /**
     * Builds the mail settings used to send crash reports, taking the subject from a string
     * resource, and hands them to the CrashReporter singleton; onCreate calls it before
     * super.onCreate.
     */
    private void configureCrashReporter() {
        MailConfig mailConfig = new MailConfig();
        mailConfig.setHost("smtp.sina.com");
        mailConfig.setPort("25");
        mailConfig.setDebug(true);
        mailConfig.setUsername("crashreporter");
        mailConfig.setPassword("SMTP_PASSWORD_PLACEHOLDER");
        mailConfig.setFromEmail("crashreporter@mail.example");
        mailConfig.setToEmail("crashreports@inbox.example");
        mailConfig.setSubject(getResources().getString(R.string.app_crash_email_subject));
        CrashReporter.getInstance().init(mailConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppContext.isSplashStarted = true;
        configureCrashReporter();
        g.b(30);
        g.a(this, 1);
        g.a(0);
        g.a(this, SendStrategyEnum.SET_TIME_INTERVAL, 1, false);
        super.onCreate(savedInstanceState);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed on key-down so the user cannot leave the splash this way; every
        // other key goes to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Request code 1 is the only one handled here, and the first two results must both be
            // granted; a cancelled request yields empty arrays, which fails the length check and
            // counts as a refusal.
            case 1:
                // If request is cancelled, the result arrays are empty.
                // 用户同意授权
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    // Calling initApp again re-runs the storage check that led to the request;
                    // exceptions are only printed, which leaves the splash on screen.
                    try {
                        initApp();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // 用户不同意，向用户展示该权限作用
                    dialog = DialogFactory.create(this, DialogFactory.TYPE_CONFIRM);
                    // With no negative button and cancel disabled, the only way out of this dialog
                    // is its confirm button, which ends the process with System.exit(0).
                    dialog.hideNegativeButton();
                    dialog.setCancelable(false);
                    dialog.setMessage(getString(R.string.no_sdcard_read_write));
                    dialog.setPositiveButton(null, new BaseDialog.ConfirmListener() {

                        @Override
                        public void onConfirm() {
                            System.exit(0);// 关闭程序
                        }
                    });
                    dialog.show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        g.d(this);
    }

    /**
     * Subclass hook: returning false skips the terms dialog in processLogic and goes straight to
     * initApp.
     */
    protected boolean needsProtocolDialog() {
        return true;
    }

    /**
     * Subclass hook: returning false ignores the firstUse preference, so the delayed route always
     * opens the main page.
     */
    protected boolean shouldCheckFirstUse() {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        g.e(this);
    }

    @Override
    protected void findViewById() {
        // If loadViewLayout already finished the activity, no layout was set, so the lookup is
        // skipped and adImage stays null; handleAdResult and initApp both allow for that null.
        if (isFinishing()) {
            return;
        }
        adImage = findViewById(R.id.ad_img);
    }

    /**
     * On success msg.obj must be the file name of an image under AdPic, shown only if the view
     * exists; on failure msg.obj is only logged, and String.valueOf turns a null into the text
     * null.
     */
    protected void handleAdResult(Message msg, boolean isSuccess) {
        if (isSuccess) {
            String fileName = (String) msg.obj;
            if (adImage != null) {
                Drawable drawable = FileUtils.getDrawable("AdPic", fileName);
                adImage.setImageDrawable(drawable);
            }
            LogUtil.info(LOG_TAG, "启动页广告获取成功！");
        } else {
            String tip = String.valueOf(msg.obj);
            LogUtil.error(LOG_TAG, "启动页广告获取失败  - " + tip);
        }
    }

    /**
     * Closes any open dialog, shows msg.obj as a toast, raises the global force-logout flag,
     * clears the session with an empty argument and drops every SDK message connection.
     */
    protected void handleForceLogout(Message msg) {
        closeDialog();
        ToastUtil.showToast(this, (String) msg.obj);
        AppContext.isForceLogout = true;
        AppSession.logout("");
        MachtalkSDK.getMessageManager().disconnectAllConnections();
    }

    @Override
    protected void handleMsg(Message msg) {
        // 1009 forces a logout, 9005 and 9006 carry the success or failure of the splash ad fetch,
        // and any other message is ignored.
        switch (msg.what) {
            case 1009:
                handleForceLogout(msg);
                break;
            case 9005:
                handleAdResult(msg, true);
                break;
            case 9006:
                handleAdResult(msg, false);
                break;
            default:
                break;
        }

    }

    @Override
    protected void loadViewLayout() {
        // FLAG_ACTIVITY_BROUGHT_TO_FRONT means an existing task was brought forward rather than
        // freshly launched, so the splash finishes without setting a layout and the later steps
        // stop on isFinishing.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            LogUtil.error(LOG_TAG, "Splash error, exit.");
            finish();
            return;
        }
        setContentView(R.layout.activity_splash);
    }

    @Override
    protected void processLogic() throws Exception {

        if (isFinishing()) {
            return;
        }
        if (needsProtocolDialog()) {
            // Only the agree button stores this flag, and the default is false, so the dialog
            // keeps appearing on every launch until the user accepts.
            boolean hasAgree = PrefsHelper.getBoolean("read_and_agree_protocol", false);
            if (hasAgree) {
                initApp();
            } else {
                dialog = DialogFactory.create(this, DialogFactory.TYPE_CONFIRM);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setTitle("");
                String text = getResources().getString(R.string.splash_protocol_1, getResources().getString(R.string.app_name))
                        + getResources().getString(R.string.user_service_protocol)
                        + getResources().getString(R.string.and)
                        + getResources().getString(R.string.data_private_protocol)
                        + getResources().getString(R.string.splash_protocol_2);
                // The link ranges are character offsets into text and must follow the exact order
                // of the concatenation above. For example, a 10-character formatted prefix,
                // 6-character service title, 1-character joiner and 8-character privacy title give
                // a service link over 10 to 16 and a privacy link over 17 to 25. Reordering or
                // editing one part without updating these sums shifts the links.
                int serviceStart = getResources().getString(R.string.splash_protocol_1, getResources().getString(R.string.app_name)).length();
                int serviceEnd = serviceStart + getResources().getString(R.string.user_service_protocol).length();
                int privacyStart = serviceEnd + getResources().getString(R.string.and).length();
                int privacyEnd = privacyStart + getResources().getString(R.string.data_private_protocol).length();
                SpannableString spannable = new SpannableString(text);
                ClickableSpan service = new ClickableSpan() {

                    @Override
                    public void onClick(View widget) {
                        Intent intent = PageConstants.newActionIntent("app_web");
                        intent.putExtra("url", getString(R.string.url_register));
                        intent.putExtra("title", getString(R.string.user_service_protocol));
                        startActivity(intent);
                    }

                };
                ClickableSpan privacy = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Intent intent = PageConstants.newActionIntent("app_web");
                        intent.putExtra("url", getString(R.string.url_data_private));
                        intent.putExtra("title", getString(R.string.data_private_protocol));
                        startActivity(intent);
                    }
                };

                // SPAN_EXCLUSIVE_EXCLUSIVE stops each link from growing over text inserted at its
                // edges.
                spannable.setSpan(service, serviceStart, serviceEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(privacy, privacyStart, privacyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Set over the same ranges as the click spans, these recolour the link text with
                // R.color.skip and turn the underline off.
                UnderlineSpan serviceStyle = new UnderlineSpan() {
                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        ds.setColor(getResources().getColor(R.color.skip));
                        ds.setUnderlineText(false);
                    }
                };
                UnderlineSpan privacyStyle = new UnderlineSpan() {
                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        ds.setColor(getResources().getColor(R.color.skip));
                        ds.setUnderlineText(false);
                    }
                };
                spannable.setSpan(serviceStyle, serviceStart, serviceEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(privacyStyle, privacyStart, privacyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                TextView msgText = dialog.getMessageView();
                msgText.setText(spannable);
                // LinkMovementMethod is what lets the ClickableSpans receive taps; without it the
                // links render but do nothing.
                msgText.setMovementMethod(LinkMovementMethod.getInstance());
                dialog.setNegativeButton(getString(R.string.think_about_it), new BaseDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        // finish is posted 200 ms later rather than called inside the listener;
                        // declining stores nothing, so the dialog returns on the next launch.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 200);
                    }
                });
                dialog.setPositiveButton(getString(R.string.read_and_agree), new BaseDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        // Agreement is saved before initApp, so a later launch skips the dialog
                        // even if initApp throws here, where the exception is only printed.
                        PrefsHelper.putBooleans(new String[]{"read_and_agree_protocol"}, new Boolean[]{true});
                        try {
                            initApp();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                dialog.show();
            }
        } else {
            initApp();
        }
    }

    protected void initApp() throws Exception {
        // If the root and data directories are unusable while write permission is already held,
        // start-up stops with a toast; otherwise permission is requested, and a grant reaching
        // onRequestPermissionsResult with code 1 calls initApp again.
        if (!StorageChecker.check(Constants.ROOT_DIR, Constants.DATA_DIR)) {
            if (PermissionUtil.hasPermission(AppContext.context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = "应用程序初始化失败！";
                ToastUtil.showToast(this, message);
                LogUtil.error(LOG_TAG, message);
            } else {
                PermissionUtil.requestPermission(this);
            }
            return;
        }

        DeviceDataManager.initDataDir(Constants.ROOT_DIR);

        // An ad image name cached from an earlier run is shown at once; a later message 9005
        // replaces it.
        String adFileName = PrefsHelper.getString("adFileName", null);
        if (adFileName != null) {
            if (adImage != null) {
                Drawable drawable = FileUtils.getDrawable("AdPic", adFileName);
                adImage.setImageDrawable(drawable);
            }
        }

        LoadingHelper.show(this);
        // 初始化日志
        LogUtil.init();
        // 初始化参数存取类
        PrefsHelper.init();
        syncUserInfo();
        // Login counts only when both the open id and the password, used here as the access token,
        // are non-empty; otherwise device loading and status checks are skipped.
        String openId = AppSession.user.getOpenId();
        String accessToken = AppSession.user.getPassword();
        if (!TextUtils.isEmpty(openId) && !TextUtils.isEmpty(accessToken)) {
            // Devices load on a separate thread and only when the cached list is empty, so the
            // splash is not held up by the load.
            if (DeviceService.getInstance().getDevices().isEmpty()) {
                new Thread("InitDevice") {
                    @Override
                    public void run() {
                        DeviceService.getInstance().loadDevices();
                    }

                }.start();
            }
            // Device status is checked only with a live server connection, and the elapsed
            // milliseconds are logged.
            if (MachtalkSDK.getMessageManager().isServerConnected()) {
                long time = System.currentTimeMillis();
                DeviceStatusChecker.getInstance().check();
                LogUtil.info(LOG_TAG, "检查设备状态用时：" + (System.currentTimeMillis() - time));
            }

        }
        // runInFront is called only when the shared flag shows the app coming from the background,
        // and the flag is set first.
        if (!CloudWindowApp.inForeground) {
            CloudWindowApp.inForeground = true;
            MachtalkSDK.getMessageManager().runInFront();
        }

        // If the app has launched before in this process, the splash skips its delay and opens the
        // main page at once, refreshing devices first when connected; the first launch sets the
        // flag and waits 2000 ms before routing.
        if (CloudWindowApp.launched) {
            if (MachtalkSDK.getMessageManager().isServerConnected()) {
                DeviceDataManager.refreshDevices();
            }

            startActivity(PageConstants.newActionIntent("app_main"));
            finish();
        } else {
            CloudWindowApp.launched = true;
            // 启动页转场
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent;
                    if (shouldCheckFirstUse()) {
                        // firstUse defaults to true, so the first run goes to the guide page and
                        // clears the flag, and later runs go to the main page.
                        if (PrefsHelper.getBoolean("firstUse", true)) {
                            // 第一次使用-进入导航页
                            intent = PageConstants.newActionIntent("app_guide");
                            PrefsHelper.putBooleans(new String[]{"firstUse"}, new Boolean[]{false});
                        } else {
                            // 已经使用过-进入主页
                            intent = PageConstants.newActionIntent("app_main");
                        }
                    } else {
                        intent = PageConstants.newActionIntent("app_main");
                    }
                    startActivity(intent);
                    finish();

                }
            }, 2000);
        }
    }

}
