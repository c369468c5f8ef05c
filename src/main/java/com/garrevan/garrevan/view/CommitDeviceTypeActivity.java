/*
 * Form for reporting a device brand and model. The commit button is enabled only while both text
 * fields are non-empty, and commit sends them through MachtalkSDK's reportDeviceBrand behind a
 * progress dialog. handleMsg passes 1034 and 1035 to onReportResult, which closes the dialog,
 * toasts the outcome and on success finishes with RESULT_OK; the back paths finish with
 * RESULT_CANCELED.
 */
package com.garrevan.garrevan.view;

import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.ToastUtil;
import com.garrevan.base.error.ErrorCodeManager;
import com.garrevan.baseapp.R;
import com.ixritec.machtalk.MachtalkSDK;

import org.json.JSONObject;

public class CommitDeviceTypeActivity extends BaseActivity implements
		TextWatcher {
	private EditText brandEdit, modelEdit;
	private Button commitButton;
	/**
	 * While true, a failed report still finishes with RESULT_OK if the server connection is up;
	 * messages 9001 and 9010 and error code 10179 set it to false.
	 */
	private boolean submitPending;

	@Override
	protected void findViewById() {
		super.findViewById();
		brandEdit = findViewById(R.id.edit_brand_name);
		modelEdit = findViewById(R.id.edit_device_model);
		commitButton = findViewById(R.id.btn_commit);
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_commit_device_type);
	}

	@Override
	protected void processLogic() throws Exception {
		titleView.setText(R.string.commit_aircondition_type);
	}

	@Override
	protected void setListener() {
		brandEdit.addTextChangedListener(this);
		modelEdit.addTextChangedListener(this);
	}

	@Override
	protected void handleMsg(Message msg) {
		switch (msg.what) {
		case 1034:
			onReportResult(msg, true);
			break;

		case 1035:
			onReportResult(msg, false);
			break;

		case 9001:
			resetSubmitFlag();
			break;
		case 9010:
			clearSubmitFlag();
			break;

		default:
			break;
		}
	}

	protected void resetSubmitFlag() {
		submitPending = false;
	}

	protected void clearSubmitFlag() {
		submitPending = false;
	}

	protected void onReportResult(Message msg, boolean success) {
		if (success) {

			closeDialog();
			ToastUtil.showToast(R.string.report_brand_model_success);
			setResult(RESULT_OK);
			finish();
		} else {
			closeDialog();
			Object errorInfo = msg.obj;
			if (errorInfo instanceof JSONObject) {
				// The code defaults to -1 when absent, and a code ErrorCodeManager has no text for
				// shows report_brand_model_fail. For example, {"code":10179} shows its mapped text
				// or that fallback, and also clears submitPending.
				int code = ((JSONObject) errorInfo).optInt("code", -1);
				String errorMsg = ErrorCodeManager.getInstance().getErrorMsg(code);
				if (errorMsg == null)
					errorMsg = getString(R.string.report_brand_model_fail);
				ToastUtil.showToast(errorMsg);

				if (code == 10179) {
					submitPending = false;
				}

			} else if (errorInfo instanceof String) {
				String errorMsg = (String) errorInfo;
				if (errorMsg != null) {
					ToastUtil.showToast(errorMsg);
				}
			}
			if (submitPending) {
				if (MachtalkSDK.getMessageManager().isServerConnected()) {
					setResult(RESULT_OK);
					finish();
				}
			}

		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Both fields share this watcher, so any edit rechecks both: brand "A" with an empty model
		// disables the button.
		if (TextUtils.isEmpty(ToastUtil.getText(brandEdit))
				|| TextUtils.isEmpty(ToastUtil.getText(modelEdit))) {
			commitButton.setEnabled(false);
		} else {
			commitButton.setEnabled(true);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void back(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}

	public void commit(View view) {
		// Without a network the request is not sent and no dialog is shown; otherwise the dialog
		// stays until onReportResult closes it.
		if (!NetworkUtil.isNetworkAvailable(this)) {
			ToastUtil.showToast(R.string.tip_network_unavailable);
			return;
		}
		showDialog(getString(R.string.operating),
				50, false);
		MachtalkSDK.getRequestManager().reportDeviceBrand(
				ToastUtil.getText(brandEdit), ToastUtil.getText(modelEdit));
	}
}
