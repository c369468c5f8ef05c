/*
 * Adapter that lists DeviceService's devices as plain CheckBox rows and keeps their ticks in a
 * static list indexed by position, so callers read the selection from
 * DeviceListAdapter.checkedItems rather than through the adapter. The constructor snapshots the
 * device list and rebuilds checkedItems, so only the state of the most recently built adapter is
 * visible. Taps are applied by the owning list through setItemChecked.
 */
package com.garrevan.garrevan.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.garrevan.base.domain.DeviceInfo;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.service.DeviceService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The user's devices, one check box each, for picking a group's devices. checkedItems follows the
 * order of DeviceService's device list. The row itself takes the tap (the box is not clickable).
 */
public class DeviceListAdapter extends BaseAdapter {
    /**
     * Static and replaced by each constructor; index i matches device i of the list read at
     * construction time.
     */
    public static List<Boolean> checkedItems = new ArrayList<>();
    private final Context context;
    private final List<DeviceInfo> devices;

    public DeviceListAdapter(Context context, HashSet<String> checkedDids) {
        this.context = context;
        devices = DeviceService.getInstance().getDevices();
        checkedItems = new ArrayList<>();
        for (DeviceInfo device : devices) {
            // A null set ticks nothing; for example, checked ids {"a"} over devices a, b give
            // [true, false].
            checkedItems.add(checkedDids != null && checkedDids.contains(device.getDeviceId()));
        }
    }

    public void setItemChecked(int position, boolean checked) {
        checkedItems.set(position, checked);
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public DeviceInfo getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            holder.checkBox = new CheckBox(context);
            // Neither clickable nor focusable, so the ListView's item click fires instead and the
            // box only shows state.
            holder.checkBox.setClickable(false);
            holder.checkBox.setFocusable(false);
            holder.checkBox.setMinHeight(context.getResources().getDimensionPixelSize(R.dimen.row_height));
            // The check box is the whole row; the holder kept in its tag is reused here and read
            // by the activity's click handler.
            convertView = holder.checkBox;
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.checkBox.setText(getItem(position).getName());
        // Set on every bind because recycled rows keep the previous row's state.
        holder.checkBox.setChecked(checkedItems.get(position));
        return convertView;
    }

    public static class ViewHolder {
        public CheckBox checkBox;
    }
}
