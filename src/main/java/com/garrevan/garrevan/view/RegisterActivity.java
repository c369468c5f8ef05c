/*
 * Runs one phone-number screen for four operations chosen by the "oper_type" extra: register,
 * reset password, change phone and bind phone. processLogic sets up the screen for the chosen
 * operation, and the user then enters a number. submitPhone checks the number and sends it through
 * DeviceDataManager.submitAccount, either at once or after a confirm dialog. The reply comes back
 * through handleMsg to handleRegisterResult, which may request a validation code via sendValCode.
 * handleValCodeResult then opens the confirm page with the number and operation. The fields phone,
 * operType and paused carry state between these steps.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrevan.base.core.BaseDialog;
import com.garrevan.base.core.RootActivity;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.DialogFactory;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.ToastUtil;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.DeviceDataManager;
import com.garrevan.garrevan.adapter.PageConstants;
import com.garrevan.garrevan.manager.AppSession;
import com.ixritec.machtalk.util.EnumData;

public class RegisterActivity extends BaseActivity implements View.OnClickListener, TextWatcher {
	protected EditText phoneEdit;
	private Button doneButton;
	private ImageView protocolIcon;
	private boolean protocolAgreed;
	private View userProtocolView;
	private View dataProtocolView;
	private View protocolContainer;
	private View changePhoneTip;
	private TextView changePhoneTop;
	private Button skipButton;
	public static final String SHOW_SKIP_BT_KEY = "showSkipBt";
	//操作类型：注册，重置密码，修改电话号码，绑定手机号
	public static final int OPER_REGISTER = 1;
	/**
	 * Each code is one more than the one before, so the values run from 1 to 4; they arrive as the
	 * oper_type extra and are passed on to the confirm page unchanged.
	 */
	public static final int OPER_RESET_PASSWORD = OPER_REGISTER + 1;
	public static final int OPER_CHANGE_PHONE = OPER_RESET_PASSWORD + 1;
	public static final int OPER_BIND_PHONE = OPER_CHANGE_PHONE + 1;
	protected int operType;
	protected BaseDialog confirmDialog;
	protected String phone;
	/**
	 * Set only in register mode from the saved phone; submitPhone compares the entered number
	 * against it to decide whether the confirm dialog is skipped.
	 */
	private String defaultPhone = null;

	@Override
	public void back(View v) {
		// Register and reset-password modes return to the login page before closing, while change
		// and bind modes just close back to whatever opened them.
		if (OPER_CHANGE_PHONE != operType && OPER_BIND_PHONE != operType) {
			Intent intent = PageConstants.newActionIntent("app_login");
			startActivity(intent);
			finish();
		} else {
			finish();
		}
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		phoneEdit = findViewById(R.id.reg_phone_edit);
		doneButton = findViewById(R.id.done_btn);
		protocolIcon = findViewById(R.id.img_protocol_sel);
		userProtocolView = findViewById(R.id.tv_user_service_protocol);
		dataProtocolView = findViewById(R.id.tv_data_private_protocol);
		protocolContainer = findViewById(R.id.protocol_container);
		changePhoneTip = findViewById(R.id.change_phone_tip);
		changePhoneTop = findViewById(R.id.change_phone_top);
		skipButton = findViewById(R.id.btn_fun_text);
	}

	@Override
	protected void handleMsg(Message msg) {
		switch (msg.what) {
		// Codes 1013 and 1014 both go to handleRegisterResult, as success and failure, and 1028
		// and 1027 likewise go to handleValCodeResult; note that the higher code is the success
		// one in the second pair.
		case 1013:
			handleRegisterResult(msg, true);
			break;
		case 1014:
			handleRegisterResult(msg, false);
			break;
		case 1028:
			handleValCodeResult(msg, true);
			break;
		case 1027:
			handleValCodeResult(msg, false);
			break;
		// Any of these five codes closes the screen without further checks.
		case 1005:
		case 1015:
		case 1019:
		case 1048:
		case 9023:
			finish();
			break;
		default:
			// handleExtraMsg is empty in this class, so unmatched codes are ignored here.
			handleExtraMsg(msg);
			break;
		}
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_register);
	}

	@Override
	public void onClick(View v) {
		int vId = v.getId();
		if (vId == R.id.done_btn) {
			submitPhone();
		} else if (vId == R.id.img_protocol_sel) {
			// The icon is switched to the new state before the flag is flipped, so both end up in
			// agreement.
			if (protocolAgreed) {
				protocolIcon.setImageResource(R.drawable.icon_register_unsel);
			} else {
				protocolIcon.setImageResource(R.drawable.icon_register_sel);
			}
			protocolAgreed = !protocolAgreed;
			// Done is enabled only when the agreement is ticked and the phone field is non-empty,
			// the same rule onTextChanged applies while the agreement row is shown.
			doneButton.setEnabled(protocolAgreed && !TextUtils.isEmpty(ToastUtil.getText(phoneEdit)));
		} else if (vId == R.id.tv_user_service_protocol) {
			Intent intent = PageConstants.newActionIntent("app_web");
			intent.putExtra("url", getString(R.string.url_register));
			intent.putExtra("title", getString(R.string.user_service_protocol));
			startActivity(intent);
		} else if (vId == R.id.tv_data_private_protocol) {
			Intent intent = PageConstants.newActionIntent("app_web");
			intent.putExtra("url", getString(R.string.url_data_private));
			intent.putExtra("title", getString(R.string.data_private_protocol));
			startActivity(intent);
		} else if (vId == R.id.btn_fun_text) { // 以后再说
			finish();
		}
	}

	/**
	 * Set in onPause and cleared in onResume; handleValCodeResult checks it so that no page is
	 * opened and no toast is shown while the screen is in the background.
	 */
	private boolean paused;

	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (!TextUtils.isEmpty(ToastUtil.getText(phoneEdit))) {
			// The agreement row is visible only in register mode, so only there does enabling Done
			// also need the tick; other modes need just non-empty text.
			if (protocolContainer.isShown()) {
				doneButton.setEnabled(protocolAgreed);
			} else {
				doneButton.setEnabled(true);
			}
		} else {
			doneButton.setEnabled(false);
		}
	}

	@Override
	protected void processLogic() throws Exception {
		// A missing extra means register, and any value outside 2 to 4 also falls through to the
		// register branch below.
		operType = getIntent().getIntExtra("oper_type", OPER_REGISTER);
		if (OPER_RESET_PASSWORD == operType) {
			phoneEdit.setHint(R.string.your_phone);
			titleView.setText(R.string.forget_pwd);
			protocolContainer.setVisibility(View.GONE);
			doneButton.setText(R.string.next_step);
		} else if (OPER_CHANGE_PHONE == operType) {
			phoneEdit.setHint(R.string.tip_input_change_phone);
			titleView.setText(R.string.change_phone);
			doneButton.setText(R.string.change);
			changePhoneTop.setVisibility(View.VISIBLE);
			String tip = getString(R.string.chang_phone_top);
			// The current account shown in the tip is the telephone when the user logged in by
			// phone, otherwise the email.
			changePhoneTop.setText(String.format(tip,
					AppContext.loginByPhone ? AppSession.user.getTelephone()
							: AppSession.user.getEmail()));
			protocolContainer.setVisibility(View.GONE);
		} else if (OPER_BIND_PHONE == operType) {
			boolean showSkipBt = getIntent().getBooleanExtra(SHOW_SKIP_BT_KEY, false);
			phoneEdit.setHint(R.string.tip_input_bind_phone);
			titleView.setText(R.string.bind_phone);
			doneButton.setText(R.string.next_step);
			changePhoneTop.setVisibility(View.GONE);
			protocolContainer.setVisibility(View.GONE);
			// When the extra is false, the skip button is left with whatever visibility the layout
			// gives it.
			if (showSkipBt) {
				skipButton.setVisibility(View.VISIBLE);
				skipButton.setText(R.string.jump_loding);
			}
		} else {
			titleView.setText(R.string.label_register);
			defaultPhone = ToastUtil.getSavedPhone(this);
			// Only a valid number starting with "+86" or "86" is trimmed to its last 11
			// characters; for example a 14-character "+86" number loses its first 3 characters.
			if (defaultPhone != null && ToastUtil.isPhoneNumber(defaultPhone)
					&& (defaultPhone.startsWith("+86") || defaultPhone.startsWith("86"))) {
				defaultPhone = defaultPhone.substring(defaultPhone.length() - 11);
			}
			// The field is prefilled only if the trimmed value is still a valid phone number.
			if (!TextUtils.isEmpty(defaultPhone) && ToastUtil.isPhoneNumber(defaultPhone)) {
				phoneEdit.setText(defaultPhone);
			}
		}
	}

	@Override
	protected void setListener() {
		doneButton.setOnClickListener(this);
		protocolIcon.setOnClickListener(this);
		userProtocolView.setOnClickListener(this);
		dataProtocolView.setOnClickListener(this);
		phoneEdit.addTextChangedListener(this);
		skipButton.setOnClickListener(this);
	}

	protected void handleRegisterResult(Message msg, boolean success) {
		// On success, reset mode stops with a not-exists toast, while every other mode goes on to
		// request a validation code.
		if (success) {
			if (operType != OPER_RESET_PASSWORD) {
				sendValCode();
			} else {
				closeDialog();
				ToastUtil.showToast(R.string.tip_user_not_exists);
			}
		} else {
			String error = null;
			// The error text is used only when msg.obj is a String; an Integer is mapped to a
			// message further down.
			if (msg.obj instanceof String) {
				error = (String) msg.obj;
			}
			if (operType == OPER_RESET_PASSWORD) {
				// In reset mode a String error means the process continues to the validation code.
				if (error != null) {
					sendValCode();
					return;
				}
			} else if (operType == OPER_CHANGE_PHONE) {
				// A new number equal to the account's current login telephone or email is reported
				// as already in use before the server's error is looked at.
				if ((AppContext.loginByPhone && phone.equals(AppSession.user.getTelephone()))
						|| (!AppContext.loginByPhone && phone.equals(AppSession.user.getEmail()))) {
					closeDialog();
					ToastUtil.showToast(R.string.phone_exist);
					return;
				} else if (error != null
						&& (error.equals(getString(R.string.phone_exist_old)) || error
								.equals(getString(R.string.data_exist)))) {
					closeDialog();
					ToastUtil.showToast(R.string.phone_exist_old);
					return;
				}
			} else if (getString(R.string.data_exist).equals(error)) {
				closeDialog();
				ToastUtil.showToast(R.string.phone_exist_old);
				return;
			}
			closeDialog();
			// This fallback runs only when no earlier branch returned, and nothing is shown if
			// msg.obj is neither a String nor an Integer.
			if (error == null && (msg.obj instanceof Integer)) {
				error = ToastUtil.getErrorMessage((int) msg.obj);
			}
			if (error != null) {
				ToastUtil.showToast(error);
			}
		}
	}

	protected void handleValCodeResult(Message msg, boolean success) {
		// The waiting dialog is closed in both cases, even when paused.
		if (success) {
			closeDialog();
			if (!paused) {
				gotoConfirm();
			}
		} else {
			closeDialog();
			if (!paused) {
				// msg.obj is taken as the tip text and may be null, in which case nothing is
				// shown.
				String tip = (String) msg.obj;
				if (tip != null) {
					ToastUtil.showToast(tip);
				}
			}
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	protected void submitPhone() {
		phone = ToastUtil.getText(phoneEdit);
		if (phone == null) {
			ToastUtil.showToast(this, R.string.tip_input_phone);
			return;
		}
		if (!ToastUtil.isPhoneNumber(phone)) {
			ToastUtil.showToast(this, R.string.tip_phone_error);
			return;
		}
		// Any open dialog is closed before a new waiting or confirm dialog is shown.
		closeDialog();
		// Re-submitting the saved default number skips both the confirm dialog and the network
		// check.
		if (phone.equals(defaultPhone)) {
			showDialog(RootActivity.context.getResources()
					.getString(R.string.tip_register_waiting));
			DeviceDataManager.submitAccount(phone, EnumData.UserType.PHONE);
			return;
		}
		confirmDialog = DialogFactory.create(this, DialogFactory.TYPE_CONFIRM);
		confirmDialog.setTitle(R.string.title_confirm_phone);
		confirmDialog.setMessage(Html.fromHtml("<html><font>"
				+ getResources().getString(R.string.label_input_phone)
				+ "</font><hr><font color=black>"
				+ phone + "</font></html>"));

		confirmDialog.show();
		// The buttons are attached after show(); Cancel has no listener.
		confirmDialog.setNegativeButton(R.string.cancel, null);
		confirmDialog.setPositiveButton(R.string.confirm, new BaseDialog.ConfirmListener() {
			@Override
			public void onConfirm() {
				// Without a network the dialog only shows a toast and nothing is submitted.
				if (!NetworkUtil.isNetworkAvailable(RegisterActivity.this)) {
					ToastUtil.showToast(RootActivity.context, R.string.tip_network_unavailable, Toast.LENGTH_SHORT);
					return;
				}
				showDialog(getString(R.string.tip_register_waiting), 50, false);
				DeviceDataManager.submitAccount(phone, EnumData.UserType.PHONE);
			}
		});

	}

	/**
	 * Always requests the code for the PHONE user type; only the code type varies.
	 */
	protected void requestValCode(String userId, EnumData.ValCodeType type) {
		DeviceDataManager.requestValCode(userId, EnumData.UserType.PHONE, type);
	}

	private void sendValCode() {
		// Register is the default code type, so register mode needs no branch of its own.
		EnumData.ValCodeType type = EnumData.ValCodeType.VALCODE_REGIST;
		if (operType == OPER_CHANGE_PHONE) {
			type = EnumData.ValCodeType.VALCODE_CHANGE_PHONE;
		} else if (operType == OPER_BIND_PHONE) {
			type = EnumData.ValCodeType.VALCODE_BIND_PHONE;
		} else if (operType == OPER_RESET_PASSWORD) {
			type = EnumData.ValCodeType.VALCODE_RESET_PASSWORD;
		}
		requestValCode(phone, type);
	}

	private void gotoConfirm() {
		// This page stays open underneath; the phone and operation travel as extras to the confirm
		// page.
		Intent intent = PageConstants.newActionIntent("app_reg_confirm");
		intent.putExtra("mobilePhone", phone);
		intent.putExtra("oper_type", operType);
		startActivity(intent);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	protected void handleExtraMsg(Message msg) {

	}
}
