/*
 * Hosts a web page and, when given a "deviceId", acts as that device's control panel. processLogic
 * picks the title, records the device in AppContext.currentDeviceId, and either loads the URL with
 * the JS bridge or hands everything to SuperWebX5Fragment. handleMsg first handles replies that
 * every open panel for the device acts on: status pushes, unbind or reset notices, and rename and
 * delete results. Then, only for the panel in front, it handles the bridge codes that open
 * sharing, messages, rename, delete, setup, update, about and family screens. Rename and delete
 * show a progress dialog that the later replies close.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.evvavia.view.ShareDeviceActivity;
import com.garrevan.base.DeviceJsBridge;
import com.garrevan.base.core.BaseDialog;
import com.garrevan.base.core.AppDialog;
import com.garrevan.base.domain.DeviceInfo;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.DialogFactory;
import com.garrevan.base.util.MessageUtil;
import com.garrevan.base.util.ToastUtil;
import com.garrevan.baseapp.R;
import com.garrevan.bean.SearchFamily;
import com.garrevan.garrevan.adapter.DeviceDataManager;
import com.garrevan.garrevan.adapter.PageConstants;
import com.garrevan.garrevan.service.DeviceService;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.List;

/**
 * Shows the "url" extra. Given a "deviceId" it is that device's panel: the page reaches the app
 * through DeviceJsBridge ("deviceJs") and the bridge's codes come back here. A status change of
 * the device (9002 with its id, 2061 with {"as":{..},"from":id}) calls the page's
 * updateStatus(attribute map). A page that a panel opens ("fromPanel") is shown by
 * SuperWebX5Fragment instead, with the device's cloud menu ("menuJs").
 */
public class WebViewActivity extends BaseActivity {
	private WebView webView;
	private String deviceId;
	/**
	 * Set only in the "fromPanel" case; key events go to it first.
	 */
	private SuperWebX5Fragment menuPage;

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.screen_web_view);
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		webView = findViewById(R.id.web_view);
	}

	@Override
	protected void processLogic() throws Exception {
		Intent intent = getIntent();
		deviceId = intent.getStringExtra("deviceId");
		DeviceInfo device = deviceId == null ? null : DeviceService.getInstance().getDevice(deviceId);
		String title = intent.getStringExtra("title");
		// A "title" extra always wins; the device name is used only when there is no title and the
		// device is known.
		titleView.setText(title == null && device != null ? device.getName() : title);
		if (!intent.getBooleanExtra("needTitle", true)) {
			findViewById(R.id.title_bar).setVisibility(View.GONE);
		}
		webView.getSettings().setJavaScriptEnabled(true);
		// A WebViewClient keeps links inside this view instead of handing them to another app.
		webView.setWebViewClient(new WebViewClient());
		if (deviceId != null) {
			AppContext.currentDeviceId = deviceId;
			if (intent.getBooleanExtra("fromPanel", false)) {
				webView.setVisibility(View.GONE);
				menuPage = SuperWebX5Fragment.newInstance(intent.getExtras());
				// Returns before the bridge and loadUrl, so the activity's own hidden webView
				// never loads anything and the fragment gets the whole extras bundle.
				getSupportFragmentManager().beginTransaction().add(R.id.web_root, menuPage).commit();
				return;
			}
			webView.addJavascriptInterface(new DeviceJsBridge(deviceId, this), "deviceJs");
		}
		webView.loadUrl(intent.getStringExtra("url"));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The fragment may consume the key; otherwise the activity handles it as usual.
		return menuPage != null && menuPage.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// Back walks the page history first; a "fromPanel" screen never loaded its webView, so
		// back there goes straight to the activity.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void handleMsg(Message msg) {
		// Plain pages without a device ignore every message.
		if (deviceId == null) {
			return;
		}
		switch (msg.what) {
		case 2061:
		case 9002:
			// 9002 carries the device id itself and 2061 a JSON with "from". A plain id is not
			// JSON, so field returns null for it and only the first test can match.
			if (deviceId.equals(msg.obj) || deviceId.equals(field(msg.obj, "from"))) {
				DeviceInfo d = DeviceService.getInstance().getDevice(deviceId);
				if (d != null) {
					// The attributes are reread from DeviceService, not taken from the message,
					// and inserted as JS source; status {"p":1} runs updateStatus({"p":1}). The
					// typeof test skips pages that define no updateStatus.
					webView.evaluateJavascript("typeof updateStatus=='function'&&updateStatus(" + d.getStatus() + ")", null);
				}
			}
			// These cases return, so the panel-only switch below never sees them.
			return;
		case 9017:
			Msg notify = msg.obj instanceof String ? MessageUtil.parseMsg((String) msg.obj) : null;
			if (notify != null && deviceId.equals(notify.getDeviceId())
					&& ("unbind".equals(notify.getOfficialId()) || "reset".equals(notify.getOfficialId()))) {
				finish();
			}
			return;
		case 9027:
			closeDialog();
			// Any reply closes the progress dialog, but only the one naming this device finishes
			// the panel.
			if (deviceId.equals(msg.obj)) {
				finish();
			}
			return;
		case 9028:
			closeDialog();
			return;
		case 9032:
			closeDialog();
			DeviceInfo renamed = DeviceService.getInstance().getDevice(deviceId);
			// A fixed "title" extra is kept after a rename.
			if (renamed != null && getIntent().getStringExtra("title") == null) {
				titleView.setText(renamed.getName());
			}
			return;
		case 9033:
			closeDialog();
			if (msg.obj instanceof String) {
				ToastUtil.showToast((String) msg.obj);
			}
			return;
		default:
			break;
		}
		// The panel codes carry no device, so only the panel in front acts on them.
		if (AppContext.context != this) {
			return;
		}
		DeviceInfo device = DeviceService.getInstance().getDevice(deviceId);
		switch (msg.what) {
		case 2034:
			// with data (an account) the device is shared with that user, else by QR code
			String account = field(msg.obj, "data");
			if (!TextUtils.isEmpty(account)) {
				DeviceDataManager.addFamilyByAccount(account);
				break;
			}
		// The 2034 case has no break after its if, so an empty account falls through to here.
		case 2032:
			startActivity(new Intent(this, ShareDeviceActivity.class).putExtra("deviceId", deviceId));
			break;
		case 3033:
			// Needs a known device for its name. confirmFor may also return null, and then nothing
			// opens.
			Intent confirm = device == null ? null : AddFamily2Activity.confirmFor((List<SearchFamily>) msg.obj);
			if (confirm != null) {
				startActivity(confirm.putExtra("type", AddFamily2Activity.TYPE_SHARE).putExtra("did", deviceId)
						.putExtra("deviceName", device.getName()));
			}
			break;
		case 3034:
			ToastUtil.showToast((String) msg.obj);
			break;
		case 2033:
			startActivity(PageConstants.newActionIntent("app_msg_list").putExtra("msgType", "typeDevice"));
			break;
		case 2035:
			showRenameDialog(device);
			break;
		case 2036:
			showDeleteDialog();
			break;
		case 2037:
			// Setup needs the device's model, so it is skipped for an unknown device.
			if (device != null) {
				startActivity(PageConstants.newActionIntent("app_add_guide").putExtra("oper_type", 3)
						.putExtra("device_model", device.getModelId())
						.putExtra("device_model_name", device.getModelName()).putExtra("deviceId", deviceId));
			}
			break;
		case 2038:
			// The cast picks the Serializable overload of putExtra for the id.
			startActivity(PageConstants.newActionIntent("app_module_update").putExtra("moduleInfo", (Serializable) deviceId));
			break;
		case 2039:
			startActivity(new Intent(this, DeviceAboutActivity.class).putExtra("deviceId", deviceId)
					.putExtra("attr", msg.obj == null ? null : msg.obj.toString()));
			break;
		case 2055:
			startActivity(new Intent(this, FamilyActivity.class));
			break;
		case 2060:
			finish();
			break;
		default:
			break;
		}
	}

	/** The key's value in a JSON message, or null. */
	private static String field(Object obj, String key) {
		try {
			// A null obj becomes the text "null", which fails to parse and so returns null. A
			// missing key also gives null, for example {"from":"d1"} asked for "data".
			return new JSONObject(String.valueOf(obj)).optString(key, null);
		} catch (Exception e) {
			return null;
		}
	}

	private void showRenameDialog(DeviceInfo device) {
		final BaseDialog edit = DialogFactory.create(this, DialogFactory.TYPE_EDIT);
		edit.setTitle(R.string.screen_rename_device);
		// The current name, or an empty string when the device is unknown.
		edit.setMessage(device == null ? "" : device.getName());
		edit.show();
		edit.setPositiveButton(R.string.confirm, new BaseDialog.ConfirmListener() {
			@Override
			public void onConfirm() {
				// Relies on TYPE_EDIT creating an AppDialog.EditDialog.
				String name = ((AppDialog.EditDialog) edit).getEditText().getText().toString().trim();
				// A blank name is refused before any request is sent, so no progress dialog is
				// left open.
				if (TextUtils.isEmpty(name)) {
					ToastUtil.showToast(R.string.screen_name_empty);
					return;
				}
				showDialog(getString(R.string.operating));
				DeviceDataManager.renameDevice(deviceId, name);
			}
		});
	}

	private void showDeleteDialog() {
		BaseDialog confirm = DialogFactory.create(this, DialogFactory.TYPE_CONFIRM);
		confirm.setTitle(R.string.screen_delete_device);
		confirm.setMessage(getString(R.string.screen_delete_device_tip));
		confirm.show();
		// A null listener gives the cancel button no extra work.
		confirm.setNegativeButton(R.string.cancel, null);
		confirm.setPositiveButton(R.string.confirm, new BaseDialog.ConfirmListener() {
			@Override
			public void onConfirm() {
				// The progress dialog stays open until 9027 or 9028 arrives.
				showDialog(getString(R.string.operating));
				DeviceDataManager.deleteDevice(deviceId);
			}
		});
	}
}
