/*
 * Lets the user choose one attribute of a device or group, and a value for it, to use in a smart
 * scene. processLogic reads the intent extras, creates the adapter over deviceAttrs and starts the
 * attribute load. handleMsg then refills that list, keeping only attributes that fit the condition
 * or action role. Picking a row opens a switch dialog, an enum picker or a separate numeric
 * screen. Each path stores the pick in the aid, value, optType, deviceTypeId, valueName and
 * enumValue fields, marks the row and enables confirm. Confirm writes the entry into
 * SmartSceneAddActivity's static lists, sends message 10049 and finishes.
 */
package com.garrevan.garrevan.view.scene;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrevan.base.core.BaseDialog;
import com.garrevan.base.core.MessageSender;
import com.garrevan.base.core.RootActivity;
import com.garrevan.base.util.DialogFactory;
import com.garrevan.base.util.LogUtil;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.ToastUtil;
import com.garrevan.baseapp.R;
import com.garrevan.view.custom.NumberPicker;
import com.garrevan.garrevan.adapter.DeviceDataManager;
import com.garrevan.garrevan.adapter.PageConstants;
import com.garrevan.garrevan.view.BaseActivity;
import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.machtalk.bean.export.DeviceAid;
import com.ixritec.machtalk.bean.export.DeviceAttributeInfo;
import com.ixritec.scene.bean.SmartSceneAction;
import com.ixritec.scene.bean.SmartSceneCondition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Lets the user pick one attribute of a device or group and a value for it. The result is written
 * into SmartSceneAddActivity.sceneConditions as a condition or into sceneActions as an action,
 * depending on isConditionOrAction.
 */
public class SmartSceneDeviceAttributeActivity extends BaseActivity
		implements View.OnClickListener {
	
	private TextView titleView,funTextView;
	private ListView deviceListView;
	private View failLayout,notSupportLayout;
	private SceneAttributeAdapter adapter;
	/**
	 * Holds the filtered attributes shown in the list. The adapter keeps this same list object, so
	 * handleMsg only has to refill it and notify the adapter.
	 */
	private ArrayList<DeviceAid> deviceAttrs;
	private ImageView failImage;
	private String deviceId;
	private String gid;
	private String deviceName;
	/**
	 * value, valueName, enumValue, optType, aid and deviceTypeId together describe the current
	 * pick. They are copied as one set into the condition or action on confirm.
	 */
	private String value;
	private String valueName;
	private String enumValue;
	private int optType;
	private int aid;
	/**
	 * -1 means a new entry is being added. Any other value is the index of the entry in
	 * sceneConditions or sceneActions being edited.
	 */
	private int position = -1;
	/**
	 * Set by the path that made the pick: 1 for the numeric screen, 2 for the switch dialog and 5
	 * for the enum picker. SceneAttributeAdapter.statusText switches on it.
	 */
	private int deviceTypeId;
	private boolean isConditionOrAction = true;// true 判断 false 执行
	/**
	 * When editing, this flag picks which stored id must match: gid when false, deviceId when
	 * true.
	 */
	private boolean isUserOrRecommend = true;//true 用户 false 推荐
	/**
	 * Passed to startActivityForResult for the numeric screen and checked again in
	 * onActivityResult.
	 */
	private int requestCode = 100;
	private String buyAddress,fileId;
	
	public SmartSceneDeviceAttributeActivity() {
		// -1 means no attribute is picked yet. The adapter's selectedAid also starts at -1, so no
		// row is marked until setSelection runs.
		this.aid = -1;
	}

	@Override
	protected void findViewById() {
		titleView = findViewById(R.id.title);
		funTextView = findViewById(R.id.btn_fun_text);
		deviceListView = findViewById(R.id.device_list_view);
		failLayout = findViewById(R.id.fail_layout);
		failImage = failLayout.findViewById(R.id.fail_img);
		notSupportLayout = findViewById(R.id.not_support_ll);
	}
	
	@Override
	protected void handleMsg(Message msg) {
		switch (msg.what) {
		// Shows the optional text and the fail layout. A tap on that layout retries the load
		// through onClick.
		case 10063:
			if (msg.obj != null) {
				ToastUtil.showToast((String) msg.obj);
			}
			failLayout.setVisibility(View.VISIBLE);	
			break;
		case 10062:
			failLayout.setVisibility(View.GONE);
			// The list is refilled only when the payload is a DeviceAttributeInfo with at least
			// one attribute. Otherwise deviceAttrs keeps its earlier contents.
			if (msg.obj instanceof DeviceAttributeInfo) {
				DeviceAttributeInfo deviceAttributeInfo = (DeviceAttributeInfo) msg.obj;
				if (deviceAttributeInfo != null
						&& deviceAttributeInfo.getAttrs() != null && deviceAttributeInfo.getAttrs().size() != 0) {
					// Clearing first keeps a repeated load from adding the same attributes twice.
					deviceAttrs.clear();
					for (int i = 0; i < deviceAttributeInfo.getAttrs().size(); i++) {
						// Conditions keep attributes with cond 1 or 3 and type 1, 2 or 5. Actions
						// also accept cond 2 or 3 with the same types, but only when readOnly is
						// 0, so only writable attributes can be set.
						if (isConditionOrAction) {
							if((deviceAttributeInfo.getAttrs().get(i).getCond()==1 || deviceAttributeInfo.getAttrs().get(i).getCond()==3)
									&& (deviceAttributeInfo.getAttrs().get(i).getType() == 1 || deviceAttributeInfo.getAttrs().get(i).getType() == 2
									|| deviceAttributeInfo.getAttrs().get(i).getType() == 5)) {
								deviceAttrs.add(deviceAttributeInfo.getAttrs().get(i));
							}
						}else {
							if((deviceAttributeInfo.getAttrs().get(i).getCond()==2 || deviceAttributeInfo.getAttrs().get(i).getCond()==3)
									&& (deviceAttributeInfo.getAttrs().get(i).getType() == 1 || deviceAttributeInfo.getAttrs().get(i).getType() == 2
									|| deviceAttributeInfo.getAttrs().get(i).getType() == 5)
									&& deviceAttributeInfo.getAttrs().get(i).getReadOnly() == 0) {
								deviceAttrs.add(deviceAttributeInfo.getAttrs().get(i));
							}
						}
						
					}
					adapter.notifyDataSetChanged();
				}
			}
			// Nothing here ever hides the not-support layout again. Once shown, it stays visible
			// even if a later load fills the list.
			if (deviceAttrs.size() == 0) {
				notSupportLayout.setVisibility(View.VISIBLE);
			}
			break;
		case 10049:
			// An Integer payload equal to 10049 returns early and skips super.handleMsg. Any other
			// Integer closes this screen, and onClick sends 10049 with 1 or 2 before finishing.
			if (msg.obj instanceof Integer) {
				if ((Integer) msg.obj == msg.what) {
					return;
				}
				finish();
			}
			break;
		default:
			break;
		}
		super.handleMsg(msg);
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_smart_scene_device_attribute);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK from the numeric screen is handled here. Every other result goes to the
		// superclass.
		if (resultCode == RESULT_OK && requestCode == this.requestCode) {
			aid = data.getIntExtra("aid", -1);
			optType = data.getIntExtra("opt", 0);
			value = data.getStringExtra("value");
			valueName = data.getStringExtra("valueName");
			// Clearing enumValue and setting deviceTypeId to 1 keeps an earlier switch or enum
			// pick from leaking into a numeric pick.
			enumValue = null;
			deviceTypeId = 1;
			adapter.setSelection(aid, deviceTypeId, value, optType);
			
			funTextView.setEnabled(true); 
			funTextView.setTextColor(getResources().getColor(R.color.white));
			
		}else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		// The retry runs only when the network is available. Otherwise the tap does nothing.
		if (viewId == R.id.fail_layout) {
			if (NetworkUtil.isNetworkAvailable(this)) {
				loadDevices();
			}
		} else if (viewId == R.id.btn_fun_text) {//功能键
			if (isConditionOrAction) {//判断条件
				boolean listCleared = false;
				// When the last condition in sceneConditions has type 0, the whole list is dropped.
				// The new condition then becomes the only entry, with order number 0, even when a
				// position is being edited.
				if(SmartSceneAddActivity.sceneConditions.size()!=0 && SmartSceneAddActivity.sceneConditions.get(SmartSceneAddActivity.sceneConditions.size()-1).getType()==0){
					SmartSceneAddActivity.sceneConditions.clear();
					listCleared=true;
				}
			    // Each condition built here has type 4, the same type processLogic checks before
			    // it loads an entry for editing.
			    SmartSceneCondition condition = new SmartSceneCondition();
				condition.setType(4);
				condition.setDeviceId(deviceId);
				condition.setDvid(aid);
				condition.setValue(value);
				condition.setOptTypeId(optType);
				condition.setDeviceTypeId(deviceTypeId);
				condition.setGid(gid);
				condition.setBuyAddress(buyAddress);
				condition.setDeviceName(deviceName);
				condition.setModelName(deviceName);
				condition.setDeviceValueName(valueName);
				condition.setFileId(fileId);
				condition.setEnumValue(enumValue);
				if(listCleared){
					// After the clear the list is empty, so size() is 0 and the new condition
					// becomes entry 0.
					condition.setOrderNo(SmartSceneAddActivity.sceneConditions.size());
					SmartSceneAddActivity.sceneConditions.add(condition);
				}else{
					if (position == -1) {
						condition.setOrderNo(SmartSceneAddActivity.sceneConditions.size());
						SmartSceneAddActivity.sceneConditions.add(condition);
					}else {
						// Editing replaces the entry at the same index and gives it that index as
						// its order number. For example, editing position 1 in a three-entry list
						// removes entry 1, then inserts the new one at 1 with orderNo 1.
						SmartSceneAddActivity.sceneConditions.remove(position);
						condition.setOrderNo(position);
						SmartSceneAddActivity.sceneConditions.add(position, condition);
					}
				}
				
				// The payload tells receivers which list changed: 1 for sceneConditions, 2 for
				// sceneActions.
				MessageSender.sendMsg(10049, 1);
				finish();
			}else {//执行条件
				SmartSceneAction action;
				if (position == -1) {
					action = new SmartSceneAction();
					// A new action copies the delay of the last sceneActions entry when that entry
					// has type 0.
					if((SmartSceneAddActivity.sceneActions.size()-1)>-1 && SmartSceneAddActivity.sceneActions.get(SmartSceneAddActivity.sceneActions.size()-1).getType()==0){
						action.setDelay(SmartSceneAddActivity.sceneActions.get(SmartSceneAddActivity.sceneActions.size()-1).getDelay());
					}
				}else {
					// Editing changes the stored action object in place, so it is not added to
					// sceneActions again below.
					action = SmartSceneAddActivity.sceneActions.get(position);					
				}
				action.setType(4);
				action.setDeviceId(deviceId);
				action.setValue(value);
				action.setDvid(aid);
				action.setGid(gid);
				action.setDeviceTypeId(deviceTypeId);
				action.setBuyAddress(buyAddress);
				action.setDeviceName(deviceName);
				action.setModelName(deviceName);
				action.setFileId(fileId);
				action.setDeviceValueName(valueName);
				action.setEnumValue(enumValue);
				if (position == -1) {
					SmartSceneAddActivity.sceneActions.add(action);
				}
				MessageSender.sendMsg(10049, 2);
				finish();
			}
		}
	}

	@Override
	protected void processLogic() throws Exception {
		
		// Reads the extras and builds the adapter before loading starts, because handleMsg fills
		// deviceAttrs and calls the adapter. When "position" is missing it keeps the default of
		// -1, which means add.
		position = getIntent().getIntExtra("position", position);//position不为-1时是修改
		this.isConditionOrAction = getIntent().getBooleanExtra("isConditionOrAction", this.isConditionOrAction);
		this.isUserOrRecommend = getIntent().getBooleanExtra("isUserOrRecommend", this.isUserOrRecommend);
		deviceId = getIntent().getStringExtra("did");
		gid = getIntent().getStringExtra("gid");
		deviceName = getIntent().getStringExtra("name");
		fileId = getIntent().getStringExtra("fileId");
		buyAddress = getIntent().getStringExtra("address");
		
		titleView.setText(deviceName);
		funTextView.setText(R.string.confirm);
		
		funTextView.setVisibility(View.VISIBLE);
		deviceAttrs = new ArrayList<>();
		adapter = new SceneAttributeAdapter(RootActivity.context, deviceAttrs, isConditionOrAction);
		deviceListView.setAdapter(adapter);
		failImage.setImageResource(R.drawable.icon_face_data);
		// Loads only when the network is up and the MachtalkSDK server is connected. Otherwise the
		// fail layout and a toast are shown and no request is made.
		if (!NetworkUtil.isNetworkAvailable(this)) {
			failLayout.setVisibility(View.VISIBLE);
			ToastUtil.showToast(R.string.tip_network_unavailable);
		}else if (!MachtalkSDK.getMessageManager()
				.isServerConnected()) {
			failLayout.setVisibility(View.VISIBLE);
			ToastUtil.showToast(R.string.tip_server_unconnect);
		}else {
			loadDevices();
		}
		
		// When adding, confirm stays disabled and dimmed until the first pick enables it.
		if (position==-1) {
			funTextView.setEnabled(false);
			funTextView.setTextColor(getResources().getColor(R.color.white_dim));
		}else {
			if (isConditionOrAction) {
				if (SmartSceneAddActivity.sceneConditions.get(position).getType()==4) {
					// A stored entry with a null deviceId belongs to a group. It matches only when
					// isUserOrRecommend is false and gid is equal. An entry with a deviceId
					// matches only when isUserOrRecommend is true and deviceId is equal. On a
					// match the stored pick is restored and confirm keeps its current state.
					// Otherwise confirm is disabled.
					if ((SmartSceneAddActivity.sceneConditions.get(position).getDeviceId()==null && !isUserOrRecommend && gid.equals(SmartSceneAddActivity.sceneConditions.get(position).getGid()))||
							(SmartSceneAddActivity.sceneConditions.get(position).getDeviceId()!=null && isUserOrRecommend && deviceId.equals(SmartSceneAddActivity.sceneConditions.get(position).getDeviceId()))) {
						aid = SmartSceneAddActivity.sceneConditions.get(position).getDvid();
						value = SmartSceneAddActivity.sceneConditions.get(position).getValue();
						optType = SmartSceneAddActivity.sceneConditions.get(position).getOptTypeId();
						deviceTypeId = SmartSceneAddActivity.sceneConditions.get(position).getDeviceTypeId();
						valueName = SmartSceneAddActivity.sceneConditions.get(position).getDeviceValueName();
						enumValue = SmartSceneAddActivity.sceneConditions.get(position).getEnumValue();
						adapter.setSelection(aid, deviceTypeId, value, optType);
					}else {
						funTextView.setEnabled(false);
						funTextView.setTextColor(getResources().getColor(R.color.white_dim)); 
					}
				}else {
					funTextView.setEnabled(false);
					funTextView.setTextColor(getResources().getColor(R.color.white_dim));
				}
			}else {
				// The action branch checks the same type 4 and ownership rules as the condition
				// branch, but restores the pick from sceneActions.
				if (SmartSceneAddActivity.sceneActions.get(position).getType()==4) {
					if (SmartSceneAddActivity.sceneActions.get(position).getType()==4) {
						if ((SmartSceneAddActivity.sceneActions.get(position).getDeviceId()==null && !isUserOrRecommend &&gid.equals(SmartSceneAddActivity.sceneActions.get(position).getGid()))
								||(SmartSceneAddActivity.sceneActions.get(position).getDeviceId()!=null && isUserOrRecommend && deviceId.equals(SmartSceneAddActivity.sceneActions.get(position).getDeviceId()))) {
							aid = SmartSceneAddActivity.sceneActions.get(position).getDvid();
							value = SmartSceneAddActivity.sceneActions.get(position).getValue();
							deviceTypeId = SmartSceneAddActivity.sceneActions.get(position).getDeviceTypeId();
							valueName = SmartSceneAddActivity.sceneActions.get(position).getDeviceValueName();
							enumValue = SmartSceneAddActivity.sceneActions.get(position).getEnumValue();
							adapter.setSelection(aid, deviceTypeId, value, optType);
						}else {
							funTextView.setEnabled(false);
							funTextView.setTextColor(getResources().getColor(R.color.white_dim));
						}
					}else {
						funTextView.setEnabled(false);
						funTextView.setTextColor(getResources().getColor(R.color.white_dim));
					}
				}else {
					funTextView.setEnabled(false);
					funTextView.setTextColor(getResources().getColor(R.color.white_dim));
				}
				
			}
		}
	}

	@Override
	protected void setListener() {
		failLayout.setOnClickListener(this);
		funTextView.setOnClickListener(this);
		
		// Here position is the attribute row, and its type picks the editor: 2 opens the switch
		// dialog, 1 opens the numeric screen for a result and 5 opens the enum picker.
		deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				switch (deviceAttrs.get(position).getType()) {
				case 2:
					showSwitchDialog(position);
					break;
				case 1:
					Intent intent = PageConstants.newActionIntent("app_smart_scene_device_attribute_number");
					intent.putExtra("isConditionOrAction", isConditionOrAction);
					intent.putExtra("name", deviceName);
					intent.putExtra("aid", deviceAttrs.get(position).getAid());
					intent.putExtra("aidName", deviceAttrs.get(position).getName());
					intent.putExtra("max", deviceAttrs.get(position).getMax());
					intent.putExtra("min", deviceAttrs.get(position).getMin());
					intent.putExtra("value", value);
					// isSelected tells the numeric screen whether this row is the one already
					// picked, so the passed value and opt belong to it.
					if (aid == deviceAttrs.get(position).getAid()) {
						intent.putExtra("isSelected", true);
					}else {
						intent.putExtra("isSelected", false);						
					}
					intent.putExtra("opt", optType);
					startActivityForResult(intent, requestCode);
					break;
				case 5://枚举类型
					// An enum attribute with no value map only writes a log line, so the tap does
					// nothing.
					if (deviceAttrs.get(position).getVs() == null || deviceAttrs.get(position).getVs().size() == 0) {
			    		LogUtil.info(TAG,"======检测平台返回的数据，有误");
					}else {
						showValuePicker(position);
					}
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * Shows each attribute's name. Only the row whose aid equals selectedAid gets a status text
	 * and the select icon.
	 */
	private class SceneAttributeAdapter extends BaseAdapter {
		private  Context context;
		private  ArrayList<DeviceAid> attributes;
		private  boolean isCondition;
		private  int selectedAid = -1;
		private  int optType;
		private  int deviceType;
		private  String value;
		
		public SceneAttributeAdapter(Context context,
				ArrayList<DeviceAid> attributes, boolean isCondition) {
			this.context = context;
			this.attributes = attributes;
			this.isCondition = isCondition;
		}
		
		/**
		 * Stores the pick and redraws the list. Every pick path and the edit restore call it after
		 * setting the activity fields.
		 */
		public void setSelection(int aid, int deviceType, String value,
				int optType) {
			this.selectedAid = aid;
			this.deviceType = deviceType;
			this.value = value;
			this.optType = optType;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			// A null list counts as empty.
			return attributes != null ? attributes.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_scene_device_attribute, parent, false);
				holder = new ViewHolder();
				holder.nameView = convertView.findViewById(R.id.name_tv);
				holder.statusView = convertView.findViewById(R.id.status_tv);
				holder.arrowView = convertView
						.findViewById(R.id.arrow_iv);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			DeviceAid attr = attributes.get(position);
			holder.nameView.setText(attr.getName());
			// Rows are matched by aid, not by list index, so the mark stays on the right attribute
			// after the list is refilled.
			if (selectedAid == attr.getAid()) {
				holder.statusView.setText(statusText());
				holder.arrowView.setImageResource(R.drawable.icon_item_select);
				
			} else {
				holder.statusView.setText("");
				holder.arrowView.setImageResource(R.drawable.arrow_gray_right_small);
			}
			return convertView;
		}

		/**
		 * Builds the status text from deviceType. For deviceType 1 in a condition, optType 4 with
		 * value "25" gives smart_scene_opt_4 followed by "25". An optType other than 3, 4 or 5
		 * gives an empty string. For actions the raw value is shown. For deviceType 2, "1" shows
		 * switch_on and "0" shows switch_off. Any other type, enum included, shows nothing.
		 */
		private String statusText() {
			switch (deviceType) {
			case 1:
				if (isCondition) {
					if (optType == 3) {
						return context.getResources().getString(R.string.smart_scene_opt_3)+value;
					}else if (optType == 4) {
						return context.getResources().getString(R.string.smart_scene_opt_4)+value;
					}else if (optType == 5) {
						return context.getResources().getString(R.string.smart_scene_opt_5)+value;
					}else {
						return "";
					}
				}else {
					return value;
				}
			case 2:
				if (String.valueOf(1).equals(value)) {
					return context.getResources().getString(R.string.switch_on);
				}else if(String.valueOf(0).equals(value)) {
					return context.getResources().getString(R.string.switch_off);
				}else {
					return "";
				}
			default:
				return "";
			}
		}

		private class ViewHolder {
			private TextView nameView,statusView;
			private ImageView arrowView;
		}
	}

	/**
	 * Loads by deviceId when it is set, and by gid only when there is no deviceId. With neither
	 * set, only a log line is written.
	 */
	private void loadDevices() {
		if (deviceId != null) {
			DeviceDataManager.loadAttributes(deviceId);
		}else if (gid != null) {
			DeviceDataManager.loadAttributes(gid);
		}else {
			LogUtil.info(TAG, "=====检测数据源,did = gid = null");
		}
	}

	/**
	 * Builds a one-column picker from the attribute's vs map and hides the second picker. On
	 * confirm it stores the map key as value and the displayed text as enumValue.
	 */
	private void showValuePicker(int position) {
		Dialog dialog = new Dialog(this, R.style.all_dialog);
        dialog.setContentView(R.layout.dialog_scene_pm);

        TextView cancel = dialog.findViewById(R.id.cancel);
        TextView confirm = dialog.findViewById(R.id.confirm);
        final NumberPicker picker = dialog.findViewById(R.id.numberPicker1);
        final NumberPicker secondPicker = dialog.findViewById(R.id.numberPicker2);

        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        secondPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        secondPicker.setVisibility(View.GONE);
        Map<String,String> values =  deviceAttrs.get(position).getVs();
        String[] keyValues = new String[values.size()];
        final String[] showValues = new String[values.size()];
		Set<String> keys = values.keySet();
		int j = 0;
		// Keys and display values are filled in the same loop, so index j links them. For example,
		// if iteration gives keys {"0","1"} with texts {"Low","High"}, picker index 1 stores value
		// "1" and enumValue "High".
		for (Iterator<String> it = keys.iterator(); it.hasNext();) {
			String key = it.next();
			keyValues[j] = key;
			showValues[j] = values.get(key);
			j++;
		}
        
        picker.setDisplayedValues(showValues);
        picker.setValue(0);
        picker.setMinValue(0);
        picker.setMaxValue(values.size()-1);
        
        
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	 dialog.dismiss();
            	 // For an enum pick, valueName is the attribute name, not the chosen display text.
            	 // optType 0 and deviceTypeId 5 mark it as an enum pick.
            	 aid = deviceAttrs.get(position).getAid();
         		 value = keyValues[picker.getValue()];
         		 valueName = deviceAttrs.get(position).getName();
         		 enumValue = showValues[picker.getValue()];
         		 optType = 0;
         		 deviceTypeId = 5;
         		 adapter.setSelection(aid, deviceTypeId, value, optType);
         		funTextView.setEnabled(true); 
         		funTextView.setTextColor(getResources().getColor(R.color.white));
            }
        });

        // Places the dialog at the bottom of the screen at full width.
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.y = 0;
        window.setAttributes(layoutParams);

        dialog.show();
	}

	/**
	 * Shows the switch menu for attribute row position. The menu choice is turned into the value
	 * "1" or "0" for that attribute.
	 */
	private void showSwitchDialog(final int position) {
		final BaseDialog dialog = DialogFactory.create(
				SmartSceneDeviceAttributeActivity.this, DialogFactory.TYPE_LIST);
		dialog.setTitle(R.string.switch_title);
		dialog.setItems(getResources().getStringArray(R.array.switch_menu));
		dialog.show();
		dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int menuPosition, long id) {
				dialog.dismiss();
				// optType 0 and deviceTypeId 2 mark this as a switch pick. enumValue is cleared so
				// an earlier enum pick is not carried over.
				aid = deviceAttrs.get(position).getAid();
		    	// Only the first menu item maps to "1"; every other item maps to "0". menuPosition is
		    	// the menu row, while position is the attribute row.
		    	value = (menuPosition == 0 ? String.valueOf(1): String.valueOf(0));
		    	optType = 0;
		    	deviceTypeId = 2;
		    	valueName = deviceAttrs.get(position).getName();
		    	enumValue = null;
		    	adapter.setSelection(aid, deviceTypeId, value, optType);
		    	
		    	funTextView.setEnabled(true); 
				funTextView.setTextColor(getResources().getColor(R.color.white));
			}
		});
	}
}
