/*
 * Shows the signed-in user and their family members in a grid whose leading rows are preset
 * relation slots, and handles accepting requests, renaming, deleting and adding members.
 * processLogic loads the relation labels, builds an adapter with one placeholder row per label
 * (row 0 holding the current user) and asks DeviceDataManager for the family list. handleMsg
 * receives the results by message code and either fills slots or appends extra rows. Click
 * handlers store the row they act on in pendingPosition before calling DeviceDataManager, and the
 * matching result message later reads and clears it.
 */
package com.garrevan.garrevan.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garrevan.base.core.BaseDialog;
import com.garrevan.base.core.AppDialog;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.DialogFactory;
import com.garrevan.base.util.MessageUtil;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.ToastUtil;
import com.garrevan.baseapp.R;
import com.garrevan.bean.Family;
import com.garrevan.garrevan.manager.AppSession;
import com.garrevan.garrevan.common.ImageLoader;
import com.garrevan.garrevan.adapter.DeviceDataManager;
import com.garrevan.garrevan.adapter.PageConstants;
import com.garrevan.garrevan.view.adapter.BaseRecyclerAdapter;
import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.machtalk.bean.export.User;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FamilyActivity extends BaseActivity implements View.OnClickListener {
	private ImageButton addButton;
	private TextView addLabel;
	private RecyclerView familyList;
	private FamilyAdapter adapter;
	/**
	 * Row index that the next accept or delete result applies to; -1 means nothing is pending, and
	 * the 3037 and 3045 handlers return early in that case.
	 */
	private int pendingPosition = -1;
	/**
	 * dialog holds the open remark or delete dialog so its confirm callback can read the edit
	 * text; loadingDialog is nulled on dismiss so a repeated dismiss does nothing.
	 */
	private BaseDialog dialog, loadingDialog, operMenuDialog;
	private String remarkText;
	/**
	 * Preset relation names from resources; each label's index is also its fixed row in the
	 * adapter list.
	 */
	private String[] labels;
	/**
	 * Reverse lookup from a relation name to its preset row, used to decide whether a member
	 * belongs in a slot or in an extra row.
	 */
	private HashMap<String, Integer> labelIndexes;

	private static final int MODE_EDIT = 0, MODE_DELETE = 1;

	@Override
	protected void findViewById() {
		super.findViewById();
		addButton = findViewById(R.id.btn_fun1);
		addLabel = findViewById(R.id.fun1_txt);
		familyList = findViewById(R.id.family_container);
	}

	@Override
	protected void handleMsg(Message msg) {
		// labels and the adapter are only set in processLogic, so a message that arrives earlier
		// is dropped rather than dereferencing null.
		if (labels == null) {
			return;
		}
		switch (msg.what) {
		case 3039:
			// Full family list: the rows are rebuilt from scratch by restoring the preset
			// placeholders and then placing each member.
			List<Family> families = (List<Family>) msg.obj;
			if (families != null) {
				List<Family> list = adapter.getFamilies();
				list.clear();
				adapter.initItems();
				for (int i = 0; i < families.size(); i++) {
					Family family = families.get(i);
					Integer index = labelIndexes.get(family.getRelationName());
					// Only accepted members (status "2") whose relation matches a preset label
					// other than row 0 can take a slot. For example, a member whose relation is
					// the label at index 3 fills row 3 if that row is still empty.
					if (index != null && index > 0 && "2".equals(family.getStatus())) {
						Family slot = list.get(index);
						// The slot is already taken by an earlier member with the same relation,
						// so this one becomes an extra row instead.
						if (slot.getUid() != null) {
							if (TextUtils.isEmpty(family.getRelationName())) {
								family.setRelationName(this.getString(R.string.remark_relation));
							}
							list.add(family);
						} else { // set basic info
							// Only identity fields are copied, so the slot keeps its label as its
							// relation name.
							slot.setUid(family.getUid());
							slot.setAvatar(family.getAvatar());
							slot.setNickname(family.getNickname());
							slot.setStatus(family.getStatus());
						}
					} else {
						// Members without a relation name get the default remark label, which
						// later enables renaming them by tapping that label.
						if (TextUtils.isEmpty(family.getRelationName())) {
							family.setRelationName(this.getString(R.string.remark_relation));
						}
						list.add(family);
					}
				}
				adapter.notifyDataSetChanged();
			}
			break;
		case 3037:
			if (pendingPosition == -1) {
				return;
			}
			// Delete result: a preset slot stays in the grid as an empty placeholder because its
			// uid is cleared, while an extra row is removed outright.
			if (pendingPosition < labels.length) { // preset label slot
				adapter.getFamilies().get(pendingPosition).setUid(null);
				adapter.notifyItemChanged(pendingPosition);
			} else {
				adapter.getFamilies().remove(pendingPosition);
				adapter.notifyItemRemoved(pendingPosition);
			}
			pendingPosition = -1;
			break;
		case 3045:
			if (pendingPosition == -1) {
				return;
			}
			// Accept result: the row from pendingPosition is the member whose status was just
			// changed to "2".
			Family family = adapter.getFamilies().get(pendingPosition);
			Integer index = labelIndexes.get(family.getRelationName());
			// If the relation matches a free preset label, the member moves into that slot and the
			// extra row is removed. Otherwise the row is updated where it is.
			if (index != null && index > 0 && adapter.getFamilies().get(index).getUid() == null) {
				Family remarkFamily = adapter.getFamilies().get(index);
				remarkFamily.setUid(family.getUid());
				remarkFamily.setNickname(family.getNickname());
				remarkFamily.setAvatar(family.getAvatar());
				remarkFamily.setStatus("2");
				adapter.notifyItemChanged(index);

				// The preset slot index is lower than any extra row index here, so removing
				// pendingPosition after updating the slot does not shift the slot.
				adapter.getFamilies().remove(pendingPosition);
				adapter.notifyItemRemoved(pendingPosition);
			} else {
				family.setStatus("2");
				adapter.notifyItemChanged(pendingPosition);
			}

			// Every stored message from this member has its DEVICE column set to "2" so it matches
			// the accepted state.
			List<Msg> msgs = MessageUtil.queryByUid(family.getUid());
			for (int i = 0; i < msgs.size(); i++) {
				MessageUtil.update(msgs.get(i).getId(), new String[] { "DEVICE" }, new String[] { "2" });
			}
			pendingPosition = -1;
			// The loading dialog closes after a short delay of 500 ms rather than at once.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					dismissLoading();
				}
			}, 500);
			break;
		case 3046:
			// Failure result: msg.obj carries the error text shown to the user.
			dismissLoading();
			ToastUtil.showToast((String) msg.obj);
			break;
		case 3043:
			// This code triggers a fresh query, whose 3039 reply rebuilds the whole list.
			DeviceDataManager.queryFamilies();
			break;
		default:
			break;
		}
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_family);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_fun1) {
			// The add button opens the add-family page with no relation preset, unlike an empty
			// slot, which passes its label.
			Intent intent = PageConstants.newActionIntent("app_me_add_family");
			startActivity(intent);
		}
	}

	@Override
	protected void processLogic() throws Exception {
		addButton.setImageResource(R.drawable.ic_add);
		addButton.setVisibility(View.VISIBLE);
		addLabel.setText(R.string.add);
		addLabel.setVisibility(View.VISIBLE);
		titleView.setText(R.string.my_family);

		labels = getResources().getStringArray(R.array.family_labels);
		labelIndexes = new HashMap<String, Integer>();
		for (int i = 0; i < labels.length; i++) {
			labelIndexes.put(labels[i], i);
		}
		adapter = new FamilyAdapter(this);
		familyList.setAdapter(adapter);

		// Two-column grid; the span lookup below decides how wide each row is.
		GridLayoutManager manager = new GridLayoutManager(this, 2);
		manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

			@Override
			public int getSpanSize(int position) {
				// Rows 0 to 5 take one column each, giving three rows of two tiles; row 6 and
				// every later row fills the full width.
				return (position < 6) ? 1 : 2;
			}
		});
		familyList.setLayoutManager(manager);
		// 16 px of spacing around each tile; see SpacesItemDecoration for the wider gap before the
		// full-width rows.
		familyList.addItemDecoration(new SpacesItemDecoration(16));

		DeviceDataManager.queryFamilies();
	}

	@Override
	protected void setListener() {
		addButton.setOnClickListener(this);
	}

	/**
	 * Adds even spacing around tiles, a wider gap above row 6, and horizontal dividers under the
	 * lower rows.
	 */
	public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

		private int spacing;
		private Drawable divider;

		public SpacesItemDecoration(int space) {
			this.spacing = space;
			divider = getResources().getDrawable(R.drawable.divider_horizontal);
		}

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			int position = parent.getChildAdapterPosition(view);
			outRect.left = spacing;
			outRect.right = spacing;
			outRect.bottom = spacing;
			// Row 6 is the first full-width row, so it gets a double top gap; with spacing 16 that
			// is 32 px instead of 16.
			if (position == 6) {
				outRect.top = spacing * 2;
			} else {
				outRect.top = spacing;
			}
		}

		@Override
		public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
			// Dividers are only drawn once more than six children are attached.
			if (parent.getChildCount() > 6) {
				drawDividers(c, parent, state);
			}
		}

		public void drawDividers(Canvas c, RecyclerView parent, RecyclerView.State state) {
			final int left = parent.getPaddingLeft();
			final int right = parent.getWidth() - parent.getPaddingRight();

			final int childCount = parent.getChildCount();
			for (int i = 0; i < childCount; i++) {
				// i counts attached child views, not adapter positions, so the skip applies to the
				// first five views currently on screen.
				if (i < 5) {
					continue;
				}
				final View child = parent.getChildAt(i);

				final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
				// The divider starts one spacing below the child's bottom edge, plus its bottom
				// margin.
				final int top = child.getBottom() + params.bottomMargin;
				int begin = top + spacing;
				// The fifth child gets one extra spacing, for example with spacing 16 and child
				// bottom 400 the divider starts at 432 instead of 416.
				if (i == 5) {
					begin += spacing;
				}

				final int bottom = begin + divider.getIntrinsicHeight();
				divider.setBounds(left, begin, right, bottom);
				divider.draw(c);
			}
		}
	}

	/**
	 * Opens a single-line edit dialog limited to 6 characters; if the current relation equals the
	 * title, the field starts empty so the default label is not prefilled.
	 */
	public void showRemarkDialog(final Family family, String title) {
		dialog = DialogFactory.create(this, DialogFactory.TYPE_EDIT);
		dialog.setTitle(title);
		dialog.setMessage(family.getRelationName().equals(title) ? "" : family.getRelationName());
		((AppDialog.EditDialog) dialog).setMaxLength(6);
		((AppDialog.EditDialog) dialog).getEditText().setSingleLine(true);
		ToastUtil.initEditText(((AppDialog.EditDialog) dialog).getEditText(), 0);
		dialog.show();

		dialog.setConfirmListener(null, new BaseDialog.ConfirmListener() {

			@Override
			public void onConfirm() {
				remarkText = ((AppDialog.EditDialog) dialog).getEditText().getText().toString();
				// A request is sent only when the text actually changed; confirming unchanged text
				// does nothing.
				if (!remarkText.equals(family.getRelationName())) {
					DeviceDataManager.updateRelationName(family.getUid(), remarkText);
				}
			}
		});
	}

	/**
	 * uid, status and relationName are required and throw JSONException when missing, while avatar
	 * and nickname fall back to optString's empty string.
	 */
	private void addFamilyFromJson(JSONObject jsonObject, List<Family> items) throws JSONException {
		Family family = new Family();
		family.setUid(jsonObject.getString("uid"));
		family.setAvatar(jsonObject.optString("avatar"));
		family.setNickname(jsonObject.optString("nickname"));
		family.setStatus(jsonObject.getString("status"));
		String relationName = jsonObject.getString("relationName");
		if (TextUtils.isEmpty(relationName)) {
			relationName = getString(R.string.remark_relation);
		}
		family.setRelationName(relationName);
		items.add(family);
	}

	/**
	 * Backs the grid with dataList, whose first labels.length entries are preset slots and later
	 * entries are extra members.
	 */
	private class FamilyAdapter extends BaseRecyclerAdapter<Family> {
		private Context context;

		public FamilyAdapter(Context context) {
			this.context = context;
			initItems();
		}

		public List<Family> getFamilies() {
			return dataList;
		}

		/**
		 * Appends one placeholder per label, with no uid, except row 0, which is filled from the
		 * signed-in user. The nickname falls back to the login name when it is empty.
		 */
		public void initItems() {
			for (int i = 0; i < labels.length; i++) {
				Family family = new Family();
				family.setRelationName(labels[i]);
				if (i == 0) {
					User user = AppSession.user;
					family.setNickname(TextUtils.isEmpty(user.getNickname()) ? user.getLoginName() : user.getNickname());
					family.setAvatar(user.getAvatar());
					family.setUid(user.getOpenId());
				}
				dataList.add(family);
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateHolder(ViewGroup parent, int viewType) {
			return new FamilyHolder(LayoutInflater.from(context).inflate(R.layout.layout_family_item, null, false));
		}

		@Override
		public void onBindHolder(RecyclerView.ViewHolder viewHolder, final int position, final Family family) {
			FamilyHolder holder = (FamilyHolder) viewHolder;
			// A row without a uid is an empty slot: it shows only its label and opens the
			// add-family page with that label passed as nickName.
			if (family.getUid() == null) {
				holder.headPhoto.setVisibility(View.GONE);
				holder.labelName.setVisibility(View.GONE);
				holder.nickName.setVisibility(View.GONE);
				holder.requestFlag.setVisibility(View.GONE);
				holder.emptyLabel.setVisibility(View.VISIBLE);
				holder.emptyLabel.setText(family.getRelationName());
				holder.rootView.setBackground(getResources().getDrawable(R.drawable.dash_gap_bg));
				// Holders are recycled, so listeners from a previous member row must be cleared
				// explicitly.
				holder.rootView.setOnLongClickListener(null);
				holder.confirmButton.setVisibility(View.GONE);
				holder.rootView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = PageConstants.newActionIntent("app_me_add_family");
						intent.putExtra("nickName", family.getRelationName());
						startActivity(intent);
					}
				});
			} else {
				holder.headPhoto.setVisibility(View.VISIBLE);
				holder.labelName.setVisibility(View.VISIBLE);
				holder.nickName.setVisibility(View.VISIBLE);
				holder.emptyLabel.setVisibility(View.GONE);
				if (position < 6) {
					holder.rootView.setBackground(getResources().getDrawable(R.drawable.scence_item_bg));
				} else {
					holder.rootView.setBackground(getResources().getDrawable(R.drawable.scence_item_bg2));
				}
				holder.labelName.setText(family.getRelationName());
				holder.nickName.setText(family.getNickname());

				// Status "0" shows the request flag only; status "1" shows a confirm button; any
				// other status shows neither.
				if ("0".equals(family.getStatus())) {
					holder.requestFlag.setVisibility(View.VISIBLE);
					holder.confirmButton.setVisibility(View.GONE);
				} else if ("1".equals(family.getStatus())) {
					holder.requestFlag.setVisibility(View.GONE);
					holder.confirmButton.setVisibility(View.VISIBLE);
					holder.confirmButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Both the network and the SDK server connection are checked first, so
							// no request is sent and no loading dialog is shown while offline.
							if (!NetworkUtil.isNetworkAvailable(context)) {
								ToastUtil.showToast(R.string.tip_network_unavailable);
								return;
							}
							if (!MachtalkSDK.getMessageManager().isServerConnected()) {
								ToastUtil.showToast(R.string.tip_server_unconnect);
								return;
							}
							// The position is read at click time rather than taken from the bound
							// position, so it stays correct after rows were inserted or removed
							// since binding.
							pendingPosition = holder.getBindingAdapterPosition();
							showLoading(getResources().getString(R.string.operating));
							// The result arrives in handleMsg as 3045 on success or 3046 on
							// failure.
							DeviceDataManager.updateFamilyStatus(family.getUid(), "2");
						}
					});
				} else {
					holder.confirmButton.setVisibility(View.GONE);
					holder.requestFlag.setVisibility(View.GONE);
				}

				String photoUrl = family.getAvatar();
				if (TextUtils.isEmpty(photoUrl)) {
					holder.headPhoto.setImageResource(R.drawable.me_ic_login);
				} else {
					ImageLoader.load(photoUrl, holder.headPhoto);
				}

				// Only accepted members other than row 0 (the user) get the menu, the detail page
				// and the rename tap.
				if (position > 0 && "2".equals(family.getStatus())) {
					holder.rootView.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							pendingPosition = holder.getBindingAdapterPosition();
							showOperMenu(family);
							return true;
						}
					});
					holder.rootView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = PageConstants.newActionIntent("app_me_family_detail");
							intent.putExtra("fuid", family.getUid());
							intent.putExtra("nickName", family.getNickname());
							intent.putExtra("avatar", family.getAvatar());
							startActivity(intent);
						}
					});

					// Tapping the relation label only renames members who still carry the default
					// remark label; named preset relations are left alone.
					if (getString(R.string.remark_relation).equals(family.getRelationName())) {
						holder.labelName.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								pendingPosition = holder.getBindingAdapterPosition();
								showRemarkDialog(family, getString(R.string.remark_relation));
							}
						});
					} else {
						holder.labelName.setOnClickListener(null);
					}
				} else {
					// Clears listeners from any earlier binding, so the user's own tile and
					// pending members are not clickable.
					holder.rootView.setOnLongClickListener(null);
					holder.rootView.setOnClickListener(null);
					holder.labelName.setOnClickListener(null);
				}
			}
		}

		@Override
		public void onBindHolderPayloads(RecyclerView.ViewHolder viewHolder, int position, Family family, List<Object> payloads) {
			// A non-empty payload means only the relation text changed, so the rest of the tile is
			// left as bound.
			if (payloads.isEmpty()) {
				onBindHolder(viewHolder, position, family);
			} else {
				FamilyHolder holder = (FamilyHolder) viewHolder;
				holder.labelName.setText(family.getRelationName());
			}
		}

		private class FamilyHolder extends BaseRecyclerAdapter<Family>.Holder {

			ImageView headPhoto;
			TextView labelName;
			TextView nickName;
			TextView requestFlag;
			TextView emptyLabel;
			View rootView;
			View confirmButton;

			public FamilyHolder(View view) {
				super(view);
				rootView = view;
				headPhoto = view.findViewById(R.id.head_photo);
				labelName = view.findViewById(R.id.label_name);
				nickName = view.findViewById(R.id.nick_name);
				requestFlag = view.findViewById(R.id.request_flag);
				emptyLabel = view.findViewById(R.id.label_empty);
				confirmButton = view.findViewById(R.id.btn_confirm);
			}
		}
	}

	private void showLoading(String message) {
		// Each call replaces the reference with a new dialog, and dismissLoading only closes the
		// most recent one.
		loadingDialog = DialogFactory.getInstance(this);
		loadingDialog.setTitle(message);
		loadingDialog.show();
	}

	private void dismissLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	private void showOperMenu(final Family family) {
		// Menu entries are matched by position to MODE_EDIT (0) and MODE_DELETE (1), and the
		// chosen entry's text becomes the next dialog's title.
		final String[] menuItems = getResources().getStringArray(R.array.family_oper_menu);
		operMenuDialog = DialogFactory.create(this, DialogFactory.TYPE_LIST);
		operMenuDialog.setTitle(R.string.family_relation);
		operMenuDialog.show();
		operMenuDialog.setItems(menuItems);

		operMenuDialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
				case MODE_EDIT: {
					showRemarkDialog(family, menuItems[MODE_EDIT]);
					break;
				}
				case MODE_DELETE: {
					showDeleteDialog(family, menuItems[MODE_DELETE]);
					break;
				}

				default:
					break;
				}
				// The menu closes after any tap, including positions outside the two modes.
				operMenuDialog.dismiss();
			}
		});
	}

	public void showDeleteDialog(final Family family, String title) {
		dialog = DialogFactory.create(this, DialogFactory.TYPE_CONFIRM);
		dialog.setTitle(title);
		dialog.setMessage(getString(R.string.del_family, family.getNickname()));
		dialog.show();
		dialog.setConfirmListener(null, new BaseDialog.ConfirmListener() {

			@Override
			public void onConfirm() {
				// pendingPosition was set by the long click, so the 3037 result can clear or
				// remove the right row.
				DeviceDataManager.deleteFamily(family.getUid());
			}
		});
	}
}
