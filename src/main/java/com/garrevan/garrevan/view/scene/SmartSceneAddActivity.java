/*
 * Edits a scene held in two static lists that SmartSceneDeviceAttributeActivity fills. Adding an
 * entry picks a device and opens its attribute screen with position -1; tapping a row opens it for
 * that entry. onResume rebuilds both row lists from the static lists, so changes show on return.
 * Saving checks the name and both lists, builds the scene JSON and sends it through
 * DeviceDataManager behind a progress dialog. Success sets saved, which makes onDestroy post
 * 10049.
 */
package com.garrevan.garrevan.view.scene;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.garrevan.base.core.BaseDialog;
import com.garrevan.base.core.MessageSender;
import com.garrevan.base.domain.DeviceInfo;
import com.garrevan.base.util.DialogFactory;
import com.garrevan.base.util.ToastUtil;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.DeviceDataManager;
import com.garrevan.garrevan.service.DeviceService;
import com.garrevan.garrevan.view.BaseActivity;
import com.ixritec.scene.bean.SmartSceneAction;
import com.ixritec.scene.bean.SmartSceneCondition;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Makes a scene: a name, sceneConditions and sceneActions, which SmartSceneDeviceAttributeActivity
 * fills. Saving answers 10050 (on leaving, 10049 with obj 10049 then opens the records page) or
 * 10051 String.
 */
public class SmartSceneAddActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Static so the attribute screen can write to them directly; they outlive this screen and are
	 * cleared only in processLogic.
	 */
	public static List<SmartSceneCondition> sceneConditions = new ArrayList<SmartSceneCondition>();
	public static List<SmartSceneAction> sceneActions = new ArrayList<SmartSceneAction>();
	/**
	 * Indexed by opt minus 3, so opt 3, 4 and 5 map to entries 0, 1 and 2.
	 */
	private static final int[] OPT_TEXT = {R.string.smart_scene_opt_3, R.string.smart_scene_opt_4, R.string.smart_scene_opt_5};
	private EditText nameEdit;
	private ListView conditionList, actionList;
	/**
	 * Set on 10050 and read in onDestroy.
	 */
	private boolean saved;

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.screen_smart_scene_add);
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		nameEdit = findViewById(R.id.scene_name_edit);
		conditionList = findViewById(R.id.condition_list);
		actionList = findViewById(R.id.action_list);
	}

	@Override
	protected void setListener() {
		findViewById(R.id.add_condition_btn).setOnClickListener(this);
		findViewById(R.id.add_action_btn).setOnClickListener(this);
		findViewById(R.id.scene_save_btn).setOnClickListener(this);
		conditionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row position is passed so the attribute screen edits that entry instead of
				// adding one.
				openAttributes(true, position, sceneConditions.get(position).getDeviceId());
			}
		});
		actionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openAttributes(false, position, sceneActions.get(position).getDeviceId());
			}
		});
	}

	@Override
	protected void processLogic() throws Exception {
		titleView.setText(R.string.screen_scene_add_title);
		// 3 is also the default, so a missing extra starts an empty scene; any other value keeps
		// what the lists already hold.
		if (getIntent().getIntExtra("isAddOrLookOrEdit", 3) == 3) {
			sceneConditions.clear();
			sceneActions.clear();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		List<Map<String, String>> conditions = new ArrayList<Map<String, String>>();
		for (SmartSceneCondition c : sceneConditions) {
			// Entries with device type id 5 show their enum value rather than the raw value.
			conditions.add(row(c.getDeviceId(), c.getDeviceValueName(), c.getOptTypeId(), c.getDeviceTypeId() == 5 ? c.getEnumValue() : c.getValue()));
		}
		List<Map<String, String>> actions = new ArrayList<Map<String, String>>();
		for (SmartSceneAction a : sceneActions) {
			// Actions pass opt 0, which adds no operator text.
			actions.add(row(a.getDeviceId(), a.getDeviceValueName(), 0, a.getDeviceTypeId() == 5 ? a.getEnumValue() : a.getValue()));
		}
		conditionList.setAdapter(adapter(conditions));
		actionList.setAdapter(adapter(actions));
	}

	private Map<String, String> row(String did, String valueName, int opt, String value) {
		DeviceInfo device = DeviceService.getInstance().getDevice(did);
		Map<String, String> row = new HashMap<String, String>();
		// Falls back to the raw id when the device is unknown.
		row.put("d", device != null ? device.getName() : did);
		// Builds valueName, a space, the operator text, then the value. For example, valueName
		// "Temp", opt 4 and value "30" give "Temp ", then the smart_scene_opt_4 string, then "30",
		// with no space before the value.
		row.put("v", valueName + " " + (opt >= 3 && opt <= 5 ? getString(OPT_TEXT[opt - 3]) : "") + value);
		return row;
	}

	private SimpleAdapter adapter(List<Map<String, String>> rows) {
		return new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2, new String[]{"d", "v"},
				new int[]{android.R.id.text1, android.R.id.text2});
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.scene_save_btn) {
			save();
		} else {
			// Any click that is not save comes from one of the two add buttons; only
			// add_condition_btn makes a condition.
			pickDevice(id == R.id.add_condition_btn);
		}
	}

	/** Lists the user's devices; the picked one opens its attributes for a new entry. */
	private void pickDevice(final boolean condition) {
		final List<DeviceInfo> devices = DeviceService.getInstance().getDevices();
		if (devices.isEmpty()) {
			ToastUtil.showToast(R.string.screen_no_device);
			return;
		}
		// Names keep the device order, so the tapped position indexes devices directly.
		String[] names = new String[devices.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = devices.get(i).getName();
		}
		final BaseDialog dialog = DialogFactory.create(this, DialogFactory.TYPE_LIST);
		dialog.setTitle(R.string.screen_pick_device);
		dialog.setItems(names);
		dialog.show();
		dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dialog.dismiss();
				// -1 marks a new entry.
				openAttributes(condition, -1, devices.get(position).getDeviceId());
			}
		});
	}

	private void openAttributes(boolean condition, int position, String did) {
		DeviceInfo device = DeviceService.getInstance().getDevice(did);
		Intent intent = new Intent(this, SmartSceneDeviceAttributeActivity.class);
		intent.putExtra("position", position);
		intent.putExtra("isConditionOrAction", condition);
		// Always true from this screen.
		intent.putExtra("isUserOrRecommend", true);
		intent.putExtra("did", did);
		intent.putExtra("name", device != null ? device.getName() : did);
		startActivity(intent);
	}

	/**
	 * Sends {name, conditions:[{did, aid, value, opt, type, valueName}], actions:[{did, aid, value,
	 * type, valueName}]}; opt 0 is equal, 4 at least, 3 at most, 5 a change above.
	 */
	private void save() {
		String name = nameEdit.getText().toString().trim();
		if (TextUtils.isEmpty(name)) {
			ToastUtil.showToast(R.string.screen_name_empty);
			return;
		}
		if (sceneConditions.isEmpty() || sceneActions.isEmpty()) {
			ToastUtil.showToast(R.string.screen_scene_incomplete);
			return;
		}
		try {
			JSONArray conditions = new JSONArray();
			for (SmartSceneCondition c : sceneConditions) {
				// The saved value is always getValue, even for type 5, whose rows show the enum
				// value.
				conditions.put(entry(c.getDeviceId(), c.getDvid(), c.getValue(), c.getDeviceTypeId(), c.getDeviceValueName())
						.put("opt", c.getOptTypeId()));
			}
			JSONArray actions = new JSONArray();
			for (SmartSceneAction a : sceneActions) {
				actions.put(entry(a.getDeviceId(), a.getDvid(), a.getValue(), a.getDeviceTypeId(), a.getDeviceValueName()));
			}
			// Shown only after the JSON is built, so a JSONException leaves no progress dialog
			// open.
			showDialog(getString(R.string.operating));
			DeviceDataManager.saveScene(new JSONObject().put("name", name).put("conditions", conditions).put("actions", actions));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private static JSONObject entry(String did, int aid, String value, int type, String valueName) throws JSONException {
		return new JSONObject().put("did", did).put("aid", aid).put("value", value).put("type", type).put("valueName", valueName);
	}

	/** Sent once the screen below has resumed, so a scene list there is the current screen. */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (saved) {
			MessageSender.sendMsg(10049, 10049);
		}
	}

	@Override
	protected void handleMsg(Message msg) {
		if (msg.what == 10050) {
			closeDialog();
			// Set before finish so that onDestroy sees it and posts 10049.
			saved = true;
			finish();
		} else if (msg.what == 10051) {
			closeDialog();
			// On failure the screen stays open with its entries for another try.
			if (msg.obj instanceof String) {
				ToastUtil.showToast((String) msg.obj);
			}
		}
	}
}
