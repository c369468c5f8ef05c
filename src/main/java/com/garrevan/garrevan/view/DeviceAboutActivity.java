/*
 * Shows details for one device given by the deviceId extra: icon, category name, device id and
 * firmware version, plus entries for help, common problems, feedback, upgrade and reset.
 * processLogic reads the optional attr JSON extra to decide which entries appear, looks the device
 * up in DeviceService, and takes version info from DeviceCache or requests it. refreshVersionText
 * then sets upgradeAvailable, which the version entry checks on click. handleMsg refreshes the
 * version on 9032 and closes the page when message 9027 or an unbind/reset notice names this
 * device. With showReset "reset_directly", the reset entry confirms and calls
 * DeviceDataManager.resetDevice itself; otherwise it opens the reset guide.
 */
package com.garrevan.garrevan.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrevan.base.domain.Msg;
import com.garrevan.base.domain.DeviceInfo;
import com.garrevan.base.domain.DeviceVersionInfo;
import com.garrevan.base.core.BaseDialog;
import com.garrevan.base.ProductCatalog;
import com.garrevan.base.cache.DeviceCache;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.DialogFactory;
import com.garrevan.base.util.LogUtil;
import com.garrevan.base.util.MessageUtil;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.ToastUtil;
import com.garrevan.garrevan.manager.DeviceIconLoader;
import com.garrevan.garrevan.adapter.DeviceDataManager;
import com.garrevan.garrevan.adapter.PageConstants;
import com.garrevan.garrevan.service.DeviceService;
import com.garrevan.baseapp.R;
import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.machtalk.bean.export.Category;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class DeviceAboutActivity extends BaseActivity implements
		View.OnClickListener {
	private ImageView labelImage, versionImage;
	private TextView labelText, versionText, deviceIdText;
	private LinearLayout helpLayout, feedbackLayout, versionLayout,
			resetLayout;
	private View problemLayout, otherLayout;
	private DeviceVersionInfo versionInfo;
	private DeviceInfo device;
	/**
	 * Raw showReset value from attr: "true" shows the reset entry leading to the guide, and
	 * "reset_directly" shows it leading to the confirm dialog. It is null when no attr was passed.
	 */
	private String showResetFlag;
	/**
	 * Set only by refreshVersionText: true when versionInfo has a non-empty upgrade version. It
	 * gates the version click.
	 */
	private boolean upgradeAvailable = false;

	/**
	 * Stays null when no attr extra was passed.
	 */
	private JSONObject attrJson = null;

	@Override
	protected void handleMsg(Message msg) {
		// 9032 and 9033 go to onVersionResult as success and failure. 9027 and 9028 close the
		// progress dialog, with 9027 also finishing the page when msg.obj equals this device's id.
		// 9017 is checked for a deletion notice.
		switch (msg.what) {
		case 9032:
			onVersionResult(msg, true);
			break;
		case 9033:
			onVersionResult(msg, false);
			break;
		case 9027:
			closeDialog();
		    if (device != null) {
		        String devId = (String) msg.obj;
		        if (device.getDeviceId().equals(devId)) {
		            this.finish();
		        }
		    }
			break;
		case 9028:
			closeDialog();
			break;
        case 9017:
            finishIfDeviceDeleted(msg);
            break;
		default:
			break;
		}
	}

	/**
	 * msg.obj must be a String that MessageUtil.parseMsg parses. The page closes only if the
	 * parsed device id equals this device's and the official id is "unbind" or "reset", so notices
	 * for other devices or other kinds are ignored.
	 */
	protected void finishIfDeviceDeleted(Message msg) {
	    Msg notify = null;
	    
	    Object obj = msg.obj;
	    if (obj instanceof String) {
	        notify = MessageUtil.parseMsg((String) obj);
	    }
	    
	    if (device != null && notify != null && device.getDeviceId().equals(notify.getDeviceId())
	            && ("unbind".equals(notify.getOfficialId()) || "reset".equals(notify.getOfficialId()))) {
	        LogUtil.debug(TAG, "device has been deleted,finish");
	        this.finish();
	    }
    }

    @Override
	protected void findViewById() {
		super.findViewById();

		// set label image and text
		labelImage = findViewById(R.id.lable_img);
		labelText = findViewById(R.id.lable_txt);

		helpLayout = findViewById(R.id.help_layout);
		problemLayout = findViewById(R.id.problem_layout);
		feedbackLayout = findViewById(R.id.feedback_layout);
		versionLayout = findViewById(R.id.version_layout);
		versionImage = findViewById(R.id.version_img);
		versionText = findViewById(R.id.version_txt);

		// 重置设备
		resetLayout = findViewById(R.id.reset_layout);
		deviceIdText = findViewById(R.id.tv_device_id);

	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_device_about);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		// Checks run in order: network, server connection, then upgradeAvailable. Only when all
		// pass is the module update page opened, with the device id in the moduleInfo extra.
		if (id == R.id.version_layout) {
			if (!NetworkUtil.isNetworkAvailable(this)) {
				ToastUtil.showToast(R.string.tip_network_unavailable);
			} else if (!MachtalkSDK.getMessageManager().isServerConnected()) {
				ToastUtil.showToast(R.string.tip_server_unconnect);
			} else {
				if (upgradeAvailable) {
					Intent intent = PageConstants.newActionIntent("app_module_update");
					Bundle bundle = new Bundle();
					bundle.putSerializable("moduleInfo", device.getDeviceId());
					intent.putExtras(bundle);
					startActivity(intent);
				} else {
					ToastUtil.showToast(R.string.module_not_need_upgrade);
				}
			}
		} else if (id == R.id.feedback_layout) {
			if (device != null) {
				Intent intent = PageConstants.newActionIntent("app_feedback");
				intent.putExtra("deviceModel", device.getModelName());
				intent.putExtra("deviceId", device.getDeviceId());
				startActivity(intent);
			}
		} else if (id == R.id.help_layout) {
			String helpUrl = attrJson.optString("helpUrl");
			if (!TextUtils.isEmpty(helpUrl)) {
				Intent intent = PageConstants.newActionIntent("app_web");
				intent.putExtra("url", helpUrl);
				intent.putExtra("title", getString(R.string.device_help));
				if (device != null) {
					intent.putExtra("deviceId", device.getDeviceId());
				}
				startActivity(intent);
			} else {
				ToastUtil.showToast(R.string.no_develop);
			}
		} else if (id == R.id.reset_layout) {
			if (device != null) {
				// With "reset_directly" the reset is sent from this page after confirmation. Any
				// other flag value opens the reset guide with OPER_TYPE_RESET and the device's
				// model id, model name and id.
				if ("reset_directly".equals(showResetFlag)) {
					showResetConfirm();
				} else {
					Intent intent = PageConstants.newActionIntent("app_reset_guide");
					intent.putExtra(CategoryListActivity.EXTRA_DEVICE_MODEL_KEY,
							device.getModelId());
					intent.putExtra(CategoryListActivity.EXTRA_DEVICE_MODEL_NAME_KEY,
							device.getModelName());
					intent.putExtra("deviceId",
							device.getDeviceId());
					intent.putExtra("oper_type",
							CategoryListActivity.OPER_TYPE_RESET);
					startActivity(intent);
				}
			}
		} else if (id == R.id.problem_layout) {
			// attrJson is null without the attr extra, so problemUrl is then null and the toast is
			// shown. The entry can still be visible through the category-key rule in processLogic.
			String problemUrl = attrJson == null ? null : attrJson.optString("questionUrl");
			if (!TextUtils.isEmpty(problemUrl)) {
				Intent intent = PageConstants.newActionIntent("app_web");
				intent.putExtra("url", problemUrl);
				intent.putExtra("title", getString(R.string.common_problem));
				if (device != null) {
					intent.putExtra("deviceId", device.getDeviceId());
				}
				startActivity(intent);
			} else {
				ToastUtil.showToast(R.string.no_develop);
			}
		} 
	}

	@Override
	protected void processLogic() throws Exception {
		titleView.setText(R.string.title_device_about);
		Intent intent = getIntent();

		String attr = intent.getStringExtra("attr");
		// Missing keys give "" from optString, so an absent helpUrl or questionUrl leaves its
		// entry as the layout set it. The version entry is hidden only for the exact string
		// "false".
		if (attr != null) {
			attrJson = new JSONObject(attr);

			String helpUrl = attrJson.optString("helpUrl");
			String questionUrl = attrJson.optString("questionUrl");
			String showUpgrade = attrJson.optString("showUpgrade");
			showResetFlag = attrJson.optString("showReset");

			if (!TextUtils.isEmpty(helpUrl)) {
				helpLayout.setVisibility(View.VISIBLE);
			}
			if (!TextUtils.isEmpty(questionUrl)) {
				problemLayout.setVisibility(View.VISIBLE);
			}
			if ("false".equals(showUpgrade)) {
				versionLayout.setVisibility(View.GONE);
			}

			if ("true".equals(showResetFlag) || "reset_directly".equals(showResetFlag)) {
				resetLayout.setVisibility(View.VISIBLE);
			}
		}

		// 获取device
		String deviceId = intent.getStringExtra("deviceId");
		// If no device matches, the icon, label, id text and version request are skipped, and only
		// the version line is filled with the latest-version text.
		device = DeviceService.getInstance().getDevice(deviceId);

		if (device != null) {
			Drawable imgDrawable = DeviceIconLoader.loadIcon(device.getModelId(), false);
			if (imgDrawable != null) {
				labelImage.setImageDrawable(imgDrawable);
			}

			Category category = null;
			String code = device.getModelId();
			if (!TextUtils.isEmpty(code)) {
				// The category name is looked up by model id first, and by model only when that
				// finds nothing or the model id is empty.
				category = ProductCatalog.getInstance().findByCode(code);
			}
			if (category == null) {
				String model = device.getModel();
				if (!TextUtils.isEmpty(model)) {
					category = ProductCatalog.getInstance().findByModel(model);
				}
			}
			if (category != null) {
				labelText.setText(category.getName());
			}
			deviceIdText.setText(String.format(getString(R.string.device_id),
					device.getDeviceId()));

			// 获取version信息
			if (DeviceCache.getInstance().getVersionInfo(device.getDeviceId()) != null) {
				versionInfo = DeviceCache.getInstance().getVersionInfo(device.getDeviceId());
			} else {
				DeviceDataManager.requestVersionInfo(deviceId);
			}

			// 特定品类显示常见问题入口
			String categoryKey = ProductCatalog.getInstance().getCategoryKey(
					device.getModelId());
			// A category key with this prefix shows the common-problem entry even when attr has no
			// questionUrl.
			if (categoryKey != null && categoryKey.startsWith("300SCT007P01")) {
				problemLayout.setVisibility(View.VISIBLE);
			}
		}


		refreshVersionText();
	}

	@Override
	protected void setListener() {
		helpLayout.setOnClickListener(this);
		problemLayout.setOnClickListener(this);
		feedbackLayout.setOnClickListener(this);
		versionLayout.setOnClickListener(this);
		resetLayout.setOnClickListener(this);
	}

	protected void onVersionResult(Message msg, boolean success) {
		if (success) {
			versionInfo = DeviceCache.getInstance().getVersionInfo(device.getDeviceId());
			refreshVersionText();
		} else {
			// On failure msg.obj is cast to String; a null value shows no toast.
			String errorMsg = (String) msg.obj;
			if (errorMsg != null)
				ToastUtil.showToast(errorMsg);
		}
	}

	private void showResetConfirm() {
		BaseDialog dialog = DialogFactory.create(this, DialogFactory.TYPE_CONFIRM);
		dialog.setTitle("");
		dialog.setMessage(getString(R.string.reset_device_tip));
		dialog.setPositiveButton(null, new BaseDialog.ConfirmListener() {

			@Override
			public void onConfirm() {
				if (!NetworkUtil.isNetworkAvailable(AppContext.context)) {
					ToastUtil.showToast(R.string.tip_network_unavailable);
				} else if (device != null) {
					showDialog(getString(R.string.operating));
					// The current time in milliseconds, as text, is sent both plain and encrypted
					// with the device key through ToastUtil.encrypt.
					String identifier = String.valueOf(System.currentTimeMillis());
					DeviceDataManager.resetDevice(device.getDeviceId(),
									ToastUtil.encrypt(identifier.getBytes(),
											device.getKey()),
									identifier);
				} else {
					LogUtil.error(TAG, "device null");
				}
			}
		});
		dialog.show();
	}

	private void refreshVersionText() {
		String version;

		// Example: versionName "1.2" with a non-empty upgrade version shows the upgrade marker and
		// formats "1.2" into device_latest_version. With no versionInfo or an empty name, the
		// me_latest_version text is formatted in instead.
		if (versionInfo != null) {

			if (!TextUtils.isEmpty(versionInfo.getUpgradeVersion())) {
				upgradeAvailable = true;
				versionImage.setVisibility(View.VISIBLE);
			} else {
				upgradeAvailable = false;
				versionImage.setVisibility(View.GONE);
			}

			if (!TextUtils.isEmpty(versionInfo.getVersionName())) {
				version = versionInfo.getVersionName();
			} else {
				version = getString(R.string.me_latest_version);
			}

		} else {
			upgradeAvailable = false;
			versionImage.setVisibility(View.GONE);
			version = getString(R.string.me_latest_version);
		}

		String latestText = getString(R.string.device_latest_version);
		String content = String.format(latestText, version);
		versionText.setText(content);
	}

}
