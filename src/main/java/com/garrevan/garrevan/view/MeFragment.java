/*
 * Builds the Me tab. initViews wires one click listener to every entry and shows the current
 * session. refreshUser redraws the header name and the sign-out entry when the tab is created, on
 * every resume, and on messages 1005, 1001 and 1021. onClick lets anyone open about and
 * after-sales service and sends a guest to sign-in for everything else. A signed-in user gets the
 * chosen page, or is signed out through DeviceDataManager.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.evvavia.view.AboutActivity;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.DeviceDataManager;
import com.garrevan.garrevan.adapter.PageConstants;
import com.garrevan.garrevan.manager.AppSession;
import com.ixritec.machtalk.bean.export.User;

/**
 * Me tab: the header (me_login) shows the signed-in user's name, or "Sign in" for a guest; then
 * family, smart scenes, change password, after-sales service, about and sign out (signed in only).
 * A guest is sent to sign-in by every entry but after-sales service and about.
 */
public class MeFragment extends BaseFragment implements View.OnClickListener {
    private TextView nameText;
    private View logoutEntry;

    @Override
    protected View createContentView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.fragment_me, null);
    }

    @Override
    protected void initViews(View view) {
        nameText = view.findViewById(R.id.me_name);
        logoutEntry = view.findViewById(R.id.me_logout);
        // Every entry, header included, goes to onClick. The header has no branch of its own, so a
        // signed-in tap on it does nothing and a guest's tap opens sign-in.
        for (int id : new int[]{R.id.me_login, R.id.me_family, R.id.me_scene, R.id.me_modify_pwd, R.id.me_sailed_service, R.id.me_about, R.id.me_logout}) {
            view.findViewById(id).setOnClickListener(this);
        }
        refreshUser();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshUser();
    }

    @Override
    protected void onMessage(Message msg) {
        if (msg.what == 1005 || msg.what == 1001 || msg.what == 1021) {
            refreshUser();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The two entries open to guests are tested before the sign-in check; moving them below it
        // would send guests to sign-in instead.
        if (id == R.id.me_about) {
            startActivity(new Intent(activity, AboutActivity.class));
        } else if (id == R.id.me_sailed_service) {
            startActivity(new Intent(activity, SailedServiceActivity.class));
        } else if (!AppSession.isLoggedIn()) {
            startActivity(PageConstants.newActionIntent("app_login"));
        } else if (id == R.id.me_family) {
            startActivity(new Intent(activity, FamilyActivity.class));
        } else if (id == R.id.me_scene) {
            startActivity(PageConstants.newActionIntent("app_smart_scene_list_new"));
        } else if (id == R.id.me_modify_pwd) {
            startActivity(new Intent(activity, ModifyPwdActivity.class));
        } else if (id == R.id.me_logout) {
            DeviceDataManager.logout();
        }
    }

    private void refreshUser() {
        // Guards a call that comes before initViews has found the views, which would otherwise
        // throw on setText.
        if (nameText == null) {
            return;
        }
        boolean signedIn = AppSession.isLoggedIn();
        User user = AppSession.user;
        // A guest sees the sign-in string. A signed-in user sees the nickname, or the login name
        // when the nickname is null or empty; for example, nickname "" and login name "u100" shows
        // "u100".
        nameText.setText(!signedIn ? getString(R.string.login)
                : TextUtils.isEmpty(user.getNickname()) ? user.getLoginName() : user.getNickname());
        // GONE rather than INVISIBLE, so the hidden sign-out entry takes no space for guests.
        logoutEntry.setVisibility(signedIn ? View.VISIBLE : View.GONE);
    }
}
