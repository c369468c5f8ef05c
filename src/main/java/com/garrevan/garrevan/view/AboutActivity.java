/*
 * About screen that shows the app version, a QR code of Constants.appUrl, and a share button.
 * processLogic fills the views and, only when Constants.shareConfig is set, creates and primes the
 * ShareManager. onClick then opens that manager's share board and onDestroy closes its webview.
 * Both share the nullable shareManager field.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garrevan.base.define.Constants;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.ToastUtil;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.ShareManager;

public class AboutActivity extends BaseActivity implements View.OnClickListener {
	private ShareManager shareManager;
	protected ImageButton shareButton;
	protected TextView shareLabel;
	private TextView versionText, qrCodeImage;

	private TextView titleText;
	private String shareUrl;
	private Bitmap qrBitmap;

	/**
	 * Loads the share text (which embeds the app URL), launcher image, target URL and APP type
	 * into shareManager, so it must run after the manager is created.
	 */
	private void shareApp() {
		String content = getString(R.string.share_content_app,Constants.appUrl);
		shareManager.setShareText(content);
		shareManager.setShareImageRes(R.drawable.ic_launcher_rectangular);
		shareManager.setTargetUrl(Constants.appUrl);
		shareManager.setShareType(ShareManager.ShareType.APP);
	}

	@Override
	protected void findViewById() {
		versionText = findViewById(R.id.about_version_txt);
		qrCodeImage = findViewById(R.id.about_code_img);
		shareButton = findViewById(R.id.btn_fun1);
		shareLabel = findViewById(R.id.fun1_txt);
		titleText = findViewById(R.id.title);
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_about);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		// The button is visible only when shareConfig is non-null, which is also the only case in
		// which shareManager is created.
		if (v.getId() == R.id.btn_fun1) { // 分享app
			if (NetworkUtil.isNetworkAvailable(AboutActivity.this)) { // 检查网络
				shareManager.showShareBoard();
			} else {
				ToastUtil.showToast(AboutActivity.this, R.string.tip_network_unavailable);
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// shareManager stays null when shareConfig was null, so this guard is needed.
		if (shareManager != null) {
			shareManager.closeWebview();
		}
	}

	@Override
	protected void processLogic() throws Exception {
		// The share button shows only where sharing is set up (see below).
		shareButton.setVisibility(Constants.shareConfig != null ? View.VISIBLE : View.GONE);
		shareButton.setImageResource(R.drawable.ic_share);
		shareLabel.setText(R.string.share);
		// Copies the button's visibility so the label hides and shows along with it.
		shareLabel.setVisibility(shareButton.getVisibility());
		titleText.setText(R.string.me_about);
		String versionName = ToastUtil.getAppVersionName(AboutActivity.this);
		versionText.setText(getResources().getString(R.string.me_version) + versionName);
		shareUrl=Constants.appUrl;
		if(!TextUtils.isEmpty(shareUrl)){
			// Encodes the URL plus "?" and the current time in milliseconds, so each visit
			// produces a different string, as a 200 dp by 200 dp bitmap converted to pixels.
			qrBitmap = cn.bertsir.zbar.utils.d_2.b().a(shareUrl+"?"+System.currentTimeMillis(), ToastUtil.dpToPx(this, 200), ToastUtil.dpToPx(this, 200));
			// The QR bitmap is shown as the TextView's top compound drawable, not in an ImageView.
			qrCodeImage.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(getResources(),qrBitmap),null,null);
		}

		if (Constants.shareConfig != null) {
			// The SDK is initialised before shareApp fills in the content.
			shareManager = new ShareManager(this);
			shareManager.initShareSdk();
			// 分享app
			shareApp();
		}

	}

	@Override
	protected void setListener() {
		shareButton.setOnClickListener(this);

	}

}
