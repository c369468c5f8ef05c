/*
 * Shows one family member's name and avatar from the launching intent and lists the devices shared
 * with them, newest first. processLogic reads the intent extras, starts the shared-device query
 * and shows a progress dialog; handleMsg builds the list when the 3049 reply arrives. The device
 * ids collected there are passed on by the share button, so the share page can tell which devices
 * are already shared.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrevan.base.ProductCatalog;
import com.garrevan.base.core.RootActivity;
import com.garrevan.base.domain.DeviceInfo;
import com.garrevan.base.util.ToastUtil;
import com.garrevan.baseapp.R;
import com.garrevan.bean.FamilySharedDevice;
import com.garrevan.garrevan.common.ImageLoader;
import com.garrevan.garrevan.adapter.DeviceDataManager;
import com.garrevan.garrevan.adapter.PageConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FamilyDetailActivity extends BaseActivity implements View.OnClickListener {
	private View shareButton;
	private TextView nickNameView;
	private ImageView headPhoto;
	private ListView deviceList;
	private BaseAdapter deviceAdapter;
	private String familyUid;
	/**
	 * Comma-separated ids of the devices in the list; null until the device reply arrives.
	 */
	private StringBuilder deviceIds;

	@Override
	protected void findViewById() {
		super.findViewById();
		shareButton = findViewById(R.id.btn_share);
		nickNameView = findViewById(R.id.nick_name);
		headPhoto = findViewById(R.id.head_photo);
		deviceList = findViewById(R.id.device_list);
	}

	@Override
	protected void handleMsg(Message msg) {
		switch (msg.what) {
		case 3049:
			closeDialog();
			List<DeviceInfo> showData = new ArrayList<DeviceInfo>();
			List<FamilySharedDevice> sharedDevices = (List<FamilySharedDevice>) msg.obj;
			// Rebuilt on each reply, so ids from an earlier reply do not remain.
			deviceIds = new StringBuilder();
			for (int i = 0; i < sharedDevices.size(); i++) {
				DeviceInfo info = new DeviceInfo();
				info.setName(sharedDevices.get(i).getDeviceName());
				info.setTime(String.valueOf(sharedDevices.get(i).getShareTime()));
				info.setDeviceId(sharedDevices.get(i).getDeviceId());
				info.setModelId(sharedDevices.get(i).getModelId());

				deviceIds.append(sharedDevices.get(i).getDeviceId()).append(",");
				showData.add(info);
			}
			// Removes the trailing comma: ids a and b give "a,b," and then "a,b". An empty list
			// leaves the string empty.
			if (deviceIds.length() > 0) {
				deviceIds.deleteCharAt(deviceIds.length() - 1);
			}
			Collections.sort(showData, new Comparator<DeviceInfo>() {

				@Override
				public int compare(DeviceInfo lhs, DeviceInfo rhs) {
					// Sorts by share time in descending order, comparing rhs to lhs; the time is
					// kept as a string, so it is parsed back to a long for the comparison.
					return Long.compare(Long.valueOf(rhs.getTime()), Long.valueOf(lhs.getTime()));
				}
			});
			deviceAdapter = new DeviceAdapter(showData);
			this.deviceList.setAdapter(deviceAdapter);
			break;
		case 3035:
			// Refreshes the family list and closes this page.
			DeviceDataManager.queryFamilies();
			ToastUtil.showToast(this, R.string.tip_family_requested);
			finish();
			break;
		case 3050:
			// This code only closes the progress dialog; the list is left unchanged.
			closeDialog();
			break;

		default:
			break;
		}
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_family_detail);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_share) {
			Intent intent = PageConstants.newActionIntent("app_me_family_share_device");
			// dids is only added when at least one device is listed, so an empty list sends no
			// extra.
			if (deviceIds != null && deviceIds.length() > 0) {
				intent.putExtra("dids", deviceIds.toString());
			}
			intent.putExtra("fuid", familyUid);
			startActivity(intent);
		}
	}

	@Override
	protected void processLogic() throws Exception {
		titleView.setText(R.string.family_detail);

		Intent intent = getIntent();
		String nickName = intent.getStringExtra("nickName");
		familyUid = intent.getStringExtra("fuid");
		String photoUrl = intent.getStringExtra("avatar");
		nickNameView.setText(nickName);
		ImageLoader.load(photoUrl, headPhoto);
		DeviceDataManager.queryFamilySharedDevices(familyUid);
		// The progress dialog stays up until 3049 or 3050 closes it.
		showDialog(getString(R.string.operating), 15, false);
	}

	@Override
	protected void setListener() {
		shareButton.setOnClickListener(this);
	}

	/**
	 * Adapter over a fixed list built once per reply; rows reuse views through a holder stored in
	 * the view tag.
	 */
	private class DeviceAdapter extends BaseAdapter {

		private List<DeviceInfo> devices;

		public DeviceAdapter(List<DeviceInfo> devices) {
			this.devices = devices;
		}

		@Override
		public int getCount() {
			return devices.size();
		}

		@Override
		public Object getItem(int position) {
			return devices.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DeviceViewHolder holder;
			View view;
			// A new view and holder are created only when there is no recycled view to reuse.
			if (convertView == null) {
				holder = new DeviceViewHolder();
				view = View.inflate(RootActivity.context, R.layout.family_detail_device_item, null);
				holder.nameView = view.findViewById(R.id.device_name);
				holder.icon = view.findViewById(R.id.catalog_img);
				holder.timeView = view.findViewById(R.id.share_time);
				holder.timeView.setVisibility(View.VISIBLE);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (DeviceViewHolder) view.getTag();
			}
			DeviceInfo dev = devices.get(position);
			holder.nameView.setText(dev.getName());

			// The string stored in handleMsg is parsed back to a long and formatted with the
			// share-time resource string.
			long shareTime = Long.valueOf(dev.getTime());
			holder.timeView.setText(ToastUtil.formatTime(shareTime, getString(R.string.family_share_device_time)));

			Drawable icon = ProductCatalog.getInstance().getProductIcon(dev.getModelId(), false);
			// A model without a catalog icon shows the layout's default one.
			if (icon != null) {
				ToastUtil.setImageDrawable(holder.icon, icon);
			} else {
				holder.icon.setImageResource(R.drawable.ic_launcher_rectangular);
			}
			return view;
		}

		class DeviceViewHolder {
			public TextView nameView;
			public ImageView icon;
			public TextView timeView;
		}
	}
}
