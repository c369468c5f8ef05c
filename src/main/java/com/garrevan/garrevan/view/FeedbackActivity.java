/*
 * Checks that the trimmed text is not empty, shows a busy dialog and sends the text through
 * DeviceDataManager.sendFeedback. The reply message either confirms and closes the screen, or
 * shows the error and keeps the text for another try.
 */
package com.garrevan.garrevan.view;

import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.garrevan.base.util.ToastUtil;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.DeviceDataManager;

/**
 * Sends a feedback text, with the optional "deviceModel" and "deviceId" extras of the device it
 * is about. 1030 ok, 1031 String error.
 */
public class FeedbackActivity extends BaseActivity implements View.OnClickListener {
	private EditText contentEdit;

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.screen_feedback);
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		contentEdit = findViewById(R.id.feedback_edit);
	}

	@Override
	protected void setListener() {
		findViewById(R.id.feedback_send_btn).setOnClickListener(this);
	}

	@Override
	protected void processLogic() throws Exception {
		titleView.setText(R.string.screen_feedback_title);
	}

	@Override
	public void onClick(View v) {
		String text = contentEdit.getText().toString().trim();
		if (TextUtils.isEmpty(text)) {
			ToastUtil.showToast(R.string.screen_feedback_empty);
			return;
		}
		showDialog(getString(R.string.operating));
		// Either extra may be null when the screen is opened without a device.
		DeviceDataManager.sendFeedback(text, getIntent().getStringExtra("deviceModel"), getIntent().getStringExtra("deviceId"));
	}

	@Override
	protected void handleMsg(Message msg) {
		if (msg.what == 1030) {
			closeDialog();
			ToastUtil.showToast(R.string.screen_feedback_success);
			finish();
		} else if (msg.what == 1031) {
			closeDialog();
			// A payload that is not a String closes the dialog without a message.
			if (msg.obj instanceof String) {
				ToastUtil.showToast((String) msg.obj);
			}
		}
	}
}
