/*
 * Adapter that puts a home row ahead of the group list, maps positions to group ids, and checks
 * the row whose id equals selectedGroupId. The same object serves as the list's long-press
 * listener and is attached from getView. The chosen action either opens SelectDeviceActivity
 * through the home fragment or asks DeviceDataManager to delete the group. The owner sets
 * selectedGroupId and homeFragment, and homeFragment must be set before an edit is chosen.
 */
package com.garrevan.garrevan.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.garrevan.base.domain.GroupInfo;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.DeviceDataManager;

import java.util.List;

/**
 * The group list of the main screen's drawer. Row 0 is the home entry (all devices, id 0), row
 * i > 0 is group i - 1; the selected one is checked. A long press on a group offers editing its
 * devices or deleting it.
 */
public class GroupListAdapter extends BaseAdapter implements AdapterView.OnItemLongClickListener {
    private final Context context;
    private List<GroupInfo> groups;
    private HomeFragment homeFragment;
    /**
     * Starts at 0, so the home row is checked until a group is selected.
     */
    private int selectedGroupId;

    public GroupListAdapter(Context context, List<GroupInfo> groups) {
        this.context = context;
        this.groups = groups;
    }

    public void setHomeFragment(HomeFragment homeFragment) {
        this.homeFragment = homeFragment;
    }

    public void setSelectedGroupId(int groupId) {
        selectedGroupId = groupId;
    }

    public int getSelectedGroupId() {
        return selectedGroupId;
    }

    /**
     * Replaces the list reference and redraws; the owner's list is used directly.
     */
    public void setGroups(List<GroupInfo> groups) {
        this.groups = groups;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // One extra row for home, so an empty group list still gives 1.
        return groups.size() + 1;
    }

    @Override
    public GroupInfo getItem(int position) {
        return position == 0 ? null : groups.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        // Home maps to 0, the value selectedGroupId holds when all devices are shown.
        return position == 0 ? 0 : getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are; otherwise the platform single-choice row, a
        // CheckedTextView, is inflated.
        CheckedTextView row = (CheckedTextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_single_choice, parent, false));
        GroupInfo group = getItem(position);
        row.setText(group == null ? context.getString(R.string.title_yuulink) : group.getName());
        // Compares ids, not positions, so the check follows a group when the list order changes.
        row.setChecked(getItemId(position) == selectedGroupId);
        // Set on every row bind; repeating it only reassigns the same listener.
        if (parent instanceof ListView) {
            ((ListView) parent).setOnItemLongClickListener(this);
        }
        return row;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final GroupInfo group = getItem(position);
        if (group == null) {
            // Returning false on the home row lets the long press fall through, so home cannot be
            // edited or deleted.
            return false;
        }
        String[] items = {context.getString(R.string.edit_group), context.getString(R.string.delete_group)};
        new AlertDialog.Builder(context).setTitle(group.getName()).setItems(items, (dialog, which) -> {
            if (which == 0) {
                // Started from the fragment, so homeFragment must not be null when this item is
                // chosen.
                homeFragment.startActivity(new Intent(context, SelectDeviceActivity.class).putExtra("groupId", group.getId()));
            } else {
                DeviceDataManager.deleteGroup(group.getId());
            }
        }).show();
        return true;
    }
}
