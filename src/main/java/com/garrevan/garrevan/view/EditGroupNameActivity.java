/*
 * Checks that the name is not empty, shows a busy dialog and waits for the cloud's reply message.
 * Success replaces this screen with the device picker. Failure only dismisses the dialog, so the
 * name can be edited again.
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
 * Names a new group. The cloud answers 2040 with the new group id, and the group's devices are
 * then picked in SelectDeviceActivity. A failure (2044) is toasted by MainActivity.
 */
public class EditGroupNameActivity extends BaseActivity implements View.OnClickListener {
	private EditText nameEdit;

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.screen_edit_group_name);
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		nameEdit = findViewById(R.id.group_name_edit);
	}

	@Override
	protected void setListener() {
		findViewById(R.id.group_name_ok_btn).setOnClickListener(this);
	}

	@Override
	protected void processLogic() throws Exception {
		titleView.setText(R.string.screen_group_name_title);
	}

	@Override
	public void onClick(View v) {
		String name = nameEdit.getText().toString().trim();
		if (TextUtils.isEmpty(name)) {
			ToastUtil.showToast(R.string.screen_name_empty);
			return;
		}
		showDialog(getString(R.string.operating));
		DeviceDataManager.addGroup(name);
	}

	@Override
	protected void handleMsg(Message msg) {
		// 2040 is acted on only when it carries an Integer; any other payload is ignored and
		// leaves the dialog open.
		if (msg.what == 2040 && msg.obj instanceof Integer) {
			closeDialog();
			Intent intent = new Intent(this, SelectDeviceActivity.class);
			intent.putExtra("isAddGroup", true);
			// Without the cast to int, putExtra(String, Serializable) would be chosen for an
			// Integer; the cast stores the id as a plain int extra.
			intent.putExtra("groupId", (int) (Integer) msg.obj);
			startActivity(intent);
			// Finished so that Back from the picker does not return to the name form.
			finish();
		} else if (msg.what == 2044) {
			closeDialog();
		}
	}
}
