/*
 * Lets the user tick devices and sends the checked device ids as a group's member list.
 * processLogic reads isAddGroup and groupId from the intent, gets the group's current ids from
 * GroupManager and passes them to DeviceListAdapter. Row taps toggle the checkbox and record the
 * state in the adapter. The finish text turns checked positions into device ids and calls
 * DeviceDataManager.updateGroup, and the reply arrives as message 2043 or 2044.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrevan.base.domain.DeviceInfo;
import com.garrevan.base.domain.GroupInfo;
import com.garrevan.base.data.GroupManager;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.ToastUtil;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.DeviceDataManager;
import com.garrevan.garrevan.service.DeviceService;
import com.ixritec.machtalk.bean.export.Group;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SelectDeviceActivity extends BaseActivity implements View.OnClickListener {
    protected DeviceListAdapter adapter;
    protected ListView deviceList;
    protected TextView finishText;
    protected ImageButton funButton;
    /**
     * True when adding devices to a group and false when editing one. On save, its inverse is
     * written to MainActivity.groupEditPending.
     */
    protected boolean isAddGroup;
    /**
     * Stays 0 when the intent is null or the extra is missing.
     */
    protected int groupId;

    /**
     * Success closes the dialog and finishes. Failure closes the dialog and keeps the selection on
     * screen; the main screen shows the error.
     */
    protected void handleGroupResult(Message msg, boolean success) {
        if (success) {
            this.closeDialog();
            this.finish();
        } else {
            this.closeDialog();
        }

    }

    @Override
    protected void findViewById() {
        super.findViewById();
        this.deviceList = this.findViewById(R.id.device_list);
        this.finishText = this.findViewById(R.id.btn_fun_text);
        this.funButton = this.findViewById(R.id.btn_fun2);
    }

    @Override
    public void handleMsg(Message msg) {
        switch (msg.what) {
            case 2043: {
                handleGroupResult(msg, true);
                break;
            }
            case 2044: {
                handleGroupResult(msg, false);
                break;
            }
            default:
                handleExtraMsg(msg);
                break;
        }

    }

    @Override
    protected void loadViewLayout() {
        this.setContentView(R.layout.select_devices_layout);

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_fun_text) {
            if (NetworkUtil.isNetworkAvailable(this)) {
                List<String> list = new ArrayList<String>();
                // Position i in the static checkedItems list is read as position i in
                // DeviceService's device list, so the adapter must list devices in that same
                // order.
                for (int i = 0; i < DeviceListAdapter.checkedItems.size(); i++) {
                    if (DeviceListAdapter.checkedItems.get(i)) {
                        DeviceInfo deviceInfo = DeviceService.getInstance().getDevices().get(i);
                        list.add(deviceInfo.getDeviceId());
                    }
                }
                this.showDialog(this.getString(R.string.operating), 15, false);
                Group group = new Group();
                group.setId(groupId);
                group.setDids(list);
                // Set before the request is sent, so its value is in place when the reply is
                // handled.
                MainActivity.groupEditPending = !isAddGroup;
                DeviceDataManager.updateGroup(group);
            } else {
                ToastUtil.showToast(R.string.tip_network_unavailable);
            }
        }

    }

    @Override
    protected void processLogic() throws Exception {
        Intent intent = this.getIntent();
        if (intent != null) {
            this.isAddGroup = intent.getBooleanExtra("isAddGroup", false);
            if (this.isAddGroup) {
                this.titleView.setText(this.getString(R.string.select_devices));
            } else {
                this.titleView.setText(this.getString(R.string.edit_group));
            }
            this.groupId = intent.getIntExtra("groupId", 0);
        }

        // When no group exists for groupId, dids stays null and the adapter receives null.
        GroupInfo group = GroupManager.getInstance().getGroup(groupId);
        HashSet<String> dids = null;
        if (group != null) {
            dids = group.getDids();
        }
        this.adapter = new DeviceListAdapter(this, dids);
        this.deviceList.setAdapter(this.adapter);
        this.finishText.setText(R.string.finish);
        this.finishText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                this.getResources().getDimensionPixelSize(R.dimen.title_btn_text_size));
        this.finishText.setVisibility(View.VISIBLE);
        this.funButton.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams layoutParam = (RelativeLayout.LayoutParams) this.funButton.getLayoutParams();
        // Places the divider button to the left of the finish text.
        layoutParam.addRule(RelativeLayout.LEFT_OF, R.id.btn_fun_text);
        this.funButton.setImageResource(R.drawable.divider_vertical);
        this.funButton.setPadding(0, 0, 0, 0);
    }

    @Override
    protected void setListener() {
        this.finishText.setOnClickListener(this);
        this.deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's tag holds its ViewHolder. Toggling first and then reading isChecked
                // keeps the adapter's record equal to what the row shows.
                DeviceListAdapter.ViewHolder holder = (DeviceListAdapter.ViewHolder) view.getTag();
                holder.checkBox.toggle();
                SelectDeviceActivity.this.adapter.setItemChecked(position, holder.checkBox.isChecked());
            }
        });
    }

}
