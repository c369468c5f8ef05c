/*
 * Completes a phone-code flow chosen by "oper_type". processLogic sets the title, hides the
 * password field where the flow has none, and starts an SMS monitor that fills the code field. The
 * submit button checks the inputs, shows a progress dialog and hands phone, code, password and
 * type to DeviceDataManager; the reply codes close that dialog. The resend button asks for a new
 * code of the matching kind, and 1028 confirms it was sent.
 */
package com.garrevan.garrevan.view;

import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.garrevan.base.SmsListener;
import com.garrevan.base.SmsMonitor;
import com.garrevan.base.util.ToastUtil;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.DeviceDataManager;
import com.garrevan.garrevan.adapter.PageConstants;
import com.ixritec.machtalk.util.EnumData;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Second step of RegisterActivity: the code sent to "mobilePhone" (filled from the code SMS when
 * one arrives) and, for register and reset, the new password. 1015 ok, 1016 String error.
 */
public class RegisterConfirmActivity extends BaseActivity implements View.OnClickListener {
	private EditText codeEdit, pwdEdit;
	private String phone;
	private int operType;
	private SmsMonitor smsMonitor;

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.screen_register_confirm);
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		codeEdit = findViewById(R.id.val_code_edit);
		pwdEdit = findViewById(R.id.reg_pwd_edit);
	}

	@Override
	protected void setListener() {
		findViewById(R.id.submit_btn).setOnClickListener(this);
		findViewById(R.id.resend_btn).setOnClickListener(this);
	}

	@Override
	protected void processLogic() throws Exception {
		phone = getIntent().getStringExtra("mobilePhone");
		// A missing extra is treated as registration, so the title, the password field and the
		// resend code type all follow the register path.
		operType = getIntent().getIntExtra("oper_type", RegisterActivity.OPER_REGISTER);
		titleView.setText(operType == RegisterActivity.OPER_RESET_PASSWORD ? R.string.forget_pwd
				: operType == RegisterActivity.OPER_CHANGE_PHONE ? R.string.change_phone
				: operType == RegisterActivity.OPER_BIND_PHONE ? R.string.bind_phone : R.string.label_register);
		if (!needsPassword()) {
			pwdEdit.setVisibility(View.GONE);
		}
		smsMonitor = new SmsMonitor(this);
		smsMonitor.setListener(new SmsListener() {
			@Override
			public void onSmsReceived(String content) {
				// Takes the first run of 4 to 8 digits in the text that extractBetween returns
				// after the marker; a run of ten digits such as 1234567890 yields its first eight,
				// 12345678.
				Matcher m = Pattern.compile("\\d{4,8}").matcher(smsMonitor.extractBetween(content, "验证码", null));
				if (m.find()) {
					codeEdit.setText(m.group());
				}
			}
		});
		smsMonitor.register();
	}

	@Override
	protected void onDestroy() {
		// smsMonitor is set only in processLogic, so it can still be null here; unregister comes
		// before release.
		if (smsMonitor != null) {
			smsMonitor.unregister();
			smsMonitor.release();
		}
		super.onDestroy();
	}

	/**
	 * Only register and reset set a new password; the change-phone and bind-phone flows send none.
	 */
	private boolean needsPassword() {
		return operType == RegisterActivity.OPER_REGISTER || operType == RegisterActivity.OPER_RESET_PASSWORD;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.resend_btn) {
			// Each flow asks for its own code type; any type not listed, register included, falls
			// to VALCODE_REGIST.
			EnumData.ValCodeType type = operType == RegisterActivity.OPER_CHANGE_PHONE ? EnumData.ValCodeType.VALCODE_CHANGE_PHONE
					: operType == RegisterActivity.OPER_BIND_PHONE ? EnumData.ValCodeType.VALCODE_BIND_PHONE
					: operType == RegisterActivity.OPER_RESET_PASSWORD ? EnumData.ValCodeType.VALCODE_RESET_PASSWORD
					: EnumData.ValCodeType.VALCODE_REGIST;
			DeviceDataManager.requestValCode(phone, EnumData.UserType.PHONE, type);
			// Returns so resend never reaches the submit checks below.
			return;
		}
		String code = codeEdit.getText().toString().trim();
		// Not trimmed, unlike the code, so leading or trailing spaces stay part of the password.
		String pwd = pwdEdit.getText().toString();
		if (TextUtils.isEmpty(code)) {
			ToastUtil.showToast(R.string.screen_code_empty);
		} else if (needsPassword() && TextUtils.isEmpty(pwd)) {
			ToastUtil.showToast(R.string.screen_pwd_empty);
		} else {
			showDialog(getString(R.string.operating));
			// For flows without a password the hidden field is ignored and null is sent.
			DeviceDataManager.submitValCode(phone, code, needsPassword() ? pwd : null, operType);
		}
	}

	@Override
	protected void handleMsg(Message msg) {
		switch (msg.what) {
		case 1015:
			closeDialog();
			ToastUtil.showToast(R.string.screen_confirm_success);
			// Register and reset open sign-in so the new password can be used; the phone flows
			// just close.
			if (needsPassword()) {
				startActivity(PageConstants.newActionIntent("app_login"));
			}
			finish();
			break;
		case 1016:
		case 1027:
			closeDialog();
			if (msg.obj instanceof String) {
				ToastUtil.showToast((String) msg.obj);
			}
			break;
		// The resend reply opens no dialog, so none is closed here.
		case 1028:
			ToastUtil.showToast(R.string.screen_code_sent);
			break;
		default:
			break;
		}
	}
}
