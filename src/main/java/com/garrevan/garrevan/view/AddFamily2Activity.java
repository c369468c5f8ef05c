/*
 * Confirmation screen for one found user, used either to add them as a family member or to share a
 * device with them, as chosen by the "type" extra. processLogic reads the extras into fields.
 * onClick checks the network and server connection, then calls DeviceDataManager. handleMsg reacts
 * to the replies: 3035 and 3047 show success and close the screen, while 3036 and 3048 show the
 * message text.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.ToastUtil;
import com.garrevan.baseapp.R;
import com.garrevan.bean.SearchFamily;
import com.garrevan.garrevan.adapter.DeviceDataManager;
import com.garrevan.garrevan.adapter.PageConstants;
import com.garrevan.garrevan.common.ImageLoader;
import com.garrevan.garrevan.manager.AppSession;
import com.ixritec.machtalk.MachtalkSDK;

import java.util.List;

public class AddFamily2Activity extends BaseActivity implements View.OnClickListener {

	public static final int TYPE_ADD = 1;
	public static final int TYPE_SHARE = 2;

	private int type;
	private String relation;
	private String fuid, deviceId;
	
	private TextView addButton;
	private TextView relationName;
	private TextView  nickName;
	private ImageView headPhoto;
	

	/**
	 * This screen for the first user that an account search (3033) found, with "fuid", "nickName"
	 * and "avatar" put. A null list gives null; so do an empty one ("user not found") and finding
	 * oneself, each after a toast.
	 */
	public static Intent confirmFor(List<SearchFamily> list) {
		if (list == null) {
			return null;
		}
		if (list.isEmpty()) {
			ToastUtil.showToast(R.string.can_not_find_user);
			return null;
		}
		SearchFamily sf = list.get(0);
		// Compares by open id, so AppSession.user and its open id must be set. A match means the
		// search found the signed-in user.
		if (AppSession.user.getOpenId().equals(sf.getUid())) {
			ToastUtil.showToast(R.string.tip_cannot_add_self);
			return null;
		}
		Intent intent = PageConstants.newActionIntent("app_me_add_family2");
		intent.putExtra("fuid", sf.getUid());
		intent.putExtra("nickName", sf.getNickname());
		intent.putExtra("avatar", sf.getAvatar());
		return intent;
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		addButton = findViewById(R.id.add_btn);
		relationName = findViewById(R.id.relation_name);
		nickName = findViewById(R.id.nick_name);
		headPhoto = findViewById(R.id.head_photo);
	}
	@Override
	protected void handleMsg(Message msg) {
		switch (msg.what) {
		case 3035:
			// Refreshes the family list before the toast and close, so the request shows up in it.
			DeviceDataManager.refreshFamilyList();
			ToastUtil.showToast(AddFamily2Activity.this, R.string.tip_family_requested);
			finish();
			break;
		case 3036:
			// Failure replies carry their message in msg.obj, which must be a String. The screen
			// stays open so the user can try again.
			ToastUtil.showToast(AddFamily2Activity.this, (String) msg.obj);
			break;
		case 3047:
			ToastUtil.showToast(AddFamily2Activity.this, R.string.tip_share_success);
			finish();
			break;
		case 3048:
			ToastUtil.showToast(AddFamily2Activity.this, (String) msg.obj);
			break;
		}

	}
	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_add_family2);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.back_img) {
			finish();
		} else if (id == R.id.add_btn) {
			if (!NetworkUtil.isNetworkAvailable(this)) {
				ToastUtil.showToast(R.string.tip_network_unavailable);
			}else if(!MachtalkSDK.getMessageManager().isServerConnected()){
				ToastUtil.showToast(R.string.tip_server_unconnect);
			}else{
				// A type other than TYPE_ADD or TYPE_SHARE makes the button do nothing after the
				// checks.
				if (type == TYPE_ADD) {
					DeviceDataManager.addFamilyMember(fuid, relation);
				}
				else if (type == TYPE_SHARE) {
					DeviceDataManager.shareDevice(fuid, deviceId);
				}
			}
		}

	}
	@Override
	protected void processLogic() throws Exception {
		Intent intent = getIntent();
		// Missing type defaults to TYPE_ADD. The did and deviceName extras are used only for
		// sharing.
		type = intent.getIntExtra("type", TYPE_ADD);
		deviceId = intent.getStringExtra("did");
		String name = intent.getStringExtra("nickName");
		relation = intent.getStringExtra("relation");
		fuid = intent.getStringExtra("fuid");
		String avatar = intent.getStringExtra("avatar");
		// A missing relation is shown as empty text.
		relationName.setText(relation==null?"":relation);
		nickName.setText(name);

		if (type == TYPE_ADD) {
			addButton.setText(getString(R.string.add));
			titleView.setText(R.string.add_family);
		} else if (type == TYPE_SHARE) {
			addButton.setText(getString(R.string.share));
			titleView.setText(intent.getStringExtra("deviceName")+getString(R.string.share));
		}

		// Without an avatar extra, the head photo keeps its layout image.
		if(avatar != null){
			ImageLoader.load(avatar, headPhoto);
		}
	}
	@Override
	protected void setListener() {
		addButton.setOnClickListener(this);
	}

}
