/*
 * Form for adding a family member by account. The user enters a relation name and an account, and
 * can fill the account from a picked contact's phone number. A TextWatcher disables the add button
 * whenever either field is empty. Pressing add, after network and server checks, starts an account
 * search. Reply 3033 goes through AddFamily2Activity.confirmFor, and a usable result opens that
 * screen with the relation and TYPE_ADD; 3034 shows the error text and 3035 closes this screen.
 */
package com.garrevan.garrevan.view;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.PermissionUtil;
import com.garrevan.base.util.ToastUtil;
import com.garrevan.baseapp.R;
import com.garrevan.bean.SearchFamily;
import com.garrevan.garrevan.adapter.DeviceDataManager;
import com.ixritec.machtalk.MachtalkSDK;

import java.util.List;

public class AddFamilyActivity extends BaseActivity implements View.OnClickListener, TextWatcher {

	private EditText relationEdit, accountEdit;
	private View addButton, contactButton;

	@Override
	protected void findViewById() {
		super.findViewById();
		this.addButton = findViewById(R.id.add_btn);
		this.contactButton = findViewById(R.id.btn_contact);
		this.relationEdit = findViewById(R.id.relation_edit);
		this.accountEdit = findViewById(R.id.account_edit);
	}
	@Override
	protected void handleMsg(Message msg) {
		switch (msg.what) {
		case 3033:
			// Unchecked cast: msg.obj must be a List<SearchFamily> or null. confirmFor returns
			// null, after a toast where needed, for null, empty or self results.
			Intent intent = AddFamily2Activity.confirmFor((List<SearchFamily>) msg.obj);
			if (intent != null) {
				// The relation is read when the reply arrives, so edits made while waiting are
				// included.
				intent.putExtra("relation", relationEdit.getText().toString());
				intent.putExtra("type",AddFamily2Activity.TYPE_ADD);
				startActivity(intent);
			}
			break;
		case 3034:
			ToastUtil.showToast((String) msg.obj);
			break;
		case 3035:
			finish();
			break;
		}

	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_add_family);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled, so a cancelled pick leaves the account field unchanged. The
		// request code is not checked.
		if (resultCode == Activity.RESULT_OK) {
			final ContentResolver contentResolver = getContentResolver();
			Uri contactData = data.getData();
			// managedQuery ties this cursor to the activity's lifecycle, which is why only the
			// phones cursor below is closed here.
			Cursor cursor = managedQuery(contactData, null, null, null, null);
			if (cursor.moveToFirst()) {
				String hasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER));
				String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
				// HAS_PHONE_NUMBER is "1" when the contact has at least one number; otherwise the
				// field is left as it is.
				if ("1".equals(hasPhone)) {
					Cursor phones = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
									new String[] { contactId }, null);
					// Only the first phone row of the contact is used.
					if (phones.moveToNext()) {
						String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						accountEdit.setText(phoneNumber);
					}
					phones.close();
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_contact) {
			if (PermissionUtil.hasPermission(this, Manifest.permission.READ_CONTACTS)) {
				Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				startActivityForResult(i, 0);
			} else {
				// Without the permission, it requests it instead of opening the picker.
				PermissionUtil.requestPermission(this, Manifest.permission.READ_CONTACTS);
			}
		} else if (id == R.id.add_btn) {
			if (!NetworkUtil.isNetworkAvailable(this)) {
				ToastUtil.showToast(R.string.tip_network_unavailable);
			}else if(!MachtalkSDK.getMessageManager().isServerConnected()){
				ToastUtil.showToast(R.string.tip_server_unconnect);
			}else{
				// Spaces are removed before the search, e.g. "123 456 789" becomes "123456789".
				DeviceDataManager.addFamilyByAccount(accountEdit.getText().toString().replace(" ", ""));
			}
		}

	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Runs for edits in either field, since the activity watches both, and checks both each
		// time.
		if (TextUtils.isEmpty(ToastUtil.getText(relationEdit)) || TextUtils.isEmpty(ToastUtil.getText(accountEdit))) {
			addButton.setEnabled(false);
		} else {
			addButton.setEnabled(true);
		}
	}

	@Override
	protected void processLogic() throws Exception {
		titleView.setText(R.string.add_family);
		String name = getIntent().getStringExtra("nickName");
		// A nickName extra prefills the relation field.
		if (null != name) {
			relationEdit.setText(name);
		}
	}
	@Override
	protected void setListener() {
		contactButton.setOnClickListener(this);
		addButton.setOnClickListener(this);
		relationEdit.addTextChangedListener(this);
		accountEdit.addTextChangedListener(this);

	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}
	@Override
	public void afterTextChanged(Editable s) {

	}

}
