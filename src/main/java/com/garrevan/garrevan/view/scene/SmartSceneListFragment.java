/*
 * Shows one page of JSON rows fetched by a query. The reply code, keys, empty text and query come
 * from overridable methods. onCreate registers a MessageSender for this fragment and onDestroy
 * removes it. onResume runs the query, and handleMessage fills rows from the matching reply and
 * notifies the adapter.
 */
package com.garrevan.garrevan.view.scene;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garrevan.base.core.MessageSender;
import com.garrevan.base.util.ToastUtil;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.DeviceDataManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Page 0 of SmartSceneListActivity: the saved scenes (10052, a JSONArray of {name, ...}; 10053
 * String error), queried each time the page resumes.
 */
public class SmartSceneListFragment extends Fragment implements Handler.Callback {
	private final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
	/**
	 * Registered for the fragment's whole life rather than its view's, so replies that arrive
	 * while no view exists still update rows.
	 */
	private MessageSender sender;
	private SimpleAdapter adapter;

	protected int okCode() {
		return 10052;
	}

	/**
	 * One key gives a one-line row, two keys a two-line row.
	 */
	protected String[] keys() {
		return new String[]{"name"};
	}

	protected int emptyText() {
		return R.string.screen_scene_empty;
	}

	protected void query() {
		DeviceDataManager.querySceneList();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sender = new MessageSender(this);
		MessageSender.addSelf(sender);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.screen_smart_scene_page, container, false);
		ListView listView = root.findViewById(R.id.scene_page_list);
		TextView empty = root.findViewById(R.id.scene_page_empty);
		empty.setText(emptyText());
		listView.setEmptyView(empty);
		String[] keys = keys();
		// Arrays.copyOf trims the view ids to the key count; keys {"name"} bind only text1.
		adapter = new SimpleAdapter(getActivity(), rows, keys.length == 1 ? android.R.layout.simple_list_item_1
				: android.R.layout.simple_list_item_2, keys, Arrays.copyOf(new int[]{android.R.id.text1, android.R.id.text2}, keys.length));
		listView.setAdapter(adapter);
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		query();
	}

	@Override
	public void onDestroy() {
		MessageSender.removeSelf(sender);
		super.onDestroy();
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Each page reacts only to its own codes, so two pages querying at once do not mix their
		// rows.
		if (msg.what == okCode() && msg.obj instanceof JSONArray) {
			JSONArray array = (JSONArray) msg.obj;
			rows.clear();
			for (int i = 0; i < array.length(); i++) {
				// A non-object entry still makes a row, with an empty string for every key;
				// optString also gives an empty string for a missing key.
				JSONObject item = array.optJSONObject(i);
				Map<String, String> row = new HashMap<String, String>();
				for (String key : keys()) {
					row.put(key, item == null ? "" : item.optString(key));
				}
				rows.add(row);
			}
			// The sender is live from onCreate, so a reply can come before onCreateView has made
			// the adapter; the rows appear once it is set.
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else if (msg.what == okCode() + 1 && msg.obj instanceof String && isResumed()) {
			ToastUtil.showToast((String) msg.obj);
		}
		// Returning false reports the message as not consumed.
		return false;
	}
}
