/*
 * Screen that collects a Wi-Fi name and password and passes them to
 * DeviceDataManager.bindDeviceWifi, together with the device model and id from the launching
 * intent. The result comes back as messages handled in handleMsg. On 3014 it closes. On 3015 it
 * shows any error text and hands over to AddFailReasonActivity, copying the model, name, bind type
 * and device code so that screen works on the same device.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.garrevan.base.util.ToastUtil;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.DeviceDataManager;

/**
 * Bind step of the add flow (actions app_bind_step and app_ap_bind_device): takes the Wi-Fi name
 * and password and binds ("bindDevice": bind, rebind or reset) the device through the cloud.
 * 3014 closes every add-flow screen; 3015 opens the fail help.
 */
public class BindDeviceActivity extends BaseActivity implements View.OnClickListener {
	private EditText ssidEdit, pwdEdit;

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.screen_bind_device);
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		ssidEdit = findViewById(R.id.wifi_ssid_edit);
		pwdEdit = findViewById(R.id.wifi_pwd_edit);
	}

	@Override
	protected void setListener() {
		findViewById(R.id.bind_btn).setOnClickListener(this);
	}

	@Override
	protected void processLogic() throws Exception {
		// The generic bind title is used when no model name came with the intent.
		String name = getIntent().getStringExtra("device_model_name");
		titleView.setText(name != null ? name : getString(R.string.screen_bind_title));
	}

	@Override
	public void onClick(View v) {
		// The name is trimmed and must not be empty; the password is sent as typed and may be
		// empty.
		String ssid = ssidEdit.getText().toString().trim();
		if (TextUtils.isEmpty(ssid)) {
			ToastUtil.showToast(R.string.screen_wifi_name_empty);
			return;
		}
		String bindType = getIntent().getStringExtra("bindDevice");
		showDialog(getString(R.string.operating));
		// The busy dialog stays up until one of the two reply messages closes it; a missing
		// bindDevice extra is sent as "bind".
		DeviceDataManager.bindDeviceWifi(getIntent().getStringExtra("device_model"), getIntent().getStringExtra("deviceId"),
				ssid, pwdEdit.getText().toString(), bindType == null ? "bind" : bindType);
	}

	@Override
	protected void handleMsg(Message msg) {
		if (msg.what == 3014) {
			closeDialog();
			finish();
		} else if (msg.what == 3015) {
			closeDialog();
			if (msg.obj instanceof String) {
				ToastUtil.showToast((String) msg.obj);
			}
			Intent in = getIntent();
			Intent intent = new Intent(this, AddFailReasonActivity.class);
			intent.putExtra("device_model", in.getStringExtra("device_model"));
			intent.putExtra("device_model_name", in.getStringExtra("device_model_name"));
			intent.putExtra("bindDevice", in.getStringExtra("bindDevice"));
			intent.putExtra("deviceCode", in.getStringExtra("deviceCode"));
			// oper_type defaults to 1 when the launching intent lacks it.
			intent.putExtra("oper_type", in.getIntExtra("oper_type", 1));
			startActivity(intent);
			// Finishing here means Back from the fail screen skips this one.
			finish();
		}
	}
}
