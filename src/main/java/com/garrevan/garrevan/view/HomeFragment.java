/*
 * Builds the home tab from the session and DeviceService. refreshDevices filters the cached
 * devices by the selected group into deviceList and redraws the grid, while lazyLoad starts
 * background loads of devices and weather whose results are posted back to the main thread.
 * Messages from the app trigger refreshes or the onMsgChanged hook, and are ignored until the view
 * exists. Many protected methods are hooks with default behaviour that subclasses override to
 * change the header, the column count or the add-device prompt. The title and group may be set
 * before the view exists; initViews or the next refresh applies them.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.garrevan.base.ProductCatalog;
import com.garrevan.base.define.Constants;
import com.garrevan.base.define.ServerConfig;
import com.garrevan.base.domain.DeviceInfo;
import com.garrevan.base.domain.GroupInfo;
import com.garrevan.base.domain.LatestNews;
import com.garrevan.base.http.AsyncURLRequest;
import com.garrevan.base.prefs.PrefUtil;
import com.garrevan.base.util.HttpUtil;
import com.garrevan.base.util.LogUtil;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.PageConstants;
import com.garrevan.garrevan.manager.AppSession;
import com.garrevan.garrevan.service.DeviceService;
import com.ixritec.machtalk.bean.export.Category;
import com.ixritec.machtalk.bean.export.DeviceAid;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Home tab: the title, the weather header and the signed-in user's devices in a grid, limited to
 * the group the drawer selected (null = all). deviceList is null while the user has no device at
 * all (a guest neither); the add-device prompt goes by that. Tapping a device opens its panel.
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "HomeFragment";

    protected View weatherLayout;
    protected View deviceLayout;
    /**
     * Null means the user has no devices at all; an empty list that is not null means there are
     * devices but none in the selected group.
     */
    protected List<DeviceInfo> deviceList;
    protected View loadingView;

    private TextView titleView;
    private GridView deviceGrid;
    private String title;
    private GroupInfo group;
    /**
     * Worker threads use it to hand results back to the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final BaseAdapter gridAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // A null list counts as empty, so the grid draws nothing.
            return deviceList == null ? 0 : deviceList.size();
        }

        @Override
        public DeviceInfo getItem(int position) {
            return deviceList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Cells are plain TextViews created below, so any convertView that is not null is one
            // of them.
            TextView cell = (TextView) convertView;
            if (cell == null) {
                cell = new TextView(parent.getContext());
                cell.setGravity(Gravity.CENTER);
                cell.setMinHeight(2 * getResources().getDimensionPixelSize(R.dimen.row_height));
                // The fragment handles cell clicks and recognises them by the DeviceInfo tag.
                cell.setOnClickListener(HomeFragment.this);
            }
            DeviceInfo device = getItem(position);
            String state = getString(device.isOnline() ? R.string.device_online : R.string.device_offline);
            // attribute 1 is the switch (0/1) of switchable models
            String power = device.getStatus().optString("1");
            // The switch text is added only when the model's attribute 1 is a switch and the value
            // is exactly "0" or "1"; a switchable device reporting "1" gets the state text plus
            // the on text, while a missing value leaves only the online or offline text.
            if (isSwitch(device.getModelId()) && ("0".equals(power) || "1".equals(power))) {
                state += " · " + getString("1".equals(power) ? R.string.switch_on : R.string.switch_off);
            }
            cell.setText(device.getName() + "\n" + state);
            // The tag carries the device to onClick and is reset on every bind because cells are
            // recycled.
            cell.setTag(device);
            return cell;
        }
    };

    @Override
    protected View createContentView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.fragment_home, null);
    }

    @Override
    protected void initViews(View view) {
        titleView = view.findViewById(R.id.title);
        weatherLayout = view.findViewById(R.id.weather_layout);
        deviceLayout = view.findViewById(R.id.device_layout);
        loadingView = view.findViewById(R.id.loading_view);
        deviceGrid = view.findViewById(R.id.device_grid);
        view.findViewById(R.id.btn_add).setOnClickListener(this);
        // Applies a title that initTitle or setTitle stored before the view existed.
        if (title != null) {
            titleView.setText(title);
        }
        weatherLayout.setVisibility(isWeatherShown() ? View.VISIBLE : View.GONE);
        deviceGrid.setNumColumns(getDeviceColumnCount());
        deviceGrid.setAdapter(gridAdapter);
    }

    @Override
    protected void initData() {
        // Shows the cached devices at once, before lazyLoad fetches fresh ones.
        refreshDevices();
    }

    @Override
    protected void lazyLoad() {
        if (isWeatherShown()) {
            loadWeather();
        }
        loadDevices();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshDevices();
    }

    @Override
    protected void onMessage(Message msg) {
        // Messages that arrive before the view exists are dropped.
        if (rootView == null) {
            return;
        }
        switch (msg.what) {
            case 1005: // signed in
            case 1021: // signed out
                // Signing in and signing out change both the hook's state and which devices are
                // shown, so both steps run.
                onMsgChanged(msg);
                refreshDevices();
                break;
            case 1001:
            case 9017: // a message was pushed
                onMsgChanged(msg);
                break;
            case 2003:
            case 2017: // the product catalog was reloaded
            case 3014:
            case 9002: // status of device msg.obj changed
            case 9027:
            case 9032:
                refreshDevices();
                break;
            default:
                break;
        }
    }

    /**
     * Messages (or the sign-in state) changed.
     */
    protected void onMsgChanged(Message msg) {
    }

    @Override
    public void onClick(View v) {
        if (v.getTag() instanceof DeviceInfo) {
            String did = ((DeviceInfo) v.getTag()).getDeviceId();
            Intent intent = PageConstants.newActionIntent("app_web");
            // The device panel is a web page on the API host, addressed by device id.
            intent.putExtra("url", ServerConfig.apiAddress + "/web/panel.html?did=" + did);
            intent.putExtra("deviceId", did);
            intent.putExtra("needTitle", true);
            startActivity(intent);
        } else if (v.getId() == R.id.btn_add) {
            // A signed-out user is sent to sign in instead of to the add-device flow.
            startActivity(PageConstants.newActionIntent(AppSession.isLoggedIn() ? "app_category_list" : "app_login"));
        }
    }

    /**
     * Whether attribute 1 of the model is a switch (type 2) in the product catalog.
     */
    private static boolean isSwitch(String modelId) {
        Category model = ProductCatalog.getInstance().findByCode(modelId);
        JSONArray attrs = model == null ? null : model.getAttrs();
        // The loop condition covers a missing model or attribute list; the first attribute with id
        // 1 decides, and if none is found the result is false.
        for (int i = 0; attrs != null && i < attrs.length(); i++) {
            DeviceAid attr = new DeviceAid(attrs.optJSONObject(i));
            if (attr.getAid() == 1) {
                return attr.getType() == 2;
            }
        }
        return false;
    }

    /**
     * Shows the grid only when the user has devices; subclasses add the prompt.
     */
    protected void updateAddDeviceView() {
        // Only deviceList being null hides the grid; the loading state has no effect here.
        deviceGrid.setVisibility(deviceList == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows only the devices of group (null = all); refresh = redraw now.
     */
    public void showGroup(GroupInfo group, boolean refresh) {
        // Stored even when refresh is false, so the next refresh applies it.
        this.group = group;
        if (refresh) {
            refreshDevices();
        }
    }

    public void setTitle(String title) {
        this.title = title;
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The title before the view exists.
     */
    public void initTitle(String title) {
        this.title = title;
    }

    public void onHomeTabShown() {
        refreshDevices();
    }

    public void onHomeTabClick() {
        if (deviceGrid != null) {
            // Jumps the grid to its first item.
            deviceGrid.setSelection(0);
        }
    }

    /**
     * Stores the answer for the device pages (DeviceJsBridge.getWeather).
     */
    protected void onWeatherLoaded(JSONObject result) {
        PrefUtil.putString("weather", result.toString());
    }

    protected void onAqiLoaded(JSONObject aqiDetail) {
    }

    protected void refreshWeatherView() {
    }

    protected void onNewsLoaded(List<LatestNews> newsList) {
    }

    protected boolean isWeatherShown() {
        return true;
    }

    protected boolean isNewsShown() {
        return false;
    }

    protected boolean isBannerShown() {
        return false;
    }

    protected int getHeaderType() {
        return 0;
    }

    protected int getDeviceColumnCount() {
        return 3;
    }

    private void refreshDevices() {
        if (deviceGrid == null) {
            return;
        }
        // Signed out counts as having no devices, so deviceList becomes null and the grid hides.
        List<DeviceInfo> all = AppSession.isLoggedIn() ? DeviceService.getInstance().getDevices() : new ArrayList<>();
        if (all.isEmpty()) {
            deviceList = null;
        } else {
            deviceList = new ArrayList<>();
            for (DeviceInfo device : all) {
                // A group keeps only the devices whose id is in its getDids list; for example,
                // devices a, b, c with ids {b} give [b].
                if (group == null || group.getDids().contains(device.getDeviceId())) {
                    deviceList.add(device);
                }
            }
        }
        gridAdapter.notifyDataSetChanged();
        updateAddDeviceView();
    }

    /**
     * Reloads the device list from the cloud on a worker thread, with the loading view shown.
     */
    private void loadDevices() {
        // Nothing is loaded for a guest, and the cached view stays as it is.
        if (!AppSession.isLoggedIn()) {
            return;
        }
        loadingView.setVisibility(View.VISIBLE);
        // Updates the grid's visibility together with the loading view.
        updateAddDeviceView();
        new Thread(() -> {
            // Blocking load on the worker thread; refreshDevices then reads the result from
            // DeviceService on the main thread.
            DeviceService.getInstance().loadDevices();
            mainHandler.post(() -> {
                // Hides the loading view and redraws from the updated cache.
                loadingView.setVisibility(View.GONE);
                refreshDevices();
            });
        }, "HomeDevices").start();
    }

    private void loadWeather() {
        new Thread(() -> {
            // The city comes from a shared constant, not from user input.
            AsyncURLRequest request = new AsyncURLRequest(ServerConfig.apiUrl + "/weather?city=" + Constants.weatherCityCode, null, "GET");
            HttpUtil.execute(request);
            // On failure the error is only logged and no callback runs, so the weather already
            // shown stays unchanged.
            if (!request.isSuccess()) {
                LogUtil.error(TAG, "weather: " + request.getErrorMsg());
                return;
            }
            try {
                // Parsed on the worker thread, so only the finished object crosses to the main
                // thread.
                JSONObject result = new JSONObject(request.getResult().toString());
                mainHandler.post(() -> {
                    // Skips the callback if the fragment has been detached in the meantime.
                    if (isAdded()) {
                        onWeatherLoaded(result);
                    }
                });
            } catch (JSONException e) {
                LogUtil.error(TAG, "weather: " + e.getMessage());
            }
        }, "HomeWeather").start();
    }
}
