/*
 * Lets the signed-in user change their password. Three fields feed validateInput, which checks the
 * entries in a fixed order and stores the trimmed old and new values in fields; onClick then
 * passes those fields to DeviceDataManager.modifyPassword. One shared text watcher filters
 * characters as they are typed and enables the finish button only while all three fields hold
 * text. handleMsg sends code 1017 to the success path, which clears the session token and opens
 * the login page, and code 1018 to the failure path, which shows the text carried in the Message.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.garrevan.base.core.RootActivity;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.SimpleTextWatcher;
import com.garrevan.base.util.ToastUtil;
import com.garrevan.baseapp.R;
import com.garrevan.view.custom.ClearEditText;
import com.garrevan.garrevan.manager.AppSession;
import com.garrevan.garrevan.adapter.DeviceDataManager;
import com.garrevan.garrevan.adapter.PageConstants;
import com.ixritec.machtalk.util.export.Constant;

/**
 * Modify the user password interface
 */

public class ModifyPwdActivity extends BaseActivity implements View.OnClickListener {

    private View finishBtn;
    private ClearEditText oldPwdEdit, newPwdEdit, reNewPwdEdit;
    /**
     * Filled by validateInput with trimmed text; onClick reads them only after validateInput
     * returned true, so they match the values that passed the checks.
     */
    private String oldPwd, newPwd;

    @Override
    protected void findViewById() {
        super.findViewById();
        finishBtn = findViewById(R.id.pwd_finish_btn);
        oldPwdEdit = findViewById(R.id.old_pwd_edit);
        newPwdEdit = findViewById(R.id.new_pwd_edit);
        reNewPwdEdit = findViewById(R.id.re_new_pwd_edit);
    }

    @Override
    protected void handleMsg(Message msg) {
        super.handleMsg(msg);
        switch (msg.what) {
            case 1017:
                handleResult(msg, true);
                break;

            case 1018:
                handleResult(msg, false);
                break;

            default:
                break;
        }
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_modify_pwd);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pwd_finish_btn:
                // The network check comes first, so with no connection nothing is validated and no
                // field gets focus or an error toast.
                if (!NetworkUtil.isNetworkAvailable(this)) {
                    ToastUtil.showToast(RootActivity.context, R.string.tip_network_unavailable, Toast.LENGTH_SHORT);
                    return;
                }
                if (validateInput()) {
                    DeviceDataManager.modifyPassword(oldPwd, newPwd);
                }
                break;
        }

    }

    @Override
    protected void processLogic() throws Exception {
        titleView.setText(R.string.my_change_phone);

    }

    @Override
    protected void setListener() {
        finishBtn.setOnClickListener(this);
        oldPwdEdit.addTextChangedListener(textWatcher);
        newPwdEdit.addTextChangedListener(textWatcher);
        reNewPwdEdit.addTextChangedListener(textWatcher);
    }

    protected void handleResult(Message msg, boolean success) {
        if (success) {
            ToastUtil.showToast(RootActivity.context, R.string.app_modify_success);
            // Clears the session token, opens the page for the app_login action and finishes this
            // one, so pressing back from login does not return here.
            AppSession.setToken(null);
            Intent intent = PageConstants.newActionIntent("app_login");
            startActivity(intent);
            finish();
        } else {
            // On failure msg.obj is cast to String; a null object shows nothing.
            String message = (String) msg.obj;
            if (message != null) {
                ToastUtil.showToast(message);
            }
        }
    }

    /**
     * Checks run in a fixed order, and the first failure focuses its field, shows one toast and
     * returns false: empty old, missing stored password (no toast), wrong old, empty new, too
     * short, repeat mismatch, rule failure, then new equal to old. For example, old abc123 with
     * new and repeat abc123 passes every earlier check and is rejected only by the last one.
     */
    protected Boolean validateInput() {
        oldPwd = oldPwdEdit.getText().toString().trim();
        newPwd = newPwdEdit.getText().toString().trim();
        String reNewPwd = reNewPwdEdit.getText().toString().trim();

        if ("".equals(oldPwd)) {
            oldPwdEdit.requestFocus();
            ToastUtil.showToast(R.string.modify_pwd_original);
            return false;
        }

        String storedPwd = AppSession.user.getPassword();
        if (TextUtils.isEmpty(storedPwd)) {
            return false;
        }

        // The old password is compared only for the NORMAL login type, by encoding the typed value
        // with ToastUtil.encrypt and comparing the result to the stored string; other login types
        // skip this check. A mismatch also empties the old field.
        if (AppSession.user.getType() == Constant.USER_LOGIN_TYPE.NORMAL
                && !ToastUtil.encrypt(oldPwd, 32).equals(
                storedPwd)) {
            oldPwdEdit.requestFocus();
            ToastUtil.showToast(R.string.app_oldpwd_error);
            oldPwdEdit.setText("");
            return false;
        }

        if ("".equals(newPwd)) {
            newPwdEdit.requestFocus();
            ToastUtil.showToast(R.string.app_newpassword_notnull);
            return false;
        }

        // The minimum comes from an integer resource and is applied after trimming; with a minimum
        // of 6, abc12 fails here.
        if (newPwd.length() < getResources().getInteger(R.integer.min_len_password)) {
            newPwdEdit.requestFocus();
            ToastUtil.showToast(R.string.app_password_length);
            return false;
        }

        if (!newPwd.equals(reNewPwd)) {
            reNewPwdEdit.requestFocus();
            ToastUtil.showToast(R.string.error_modify_password_2_input);
            return false;
        }

        if (!ToastUtil.isValidPassword(newPwd)) {
            newPwdEdit.requestFocus();
            ToastUtil.showToast(R.string.app_password_rule);
            return false;
        }

        if (newPwd.equals(oldPwd)) {
            newPwdEdit.requestFocus();
            ToastUtil.showToast(R.string.new_password_same_with_old);
            return false;
        }

        return true;
    }

    /**
     * Created with the activity, so it already exists when setListener attaches this same instance
     * to all three fields.
     */
    private SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            if (!TextUtils.isEmpty(s.toString())) {
                // When filterInput changes the text, only the focused field is rewritten and its
                // cursor moved to the end; that setText fires this watcher again with the filtered
                // text.
                String content = ToastUtil.filterInput(s.toString(), 1);
                if (!s.toString().equals(content)) {
                    EditText editText = null;
                    if (oldPwdEdit.hasFocus()) {
                        editText = oldPwdEdit;
                    }else if(newPwdEdit.hasFocus()){
                        editText = newPwdEdit;
                    }else if(reNewPwdEdit.hasFocus()){
                       editText = reNewPwdEdit;
                    }
                    if (editText != null) {
                        editText.setText(content);
                        editText.setSelection(content.length());
                    }
                }
            }

            // Runs on every change, so the finish button is enabled exactly while all three fields
            // are non-empty.
            if (TextUtils.isEmpty(ToastUtil.getText(oldPwdEdit))
                    || TextUtils.isEmpty(ToastUtil.getText(newPwdEdit))
                    || TextUtils.isEmpty(ToastUtil.getText(reNewPwdEdit))) {
                finishBtn.setEnabled(false);
            } else {
                finishBtn.setEnabled(true);
            }
        }

    };

}
