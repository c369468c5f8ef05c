/*
 * Shows one type of stored message. processLogic binds a SimpleAdapter to the rows list. load
 * refills that same list from MessageUtil for the "msgType" extra, notifies the adapter and marks
 * that type read, and a 9017 message repeats load.
 */
package com.garrevan.garrevan.view;

import android.os.Message;
import android.text.format.DateFormat;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.MessageUtil;
import com.garrevan.baseapp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the stored messages of type "msgType", newest first, and marks them read (the unread
 * icons refresh when their screens resume). A pushed message (9017) reloads the list.
 */
public class MsgListActivity extends BaseActivity {
	private ListView listView;
	/**
	 * The adapter holds this list itself, so load must clear and refill it in place; assigning a
	 * new list would leave the adapter showing the old rows.
	 */
	private final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
	private SimpleAdapter adapter;

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.screen_msg_list);
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		listView = findViewById(R.id.msg_list);
		listView.setEmptyView(findViewById(R.id.msg_empty));
	}

	@Override
	protected void processLogic() throws Exception {
		titleView.setText(R.string.screen_msg_title);
		adapter = new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2, new String[]{"t", "c"},
				new int[]{android.R.id.text1, android.R.id.text2});
		listView.setAdapter(adapter);
		load();
	}

	@Override
	protected void handleMsg(Message msg) {
		if (msg.what == 9017) {
			load();
		}
	}

	private void load() {
		// Read on every load, so a reload after 9017 uses the same type the screen was opened
		// with.
		String type = getIntent().getStringExtra("msgType");
		rows.clear();
		for (Msg m : MessageUtil.getMessages(type)) {
			Map<String, String> row = new HashMap<String, String>();
			row.put("t", m.getTitle());
			// The second line shows the content, a line break, then the time in the given pattern.
			row.put("c", m.getContent() + "\n" + DateFormat.format("yyyy-MM-dd HH:mm", m.getTime()));
			rows.add(row);
		}
		adapter.notifyDataSetChanged();
		// Called after the rows are built, so the messages shown by this load are the ones marked
		// read.
		MessageUtil.markRead(type);
	}
}
