/*
 * Shows a reset guide for one device whose id, model and model name come from the intent extras.
 * The next button opens the add guide page with these values and the reset operation type. The
 * screen closes itself when message 9027 carries the same device id, or when a 9017 message parses
 * to a Msg for this device with an official id of "unbind" or "reset".
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.os.Message;
import android.view.View;

import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.LogUtil;
import com.garrevan.base.util.MessageUtil;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.PageConstants;
import com.garrevan.garrevan.logic.StatusBarHelper;

public class ResetGuide extends BaseActivity implements View.OnClickListener {
	private String deviceModel;
	private String deviceModelName;
	private View nextButton;
	private String deviceId;

	protected void handleDeviceUnbound(Message msg) {
		// Non-String payloads, and messages that MessageUtil cannot parse into a Msg, are ignored.
		if (msg.obj instanceof String) {
			Msg message = MessageUtil.parseMsg((String) msg.obj);
			if (deviceId != null && message != null && deviceId.equals(message.getDeviceId())
					&& ("unbind".equals(message.getOfficialId())
							|| "reset".equals(message.getOfficialId()))) {
				LogUtil.info(TAG, "device has been deleted,finish");
				finish();
			}
		}
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		nextButton = findViewById(R.id.next_btn);
	}

	@Override
	protected void handleMsg(Message msg) {
		switch (msg.what) {
		case 9027:
			// equals is false when msg.obj is null or not an equal value, so only a matching id
			// closes the screen.
			if (deviceId != null && deviceId.equals(msg.obj)) {
				finish();
			}
			break;
		case 9017:
			handleDeviceUnbound(msg);
			break;
		default:
			handleExtraMsg(msg);
			break;
		}
	}

	@Override
	protected void loadViewLayout() {
		StatusBarHelper.apply(this);
		setContentView(R.layout.reset_guide);
	}

	@Override
	public void onClick(View v) {
		int vId = v.getId();
		if (vId == R.id.next_btn) {
			Intent intent = PageConstants.newActionIntent("app_add_guide");
			intent.putExtra("device_model", deviceModel);
			intent.putExtra("device_model_name", deviceModelName);
			intent.putExtra("deviceId", deviceId);
			// The model, name and id are passed on, with oper_type set to the reset operation.
			intent.putExtra("oper_type", CategoryListActivity.OPER_TYPE_RESET);
			startActivity(intent);
		}
	}

	@Override
	protected void processLogic() throws Exception {
		titleView.setText(R.string.device_reset);
		deviceModel = getIntent().getStringExtra("device_model");
		deviceModelName = getIntent().getStringExtra("device_model_name");
		// With no "deviceId" extra this stays null, and then neither handler ever closes the
		// screen.
		deviceId = getIntent().getStringExtra("deviceId");
	}

	@Override
	protected void setListener() {
		nextButton.setOnClickListener(this);
	}

	@Override
	protected void handleExtraMsg(Message msg) {

	}
}
