/*
 * Reuses the scene page for run records by changing the reply code, keys, empty text and query.
 */
package com.garrevan.garrevan.view.scene;

import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.DeviceDataManager;

/**
 * Page 1 of SmartSceneListActivity: the runs of the scenes (10054, a JSONArray of
 * {sceneName, time}; 10055 String error).
 */
public class SmartSceneRecordFragment extends SmartSceneListFragment {

	@Override
	protected int okCode() {
		return 10054;
	}

	@Override
	protected String[] keys() {
		// Two keys switch the parent to two-line rows, with sceneName above time.
		return new String[]{"sceneName", "time"};
	}

	@Override
	protected int emptyText() {
		return R.string.screen_record_empty;
	}

	@Override
	protected void query() {
		DeviceDataManager.querySceneRecords();
	}
}
