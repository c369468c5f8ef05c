/*
 * Adapts the shared home screen. The section hooks turn weather on and news and banner off, and
 * pick header type 3 and a two-column device grid. The weather callbacks add humidity and PM2.5
 * texts: onWeatherLoaded reads the humidity from the now object and hands its aqiDetail to
 * onAqiLoaded, and both return early until viewCreated is set. The add-device prompt follows the
 * device list and loading state, and the message icon is refreshed on resume and whenever messages
 * change. Clicks on the add-device and message buttons need a login and fall back to the login
 * page; other clicks go to the base class.
 */
package com.evvavia.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.gyf.barlibrary.ImmersionBar;
import com.evvavia.R;
import com.garrevan.base.domain.LatestNews;
import com.garrevan.base.util.MessageUtil;
import com.garrevan.base.util.LogUtil;
import com.garrevan.garrevan.manager.AppSession;
import com.garrevan.garrevan.adapter.PageConstants;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends com.garrevan.garrevan.view.HomeFragment {

    private static final String LOG_TAG = HomeFragment.class.getSimpleName();

    private TextView humidityText;
    private TextView pm25Text;

    private ImageView msgIcon;

    private View addDeviceLayout;
    private View addDeviceButton;

    @Override
    protected void initImmersionBar() {
        // Builds its own bar instead of calling super, keeping the soft keyboard hidden and the
        // layout unresized when it shows.
        immersionBar = ImmersionBar.with(this);
        immersionBar
                .statusBarDarkFont(false)
                .keyboardEnable(true, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
                .navigationBarWithKitkatEnable(false)
                .init();
    }

    @Override
    @SuppressLint("WrongConstant")
    protected void initViews(View rootView) {
        LogUtil.debug(LOG_TAG, "findViewById");
        // super runs first so weatherLayout and deviceLayout can be read after it; the extra texts
        // and add-device views stay null when either layout is missing.
        super.initViews(rootView);
        if (weatherLayout != null) {
            humidityText = weatherLayout.findViewById(R.id.tv_humidity);
            pm25Text = weatherLayout.findViewById(R.id.tv_pm25);
        }
        if (deviceLayout != null) {
            addDeviceLayout = deviceLayout.findViewById(R.id.add_device_layout);
            addDeviceButton = deviceLayout.findViewById(R.id.add_device_btn);
            addDeviceButton.setOnClickListener(this);
        }
        msgIcon = rootView.findViewById(R.id.btn_msg);
        msgIcon.setOnClickListener(this);
    }

    @Override
    protected void onWeatherLoaded(JSONObject result) {
        super.onWeatherLoaded(result);
        if (!viewCreated)
            return;

        if (result != null) {
            // getJSONObject and getString throw when now or sd is missing, and the catch then
            // skips the PM2.5 update too. For now = {sd: "60", aqiDetail: {pm2_5: "35"}}, humidity
            // shows 60 and PM2.5 shows 35.
            try {
                JSONObject now = result.getJSONObject("now");
                String humidity = now.getString("sd");
                humidityText.setText(humidity);

                // optJSONObject gives null when aqiDetail is absent, and onAqiLoaded ignores null.
                JSONObject detail = now.optJSONObject("aqiDetail");
                onAqiLoaded(detail);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onAqiLoaded(JSONObject aqiDetail) {
        if (!viewCreated)
            return;

        if (aqiDetail != null) {
            String pm25 = aqiDetail.optString("pm2_5");
            pm25Text.setText(pm25);

            refreshWeatherView();
        }
    }

    @Override
    protected boolean isWeatherShown() {
        return true;
    }

    @Override
    protected boolean isNewsShown() {
        return false;
    }

    @Override
    protected boolean isBannerShown() {
        return false;
    }

    @Override
    protected int getHeaderType() {
        return 3;
    }

    @Override
    protected int getDeviceColumnCount() {
        return 2;
    }

    @Override
    protected void onNewsLoaded(List<LatestNews> newsList) {

    }

    @Override
    protected void refreshWeatherView() {

    }

    @Override
    protected View createContentView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.fragment_home, null);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.add_device_btn) {
            if (AppSession.isLoggedIn()) {
                Intent intent = PageConstants.newActionIntent("app_category_list");
                startActivity(intent);
            } else {
                startActivity(PageConstants.newActionIntent("app_login"));
            }
        } else if (viewId == R.id.btn_msg) {
            if (AppSession.isLoggedIn()) {
                Intent intent = PageConstants.newActionIntent("app_msg_list");
                intent.putExtra("msgType", "typeOfficial");
                startActivity(intent);
            } else {
                startActivity(PageConstants.newActionIntent("app_login"));
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateMsgIcon();
    }

    @Override
    protected void updateAddDeviceView() {
        super.updateAddDeviceView();

        // Null unless initViews found a device layout.
        if (addDeviceLayout == null)
            return;

        // The prompt shows only when there is no device list and no loading view is on screen. A
        // null list with loading shown gives GONE, a null list without it gives VISIBLE, and any
        // list, even an empty one, gives GONE.
        if (deviceList == null) {
            if (loadingView != null && loadingView.isShown()) {
                addDeviceLayout.setVisibility(View.GONE);
            } else {
                addDeviceLayout.setVisibility(View.VISIBLE);
            }
        } else {
            addDeviceLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onMsgChanged(Message msg) {
        super.onMsgChanged(msg);
        updateMsgIcon();
    }

    /**
     * 根据消息数量更新消息图标
     */
    private void updateMsgIcon() {
        // Logged-out users get the plain icon whatever the count; the unread icon needs a login
        // and at least one unread typeOfficial message.
        if (AppSession.isLoggedIn() && MessageUtil.getUnreadCount("typeOfficial") > 0) {
            msgIcon.setImageResource(R.drawable.icon_home_msg_unread);
        } else {
            msgIcon.setImageResource(R.drawable.icon_home_msg);
        }
    }
}
