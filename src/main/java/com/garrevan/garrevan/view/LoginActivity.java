/*
 * Checks that the account and password are filled, shows a waiting dialog and calls
 * DeviceDataManager.login. The result arrives as a message handled in handleMsg, which closes the
 * dialog, notifies the stateChange hook, and then either finishes or toasts the error. The
 * register and forgot links open the same register screen, and oper_type tells it which mode to
 * use.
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
import com.garrevan.garrevan.adapter.PageConstants;

/**
 * Sign-in with account and password, with links to register and to reset the password. The
 * cloud answers 1005 (signed in: close) or 1007 (the server's error text).
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
    protected EditText accountEdit;
    protected EditText passwordEdit;

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_login);
    }

    @Override
    protected void findViewById() {
        super.findViewById();
        accountEdit = findViewById(R.id.login_account);
        passwordEdit = findViewById(R.id.login_password);
    }

    @Override
    protected void setListener() {
        findViewById(R.id.login_btn).setOnClickListener(this);
        findViewById(R.id.login_register).setOnClickListener(this);
        findViewById(R.id.login_forget).setOnClickListener(this);
    }

    @Override
    protected void processLogic() throws Exception {
        titleView.setText(R.string.login);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.login_btn) {
            String account = accountEdit.getText().toString().trim();
            // The account is trimmed but the password is kept as typed, so spaces in it count.
            String pwd = passwordEdit.getText().toString();
            if (TextUtils.isEmpty(account) || TextUtils.isEmpty(pwd)) {
                ToastUtil.showToast(R.string.please_input);
                return;
            }
            showDialog(getString(R.string.tip_login_waiting));
            DeviceDataManager.login(account, pwd);
        } else {
            Intent intent = PageConstants.newActionIntent("app_register");
            // The register link selects register mode; the forget link selects password reset.
            intent.putExtra("oper_type", id == R.id.login_register ? RegisterActivity.OPER_REGISTER : RegisterActivity.OPER_RESET_PASSWORD);
            startActivity(intent);
        }
    }

    @Override
    protected void handleMsg(Message msg) {
        // Other messages are ignored and leave any dialog open.
        if (msg.what != 1005 && msg.what != 1007) {
            return;
        }
        closeDialog();
        // The hook runs before finish, so a subclass sees the state while the screen still exists.
        stateChange(msg.what);
        if (msg.what == 1005) {
            finish();
        } else {
            // String.valueOf shows "null" when the failure carries no payload.
            ToastUtil.showToast(String.valueOf(msg.obj));
        }
    }

    /**
     * Hook: the sign-in state (1005 or 1007) just arrived.
     */
    public void stateChange(int state) {
    }
}
