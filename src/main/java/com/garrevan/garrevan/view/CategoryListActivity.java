/*
 * Shows a list of device categories and sends a tapped entry on to a nested list, the scan page or
 * the add guide. processLogic reads the oper_type and data_json extras. With data_json the list
 * comes straight from that JSON array. Otherwise initData reads
 * products/<productName>/<productName>.json from storage or starts a download, and message 2017 in
 * handleMsg makes onDataUpdated parse the file again. The categories field is the state every path
 * shares: it is replaced first, and then a new CategoryAdapter, which reads the field on each
 * call, is attached. An entry with a "children" array reopens this same page with that array as
 * data_json, so each level is a new activity that carries operType along.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrevan.base.core.RootActivity;
import com.garrevan.base.util.FileUtils;
import com.garrevan.base.util.LogUtil;
import com.garrevan.base.util.ToastUtil;
import com.garrevan.baseapp.R;
import com.garrevan.base.define.Constants;
import com.garrevan.garrevan.adapter.DeviceDataManager;
import com.garrevan.garrevan.adapter.PageConstants;
import com.garrevan.garrevan.helper.ModelUtils;
import com.garrevan.garrevan.service.DeviceService;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备分类列表
 */
public class CategoryListActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	private static final String LOG_TAG = CategoryListActivity.class
			.getSimpleName();
	private ListView categoryList;
	private BaseAdapter adapter;
	private Button scanCodeButton;
	/**
	 * Mode read from the oper_type extra in processLogic, defaulting to OPER_TYPE_ADD. It is put
	 * into every Intent this page starts, so nested levels and the scan and add-guide pages run in
	 * the same mode.
	 */
	int operType;
	protected TextView titleText;
	protected ImageView titleImage;
	/**
	 * Entries of the current level. It stays null until data is loaded, and an adapter is only
	 * attached once it is non-null, because CategoryAdapter reads its length without a check.
	 */
	protected JSONArray categories;
	private View fun1View;

	public static final String EXTRA_DATA_JSON_KEY = "data_json";
	/**
	 * Non-null marks a child level opened from a parent entry. In that case onDataUpdated ignores
	 * file reloads, the scan button is hidden and getView uses the second row layout.
	 */
	protected String dataJson = null;

	/**
	 * Extra keys for the chosen entry's modelId and name, read by the next pages;
	 * DeviceAboutActivity reuses them when it opens the reset guide.
	 */
	public static final String EXTRA_DEVICE_MODEL_KEY = "device_model";
	public static final String EXTRA_DEVICE_MODEL_NAME_KEY = "device_model_name";

	/**
	 * 1: 添加设备; 2: AP 配网设备; 3: 扫码设备; 4: 重置设备;
	 */
	public static final int OPER_TYPE_ADD = 1;
	/**
	 * Only OPER_TYPE_AP changes this page (title, list filter and configType); the other values
	 * are just passed on in the oper_type extra.
	 */
	public static final int OPER_TYPE_AP = 2;
	public static final int OPER_TYPE_SCAN = 3;
	public static final int OPER_TYPE_RESET = 4;

	@Override
	protected void handleMsg(Message msg) {

		// Codes 2017 and 2018 both go to onDataUpdated: the first parses the product file again
		// and the second shows msg.obj as a toast. 3022 and 3014 close the page outright, while
		// 3032 closes it only when the device named in msg.obj is found by DeviceService.
		switch (msg.what) {
		case 2017:
			onDataUpdated(msg, true);
			break;

		case 2018:
			onDataUpdated(msg, false);
			break;

		case 3022:
			finishOnMessage(msg);
			break;

		case 3014:
			finishIfSuccess(msg, true);
			break;
			
		case 3032:{
			finishIfDeviceAdded(msg, true);
		}

		default:
			break;
		}
	}

	/**
	 * Closes the page only when msg.obj is a JSONObject whose "did" resolves through
	 * DeviceService; any other object, or an id not yet known, leaves it open. For example,
	 * {"did":"abc"} finishes only if getDevice("abc") returns a device.
	 */
	protected void finishIfDeviceAdded(Message msg, boolean success) {
		if (success) {
			Object obj = msg.obj;
			if (obj instanceof JSONObject) {
				JSONObject info = (JSONObject) obj;
				if (DeviceService.getInstance().getDevice(info.optString("did")) != null) {
					this.finish();
				}
			}
		}
	}

	protected void finishIfSuccess(Message msg, boolean success) {
		if (success) {
			this.finish();
		}
	}

	protected void finishOnMessage(Message msg) {
		finish();
	}

	/**
	 * With serverMode the file at the path initData uses is parsed again, on the top level of the
	 * plain add list only: a child level keeps its subtree and the AP list its filtered entries.
	 * Otherwise msg.obj must be a String, and any other type throws ClassCastException.
	 */
	protected void onDataUpdated(Message msg, boolean serverMode) {
		if (serverMode) {
			if (dataJson != null || operType == OPER_TYPE_AP) {
				return;
			}
			String fileName = Constants.productName + ".json";
			String dirName = "products" + File.separator + Constants.productName;
			// Reads the same path initData uses; if ToastUtil.parseJsonArray yields null, no new
			// adapter is set.
			String response = FileUtils.readFile(dirName, fileName);
			categories = ToastUtil.parseJsonArray(response, 1);
			if (categories != null) {
				adapter = new CategoryAdapter();
				categoryList.setAdapter(adapter);
			}
		} else {
			String resultMsg = (String) msg.obj;
			if (!TextUtils.isEmpty(resultMsg)) {
				ToastUtil.showToast(resultMsg);
			}
		}

	}

	@Override
	protected void findViewById() {
		// processLogic and setListener use these views without null checks, so they must be bound
		// before either runs.
		categoryList = findViewById(R.id.category_list);
		scanCodeButton = findViewById(R.id.btn_scan_code);
		fun1View = findViewById(R.id.btn_fun1);
		titleText = findViewById(R.id.title);
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_category_list);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		// The scan button is hidden on child levels (see processLogic), so this branch runs from
		// the top level and passes operType on.
		if (id == R.id.btn_scan_code) {
			Intent it = PageConstants.newActionIntent("app_scan_code");
			it.putExtra("oper_type",
					operType);
			startActivity(it);
		} else if (id == R.id.btn_fun1) {
			ToastUtil.showToast(R.string.no_develop);
		} else if (id == R.id.btn_commit_type) {
			// Opens the brand and model report form with request code 0; that form finishes with
			// RESULT_OK or RESULT_CANCELED.
			startActivityForResult(new Intent(this, CommitDeviceTypeActivity.class), 0);
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			final int index, long id) {
		JSONObject jsonObject;

		try {
			// getJSONObject throws JSONException when the entry at index is not an object; the
			// catch below prints it, so the tap does nothing.
			jsonObject = categories.getJSONObject(index);
			if (jsonObject.has("children")) {
				// Group entry: its children array is serialized into data_json and this page opens
				// again on it, while the current page is not finished.
				Intent intent = PageConstants.newActionIntent("app_category_list");
				intent.putExtra(EXTRA_DATA_JSON_KEY,
						jsonObject.getJSONArray("children").toString());
				intent.putExtra("oper_type",
						operType);
				startActivity(intent);

				if (mImmersionBar != null) {
					mImmersionBar.destroy();
					mImmersionBar = null;
				}
			} else {
				// Leaf entries are routed by the prefix of addType: "200" opens the scan page,
				// "002" opens it with the modelId, and both finish this page. optString gives ""
				// when addType is missing, so such an entry matches neither and falls through to
				// the add guide.
				if (jsonObject.optString("addType").startsWith("200")) {
					Intent it = PageConstants.newActionIntent("app_scan_code");
					it.putExtra(
							"oper_type",
							operType);
					startActivity(it);
					this.finish();
					return;
				}else if (jsonObject.optString("addType").startsWith("002")) {
					Intent it = PageConstants.newActionIntent("app_scan_code");
					it.putExtra(
							"oper_type",
							operType);
					it.putExtra(
							CategoryListActivity.EXTRA_DEVICE_MODEL_KEY,
							jsonObject.optString("modelId"));
					startActivity(it);
					this.finish();
					return;
				}
				// Default route for a leaf: the add guide gets modelId, name and operType, plus
				// configType 2 in AP mode and 1 otherwise. For example, an entry
				// {"modelId":"M1","name":"Lamp"} with operType 1 sends configType 1. This page is
				// not finished here.
				Intent it = PageConstants.newActionIntent("app_add_guide");
				it.putExtra(EXTRA_DEVICE_MODEL_KEY,
						jsonObject.optString("modelId"));
				it.putExtra(EXTRA_DEVICE_MODEL_NAME_KEY,
						jsonObject.optString("name"));
				it.putExtra("oper_type",
						operType);
				it.putExtra("configType", operType == OPER_TYPE_AP ? 2 : 1);
				startActivity(it);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void processLogic() throws Exception {
		// Set first; AP mode overwrites it further down.
		titleText.setText(R.string.title_activity_addDevice);

		Intent intent = this.getIntent();
		operType = intent.getIntExtra(
				"oper_type",
				CategoryListActivity.OPER_TYPE_ADD);

		dataJson = intent.getStringExtra(EXTRA_DATA_JSON_KEY);
		if (dataJson != null) {
			LogUtil.debug(LOG_TAG, dataJson);
			// A malformed data_json throws JSONException out of processLogic before any adapter is
			// set.
			categories = new JSONArray(dataJson);
			adapter = new CategoryAdapter();
			categoryList.setAdapter(adapter);
			scanCodeButton.setVisibility(View.GONE);
		} else {

			// initData may only start a download. In that case categories stays null until message
			// 2017 reloads it (outside AP mode).
			initData();
		}

		// AP 配网时只保留类型为 10010 的分类
		if (operType == OPER_TYPE_AP) {
			titleText.setText(R.string.me_ap_add);
			// The filter runs only when categories was loaded above. If initData only started a
			// download, categories is still null and nothing is filtered.
			JSONArray newArray = new JSONArray();
			if (categories != null) {
				for (int i = 0; i < categories.length(); i++) {
					// Entries without a "model" key are dropped, as are entries whose
					// ModelUtils.getModelType is not 10010. Groups with "children" but no "model"
					// are therefore removed too.
					if (categories.getJSONObject(i).has("model")) {
						if (ModelUtils.getModelType(categories
								.getJSONObject(i).getString("model")) == 10010) {
							newArray.put(categories.getJSONObject(i));
						}
					}
				}
				// The adapter attached above reads this field, so from now on it reports the
				// filtered array, which may be empty.
				categories = newArray;
			}

		}
	}

	private void initData() {

		String fileName = Constants.productName + ".json";
		String dirName = "products" + File.separator + Constants.productName;

		// When the file is absent, only the download is started and the list stays empty; when it
		// is present, it is parsed and shown at once.
		if (!FileUtils.isFileExist(dirName, fileName)) {
			DeviceDataManager.downloadProductData(Constants.productName);
		} else {
			String response = FileUtils.readFile(dirName, fileName);
			categories = ToastUtil.parseJsonArray(response, 1);
			if (categories != null) {
				adapter = new CategoryAdapter();
				categoryList.setAdapter(adapter);
			}
		}
	}

	@Override
	protected void setListener() {
		categoryList.setOnItemClickListener(this);
		categoryList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		scanCodeButton.setOnClickListener(this);
		fun1View.setOnClickListener(this);
		// btn_commit_type is looked up here instead of being kept in a field; onClick tells it
		// apart by id.
		findViewById(R.id.btn_commit_type).setOnClickListener(this);
	}

	/**
	 * Binds categories to rows. getCount and getView read the outer field directly, so reassigning
	 * categories changes what this adapter reports.
	 */
	private class CategoryAdapter extends BaseAdapter {

		class ViewHolder {
			public TextView categoryName;
			public ImageView catalogImg;
			public RelativeLayout catalogLayout;

			public RelativeLayout catalogLayout1;
			public TextView categoryName1;
			public ImageView catalogImg1;
		}

		@Override
		public int getCount() {

			// Requires categories to be non-null; each place that creates this adapter sets it to
			// a parsed array just before.
			return categories.length();
		}

		@Override
		public Object getItem(int position) {
			try {
				// Returns null when the position is out of range, since JSONArray.get then throws
				// JSONException.
				return categories.get(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view;
			ViewHolder holder;
			String iconImg = null;
			String name = null;
			Drawable imgDrawable = null;

			// Row views are inflated once and reused: the ViewHolder holding both row variants is
			// stored as the tag and read back for recycled views.
			if (convertView == null) {
				view = View.inflate(RootActivity.context,
						R.layout.category_list_item, null);
				holder = new ViewHolder();

				holder.categoryName = view
						.findViewById(R.id.category_name);
				holder.catalogImg = view
						.findViewById(R.id.catalog_img);
				holder.catalogLayout = view
						.findViewById(R.id.catalog_layout);


				holder.catalogLayout1=view
						.findViewById(R.id.catalog_layout1);
				holder.categoryName1 = view
						.findViewById(R.id.category_name1);
				holder.catalogImg1 = view
						.findViewById(R.id.catalog_img1);

				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}

			// A missing "icon" throws before "name" is read, so such a row shows no text and the
			// default image.
			try {
				JSONObject item = categories.getJSONObject(position);

				iconImg = item.getString("icon");
				name = item.getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Icons are loaded by file name from products/<productName>/images. An empty or
			// missing icon, or a null drawable, shows ic_launcher_rectangular instead.
			if (!TextUtils.isEmpty(iconImg)) {
				imgDrawable = FileUtils.getDrawable("products" + File.separator
						+ Constants.productName + File.separator + "images", iconImg);
			}

			// Child levels (dataJson set) fill catalogLayout1 and its views, and the top level
			// fills catalogLayout. Both visibilities are set every time because the holder carries
			// both variants.
			if (dataJson!=null) {
				holder.catalogLayout1.setVisibility(View.VISIBLE);
				holder.catalogLayout.setVisibility(View.GONE);

				if (imgDrawable != null) {
					ToastUtil.setImageDrawable(holder.catalogImg1, imgDrawable);
				} else {
					holder.catalogImg1.setImageResource(R.drawable.ic_launcher_rectangular);
				}
				holder.categoryName1.setText(name);
			}else {
				holder.catalogLayout1.setVisibility(View.GONE);
				holder.catalogLayout.setVisibility(View.VISIBLE);


				holder.categoryName.setText(name);
				if (imgDrawable != null) {
					ToastUtil.setImageDrawable(holder.catalogImg, imgDrawable);
				} else {
					holder.catalogImg.setImageResource(R.drawable.ic_launcher_rectangular);
				}
			}

			return view;
		}
	}

}
