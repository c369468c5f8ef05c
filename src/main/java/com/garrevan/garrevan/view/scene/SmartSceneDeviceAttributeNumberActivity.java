/*
 * Lets the user enter a numeric value for one device attribute of a smart scene and returns it to
 * the caller as an activity result. processLogic reads the attribute id, name, bounds, previous
 * value, option and mode from the launching intent and prefills the screen. In condition mode the
 * three option buttons set a comparison code (3, 4 or 5) in option. updateConfirmButton runs on
 * every text change and option click, and keeps the confirm button enabled only when the input is
 * non-empty and, in condition mode, an option is chosen. On confirm, onClick checks format and
 * range, then returns aid, value, opt and valueName.
 */
package com.garrevan.garrevan.view.scene;

import android.content.Intent;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garrevan.base.util.ToastUtil;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.view.BaseActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmartSceneDeviceAttributeNumberActivity extends BaseActivity implements View.OnClickListener, TextWatcher{

	private TextView titleText;
	private TextView confirmView;
	private EditText valueEditText;//输入框
	private TextView nameView;
	
	private String name;
	/**
	 * Inclusive bounds from the intent extras "max" and "min", each defaulting to 0; they are
	 * shown in the hint and checked on confirm.
	 */
	private long maxValue;
	private long minValue;
	private String value;
	/**
	 * True when the caller passes a previously chosen value; the input and option are then
	 * prefilled and confirm starts enabled.
	 */
	private boolean isSelected = false;
	private boolean isConditionOrAction = true ;//是条件还是动作
	
	private String aidName;//属性名称
	private int attributeId;
	private TextView option1View;//大于等于
	private TextView option2View;//小于等于
	private TextView option3View;//变化大于
	/**
	 * Comparison code sent back as "opt": 4 from option1View, 3 from option2View, 5 from
	 * option3View. 0 means none is chosen, which keeps confirm disabled in condition mode.
	 */
	private int option;
	private View settingLayout;

	/**
	 * Returns all three option buttons to the unselected grey look, so that a click can highlight
	 * only the one chosen.
	 */
	private void resetOptionStyles(){
		option1View.setTextColor(getResources().getColor(R.color.c9));
		option2View.setTextColor(getResources().getColor(R.color.c9));
		option3View.setTextColor(getResources().getColor(R.color.c9));
		option1View.setBackgroundResource(R.drawable.smart_scene_btn_while_selector);
		option2View.setBackgroundResource(R.drawable.smart_scene_btn_while_selector);
		option3View.setBackgroundResource(R.drawable.smart_scene_btn_while_selector);
	}
	
	/**
	 * In condition mode confirm needs both a chosen option code (3, 4 or 5) and non-empty text; in
	 * action mode text alone is enough. The disabled state is also shown with the dimmed text
	 * color.
	 */
	private void updateConfirmButton(){
		if(isConditionOrAction){
			if((option==3||option==4||option==5) && !TextUtils.isEmpty(valueEditText.getText().toString())){
				confirmView.setEnabled(true);
				confirmView.setTextColor(getResources().getColor(R.color.white));
			}else{
				confirmView.setEnabled(false);
				confirmView.setTextColor(getResources().getColor(R.color.white_dim));
			}
		}else{
			if(!TextUtils.isEmpty(valueEditText.getText().toString())){
				confirmView.setEnabled(true);
				confirmView.setTextColor(getResources().getColor(R.color.white));
			}else{
				confirmView.setEnabled(false);
				confirmView.setTextColor(getResources().getColor(R.color.white_dim));
			}
		}
	}
	
	@Override
	protected void findViewById() {
		titleText = this.findViewById(R.id.title);
		confirmView = this.findViewById(R.id.btn_fun_text);
		option1View = this.findViewById(R.id.opt_tv1);
		option2View = this.findViewById(R.id.opt_tv2);
		option3View = this.findViewById(R.id.opt_tv3);
		valueEditText = this.findViewById(R.id.value_et);
		nameView = this.findViewById(R.id.name_tv);
		settingLayout = this.findViewById(R.id.setting_layout);
	}

	@Override
	protected void handleMsg(Message msg) {
		// A 10049 message carrying the Integer 10049 is consumed without finishing. Any other
		// Integer payload finishes this screen and then falls through to the base handler, as do
		// messages without an Integer payload.
		if (msg.what == 10049) {
			if (msg.obj instanceof Integer) {
				int what = (Integer) msg.obj;
				if (what == msg.what) {
					return;
				}else{
					finish();
				}
			}
		}
		super.handleMsg(msg);		
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_smart_scene_device_attribute_number);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_fun_text) {//确定按钮
			 String text = valueEditText.getText().toString();
	         // Accepts a non-negative number with no leading zeros and at most two decimals: "0",
	         // "12", "3.5" and "0.25" match, while "05", "-1" and "1.234" do not.
	         Pattern pattern = Pattern.compile("^(([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){0,2})?$");
	         Matcher matcher = pattern.matcher(text);
	         // The pattern also lets through a bare trailing dot such as "5.", which this extra
	         // check rejects with the same hint.
	         if (!matcher.matches()||text.endsWith(".")) {
	        	ToastUtil.showToast(ToastUtil.getString(R.string.smart_scene_number_hint, minValue,maxValue));
	            return;
	         } 
	         // The range check is inclusive: with min 0 and max 100, "100" passes and "100.5" is
	         // refused with the hint toast.
	         double result = Double.valueOf(text);
	         if(result<minValue||result>maxValue){
	        	ToastUtil.showToast(ToastUtil.getString(R.string.smart_scene_number_hint, minValue,maxValue));
	            return;
	         }
	        // The typed text is returned, not the parsed double, so "3.50" comes back as "3.50".
	        value = text;
	        Intent intent = new Intent();
			intent.putExtra("aid", attributeId);
			intent.putExtra("value", value);
			intent.putExtra("opt", option);
			intent.putExtra("valueName", aidName);
			setResult(RESULT_OK, intent);
			finish();
		} else if (id == R.id.opt_tv1) {//大于等于
			// Each option click restyles the buttons, records its code and re-evaluates confirm,
			// because choosing an option can be the last missing condition.
			resetOptionStyles();
			option1View.setTextColor(getResources().getColor(R.color.white));
			option1View.setBackgroundResource(R.drawable.smart_scene_btn_blue_selector);	
			option = 4;
			updateConfirmButton();
		} else if (id == R.id.opt_tv2) {//小于等于
			resetOptionStyles();
			option2View.setTextColor(getResources().getColor(R.color.white));
			option2View.setBackgroundResource(R.drawable.smart_scene_btn_blue_selector);
			option = 3;
			updateConfirmButton();
		} else if (id == R.id.opt_tv3) {//变化大于
			resetOptionStyles();
			option3View.setTextColor(getResources().getColor(R.color.white));
			option3View.setBackgroundResource(R.drawable.smart_scene_btn_blue_selector);
			option = 5;
			updateConfirmButton();
		}
	}

	@Override
	protected void processLogic() throws Exception {
		// The mode keeps the field default (true, condition) when the extra is absent.
		isConditionOrAction = getIntent().getBooleanExtra("isConditionOrAction",isConditionOrAction);
		name = getIntent().getStringExtra("name");
		attributeId = getIntent().getIntExtra("aid", 0);
		aidName = getIntent().getStringExtra("aidName");
		maxValue = getIntent().getLongExtra("max", 0);
		minValue = getIntent().getLongExtra("min", 0);
		value = getIntent().getStringExtra("value");
		isSelected = getIntent().getBooleanExtra("isSelected", isSelected);
		option = getIntent().getIntExtra("opt", 0);	
		titleText.setText(name);
		confirmView.setText(R.string.confirm);
		confirmView.setVisibility(View.VISIBLE);
		valueEditText.setHint(getResources().getString(R.string.please_input) + "(" + minValue + "~" + maxValue + ")");
		nameView.setText(aidName);
		// With a prior selection, confirm is enabled at once without running updateConfirmButton.
		// In condition mode the stored option code picks the button to highlight, and an unknown
		// code leaves all three grey.
		if(isSelected){
			confirmView.setEnabled(true);
			confirmView.setTextColor(getResources().getColor(R.color.white));
			if(isConditionOrAction){
			settingLayout.setVisibility(View.VISIBLE);
			resetOptionStyles();
			switch (option) {
			case 3:
				option2View.setTextColor(getResources().getColor(R.color.white));
				option2View.setBackgroundResource(R.drawable.smart_scene_btn_blue_selector);			
				break;
			case 4:
				option1View.setTextColor(getResources().getColor(R.color.white));
				option1View.setBackgroundResource(R.drawable.smart_scene_btn_blue_selector);	
				break;
			case 5:
				option3View.setTextColor(getResources().getColor(R.color.white));
				option3View.setBackgroundResource(R.drawable.smart_scene_btn_blue_selector);	
				break;
			}
			}else{
				settingLayout.setVisibility(View.GONE);
			}
			valueEditText.setText(value);
			// Places the cursor after the prefilled text so that further typing appends to it.
			valueEditText.setSelection(valueEditText.getText().length());
		}else{
			// Without a prior selection, confirm starts disabled; in condition mode the option row
			// is still shown, with no option highlighted.
			confirmView.setEnabled(false);
			confirmView.setTextColor(getResources().getColor(R.color.white_dim));
			if(isConditionOrAction){
				settingLayout.setVisibility(View.VISIBLE);
				}else{
					settingLayout.setVisibility(View.GONE);
				}
		}
	}

	@Override
	protected void setListener() {
		confirmView.setOnClickListener(this);
		option1View.setOnClickListener(this);
		option2View.setOnClickListener(this);
		option3View.setOnClickListener(this);
		// Every edit re-checks the confirm button through onTextChanged.
		valueEditText.addTextChangedListener(this);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		updateConfirmButton();
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
	
}
