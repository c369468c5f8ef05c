/*
 * Help screen after a failed device add; its hand-add button leads back into pairing and passes on
 * the bindDevice and deviceCode extras it received. The oper_type extra adjusts the screen: 2
 * hides the hand-add option and 4 changes the title. Message 3014 closes it.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.PageConstants;

public class AddFailReasonActivity extends BaseActivity implements View.OnClickListener {

	private View handAddButton, tipHandAdd;
	private TextView titleText;

	private String bindDevice;
	
	private String deviceCode;
	
	/**
	 * With a device_model extra, it opens the add guide with oper_type 2, configType 2, the model,
	 * model name, bindDevice and deviceCode. Without one, it opens the AP bind screen with only
	 * bindDevice and deviceCode. The first intent is built either way but started only in the
	 * first case.
	 */
	private void jumpToAddGuide() {
		Intent intent = PageConstants.newActionIntent("app_add_guide");
		intent.putExtra("oper_type", 2);
		intent.putExtra("configType", 2);
		String deviceModel=getIntent().getStringExtra("device_model");
		intent.putExtra("device_model", deviceModel);
		if(deviceModel!=null){
			intent.putExtra("device_model_name", getIntent().getStringExtra("device_model_name"));
	        intent.putExtra("bindDevice", bindDevice);
	        intent.putExtra("deviceCode", deviceCode);
			startActivity(intent);
		}else{
			Intent intent1 = PageConstants.newActionIntent("app_ap_bind_device");
			intent1.putExtra("bindDevice", bindDevice);
			intent1.putExtra("deviceCode", deviceCode);
			startActivity(intent1);
		}
		
	}

	protected void finishOnMessage(Message msg) {
		finish();
	}

	@Override
	protected void findViewById() {
		handAddButton = findViewById(R.id.hand_add_btn);
		tipHandAdd = findViewById(R.id.tip_hand_add);
		titleText = findViewById(R.id.title);
	}

	@Override
	protected void handleMsg(Message msg) {
		switch (msg.what) {
		case 3014:
			finishOnMessage(msg);
			break;
		default:
			break;
		}
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_add_fail_reason);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.hand_add_btn) {
			jumpToAddGuide();
		}

	}

	@Override
	protected void processLogic() throws Exception {
		titleText.setText(R.string.add_fail_help);
		bindDevice=getIntent().getStringExtra("bindDevice");
		deviceCode=getIntent().getStringExtra("deviceCode");
		// Defaults to 1 when the extra is missing, which matches neither branch below and leaves
		// the default screen.
		int opertype = getIntent().getIntExtra("oper_type", 1);
		if(opertype == 2) {
			handAddButton.setVisibility(View.GONE);
			tipHandAdd.setVisibility(View.GONE);
		}

		if(opertype == 4){
			titleText.setText(R.string.txt_reset_fail_reason);
		}
	}

	@Override
	protected void setListener() {
		handAddButton.setOnClickListener(this);
	}

}
