/*
 * Builds a DeviceListAdapter from the comma-joined ids and lets the user toggle rows. On the
 * button it maps the ticked positions back to device ids through DeviceService's current list and
 * calls shareDevicesToFamily. On success it asks for the member's shared-device list again and
 * closes; on error it shows the text and stays open.
 */
package com.garrevan.garrevan.view;

import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garrevan.base.util.ToastUtil;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.DeviceDataManager;
import com.garrevan.garrevan.service.DeviceService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Picks which of the signed-in user's devices family member "fuid" shares; the devices in "dids"
 * (comma-joined) start ticked. 3047 ok, 3048 String error.
 */
public class FamilyShareDeviceActivity extends BaseActivity implements View.OnClickListener {
	private ListView deviceList;
	private DeviceListAdapter adapter;
	private String fuid;

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.screen_family_share_device);
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		deviceList = findViewById(R.id.share_device_list);
	}

	@Override
	protected void setListener() {
		findViewById(R.id.share_btn).setOnClickListener(this);
		deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row view is the adapter's CheckBox; toggling it and then storing its new
				// state keeps the view and checkedItems in step.
				DeviceListAdapter.ViewHolder holder = (DeviceListAdapter.ViewHolder) view.getTag();
				holder.checkBox.toggle();
				adapter.setItemChecked(position, holder.checkBox.isChecked());
			}
		});
	}

	@Override
	protected void processLogic() throws Exception {
		titleView.setText(R.string.screen_share_title);
		fuid = getIntent().getStringExtra("fuid");
		String dids = getIntent().getStringExtra("dids");
		// An empty or missing extra gives an empty set; otherwise ids are split on commas without
		// trimming, so "a, b" gives "a" and " b".
		adapter = new DeviceListAdapter(this, TextUtils.isEmpty(dids) ? new HashSet<String>()
				: new HashSet<String>(Arrays.asList(dids.split(","))));
		deviceList.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		List<String> picked = new ArrayList<String>();
		// Reads the static selection and maps position i to device i of the list DeviceService
		// returns at this moment.
		for (int i = 0; i < DeviceListAdapter.checkedItems.size(); i++) {
			if (DeviceListAdapter.checkedItems.get(i)) {
				picked.add(DeviceService.getInstance().getDevices().get(i).getDeviceId());
			}
		}
		showDialog(getString(R.string.operating));
		// When nothing is ticked, an empty list is sent as is.
		DeviceDataManager.shareDevicesToFamily(fuid, picked);
	}

	@Override
	protected void handleMsg(Message msg) {
		if (msg.what == 3047) {
			closeDialog();
			ToastUtil.showToast(R.string.tip_share_success);
			// Asks again for the member's shared devices before closing; the answer goes to
			// whichever screen handles that message.
			DeviceDataManager.queryFamilySharedDevices(fuid);
			finish();
		} else if (msg.what == 3048) {
			closeDialog();
			if (msg.obj instanceof String) {
				ToastUtil.showToast((String) msg.obj);
			}
		}
	}
}
