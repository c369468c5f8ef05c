/*
 * Shows a paged guide for adding, AP-adding, changing the Wi-Fi of, or resetting a device, then
 * starts the binding screen. processLogic reads the intent extras and calls loadGuideInfo to
 * request guide entries. handleMsg receives the result: a success builds one inflated page per
 * entry, sorted by index, and queues image downloads, and later image messages fill those pages by
 * position. updateViewState switches between the loading/retry layout and the pager from
 * guideInfos and loadingGuide, so it runs after each change in load state. goToNextStep is reached
 * from the bottom button, the last page's button, or repeated scrolling on the last page, and does
 * nothing but show a toast while Wi-Fi is off.
 */
package com.garrevan.garrevan.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.garrevan.base.ProductCatalog;
import com.garrevan.base.define.Constants;
import com.garrevan.base.core.MessageSender;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.FileUtils;
import com.garrevan.base.util.LogUtil;
import com.garrevan.base.util.MessageUtil;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.ToastUtil;
import com.garrevan.base.util.WifiUtil;
import com.garrevan.baseapp.R;
import com.garrevan.bean.DeviceGuideInfo;
import com.garrevan.garrevan.manager.LoadingViewHelper;
import com.garrevan.garrevan.adapter.DeviceDataManager;
import com.garrevan.garrevan.adapter.PageConstants;
import com.ixritec.machtalk.bean.export.Category;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加设备指导页
 */
@SuppressLint("UseSparseArrays")
public class AddGuideActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
    public static final String FROM_GUIDE = "from_guide";

    private ViewPager viewPager;
    private TextView titleText;
    private View exceptionLayout;
    private View viewPagerLayout;
    /**
     * Stays null until a success message arrives; updateViewState and onPageScrolled treat null as
     * "not loaded".
     */
    private List<DeviceGuideInfo> guideInfos = null;
    /**
     * The same list instance is handed to GuidePagerAdapter, so pages added in handleLoadSuccess
     * become visible once notifyDataSetChanged is called.
     */
    private ArrayList<View> pageViews;
    private Button bottomButton;
    private LinearLayout indicatorLayout;
    /**
     * Position of the dot currently drawn as focused; it starts at 0, so the first page needs no
     * update.
     */
    private int currentIndex;
    /**
     * Built only when there is more than one page.
     */
    private ImageView[] indicators;
    /**
     * Page index to cached image file name; an empty string marks a failed download and a missing
     * key means the image is still loading, which instantiateItem shows as the wait bar.
     */
    private Map<Integer, String> imageFileNames;
    private int operType; // 1:添加设备，2：ap添加设备, 3：更换wifi,4复位
    protected String deviceModel;// 设备型号
    private int configType;// 1:直连路由器；2:设备ap配网
    private String deviceModelName;
    private TextView updateWifiTip;
    private TextView updateWifiTip2;
    private String deviceId;

    private WifiUtil wifiUtil;
    private TextView deviceTypeView;

    protected TextView apModeButton;

    /**
     * Scratch reference, reassigned to whichever page's image is being updated.
     */
    private ImageView descImage;
    private GuidePagerAdapter pagerAdapter;

    private View loadingFailView;
    private View loadingProgressView;
    private ImageView failImage;

    @Override
    protected void findViewById() {
        TAG = AddGuideActivity.class.getSimpleName();
        viewPager = findViewById(R.id.viewpager);
        titleText = findViewById(R.id.title);

        deviceTypeView = findViewById(R.id.title_device_type);
        bottomButton = findViewById(R.id.next_step_btn2);

        indicatorLayout = findViewById(R.id.ll);

        loadingFailView = findViewById(R.id.loading_fail);
        loadingProgressView = findViewById(R.id.loading_progress);
        exceptionLayout = findViewById(R.id.exception_layout);
        viewPagerLayout = findViewById(R.id.view_pager_layout);

        updateWifiTip = findViewById(R.id.update_wifi_tip_tx);
        updateWifiTip2 = findViewById(R.id.update_wifi_tip_tx2);

        failImage = findViewById(R.id.fail_img);
        apModeButton = findViewById(R.id.btn_fun_text);
    }

    @SuppressLint("InflateParams")
    @Override
    protected void handleMsg(Message msg) {
        // Each success/failure pair is handled only when it matches the configType extra; for
        // example with configType 1, only 2019 and 2020 are acted on and 2092/2093 are ignored.
        switch (msg.what) {
            case 2019:
                if (1 == configType) { // 直连路由
                    handleLoadSuccess(msg);
                }
                break;
            case 2020:
                if (1 == configType) { // 直连路由
                    handleLoadFailed(msg);
                }
                break;
            case 2092:
                if (2 == configType) { // ap配网
                    handleLoadSuccess(msg);
                }
                break;
            case 2093:
                if (2 == configType) { // ap配网
                    handleLoadFailed(msg);
                }
                break;
            case 9007:
                // Before the guide has loaded, pageViews is empty and image results are dropped.
                if (!pageViews.isEmpty()) {
                    JSONObject imageData = (JSONObject) msg.obj;
                    try {
                        int pageIndex = imageData.getInt("position");
                        LogUtil.info(TAG, "图片" + pageIndex + "加载完成.");
                        // The name is recorded before the bounds check, so instantiateItem can
                        // still use it when the page is attached later.
                        imageFileNames.put(pageIndex, imageData.getString("fileName"));
                        if (pageIndex >= 0 && pageIndex < pageViews.size()) {
                            View currentView = pageViews.get(pageIndex);
                            descImage = currentView.findViewById(R.id.desc_pic);
                            descImage.setVisibility(View.VISIBLE);
                            currentView.findViewById(R.id.wait_bar).setVisibility(View.GONE);
                            descImage.setImageBitmap(FileUtils.getBitmap("AddPic", imageFileNames.get(pageIndex)));
                        }
                    } catch (JSONException e) {
                        LogUtil.error(TAG, "服务器返回信息格式不正确，解析设备引导信息失败");
                        e.printStackTrace();
                    }
                }
                break;
            case 9008:
                LogUtil.error(TAG, "请求图片无响应." + msg.obj);
                if (!pageViews.isEmpty()) {
                    JSONObject imageData = (JSONObject) msg.obj;
                    try {
                        int pageIndex = imageData.getInt("position");
                        LogUtil.info(TAG, "图片" + pageIndex + "加载完成.");
                        // An empty name records the failure, so instantiateItem shows the
                        // R.color.cd placeholder instead of the wait bar.
                        imageFileNames.put(pageIndex, "");
                        if (pageIndex >= 0 && pageIndex < pageViews.size()) {
                            View currentView = pageViews.get(pageIndex);
                            descImage = currentView.findViewById(R.id.desc_pic);
                            descImage.setVisibility(View.VISIBLE);
                            currentView.findViewById(R.id.wait_bar).setVisibility(View.GONE);
                            descImage.setImageResource(R.color.cd);
                        }
                    } catch (JSONException e) {
                        LogUtil.error(TAG, "服务器返回信息格式不正确，解析设备引导信息失败");
                        e.printStackTrace();
                    }
                }
                break;
            // These three codes close the screen regardless of state.
            case 3005:
            case 3014:
            case 3022:
                finish();
                break;
            case 9027:
                // Closes only when the message carries this screen's deviceId; a null deviceId
                // field never matches.
                String deviceId = (String) msg.obj;
                if (this.deviceId != null && this.deviceId.equals(deviceId)) {
                    finish();
                }
                break;
            case 9017:
                if (msg.obj instanceof String) {
                    String message = (String) msg.obj;
                    Msg paramsMap = MessageUtil.parseMsg(message);
                    // Applies only to the change-Wi-Fi (3) and reset (4) flows; an unbind or reset
                    // of the same device ends the guide.
                    if (this.deviceId != null && paramsMap != null && (operType == 4 || operType == 3) && this.deviceId.equals(paramsMap.getDeviceId())) {
                        String functionName = paramsMap.getOfficialId();
                        if ("unbind".equals(functionName) || "reset".equals(functionName)) {
                            LogUtil.info(TAG, "device has been deleted,finish");
                            finish();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_add_guide);
        wifiUtil = new WifiUtil(this);
    }

    @Override
    public void onClick(View v) {
        // Only the indicator dots carry an Integer tag (their page index), so the tag separates
        // dot clicks from button clicks.
        if (v.getTag() != null) {
            int position = (Integer) v.getTag();
            scrollToPage(position);
            updateIndicator(position);
        } else {
            int id = v.getId();
            if (id == R.id.loading_fail) {
                // A retry passes true so that failures show a toast; if the network is down,
                // loadingGuide is not set, so updateViewState keeps the retry view.
                loadGuideInfo(true);
                updateViewState();
            } else if (id == R.id.next_step_btn2) {
                goToNextStep();
            } else if (id == R.id.btn_fun_text) { // AP模式
                openAddGuideHelp();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LoadingViewHelper.stopLoading(loadingProgressView);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    int scrollCount = 0;
    boolean autoScrolled = false;

    /**
     * This callback fires many times during a drag. Each call made while the last page is the
     * current position adds one, so with 3 guide entries the fourth call at position 2 launches
     * goToNextStep. autoScrolled then blocks further launches until onResume clears it.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (guideInfos != null && !autoScrolled) {
            if (position == guideInfos.size() - 1) { // 当滑动到最后一页
                scrollCount++;
            }
            if (scrollCount >= 4) {
                autoScrolled = true;
                goToNextStep();
                scrollCount = 0;
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        updateIndicator(position);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-arms the scroll-past-end launch after returning from the next screen.
        autoScrolled = false; // 重置标志位
    }

    @Override
    protected void processLogic() throws Exception {
        titleText.setText(R.string.title_activity_addDevice);
        failImage.setImageResource(R.drawable.icon_face_data);
        // The collections must exist before loadGuideInfo, because the response handlers fill
        // them.
        pageViews = new ArrayList<View>();
        imageUrls = new ArrayList<String>();
        imageFileNames = new HashMap<Integer, String>();
        deviceModel = getIntent().getStringExtra("device_model");
        operType = getIntent().getIntExtra("oper_type", 1);
        configType = getIntent().getIntExtra("configType", 1);
        deviceModelName = getIntent().getStringExtra("device_model_name");
        deviceId = getIntent().getStringExtra("deviceId");
        // A missing display name is looked up in the catalog: a 6-character model is treated as a
        // code (findByCode) and anything else as a model (findByModel).
        if (TextUtils.isEmpty(deviceModelName) && deviceModel != null) {
            Category deviceCategory = null;
            if (deviceModel.length() == 6) {
                deviceCategory = ProductCatalog.getInstance().findByCode(deviceModel);
            } else {
                deviceCategory = ProductCatalog.getInstance().findByModel(deviceModel);
            }
            if (deviceCategory != null) {
                deviceModelName = deviceCategory.getName();
            }
        }
        deviceTypeView.setText(""); // 设备类型
        apModeButton.setText(R.string.AP_mode);
        // The AP mode button is shown only when AP mode is enabled globally and this is a plain
        // add (operType 1).
        if (Constants.apModeEnabled) {
            if (operType != 1) {
                apModeButton.setVisibility(View.INVISIBLE);
            } else {
                apModeButton.setVisibility(View.VISIBLE);
            }
        } else { // 默认隐藏
            apModeButton.setVisibility(View.INVISIBLE);
        }
        if (operType == 2) { // AP添加
            titleText.setText(R.string.me_ap_add);
        } else if (operType == 3) { // 更换wifi
            titleText.setText(R.string.menu_update_wifi);
            updateWifiTip.setVisibility(View.VISIBLE);
            updateWifiTip2.setVisibility(View.VISIBLE);
        } else if (operType == 4) { // 复位
            titleText.setText(R.string.start_reset);
        }
        // Requested before the adapter exists; pageViews is still empty here and fills in when the
        // response arrives.
        loadGuideInfo(false);
        pagerAdapter = new GuidePagerAdapter(pageViews);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
        // Shows the spinner if the request was sent, or the retry view if loadGuideInfo found no
        // network.
        updateViewState();
    }

    @Override
    protected void setListener() {
        loadingFailView.setOnClickListener(this);
        bottomButton.setOnClickListener(this);
        apModeButton.setOnClickListener(this);
    }

    /**
     * Only reached from indicator clicks, which exist only after guideInfos has loaded.
     */
    private void scrollToPage(int page) {
        if (page >= 0 && page < guideInfos.size()) {
            viewPager.setCurrentItem(page);
        }
    }

    /**
     * Starts the guide action with oper_type 2 and configType 2, the values this class reads as AP
     * addition and AP configuration.
     */
    private void openAddGuideHelp() {
        Intent intent = PageConstants.newActionIntent("app_add_guide");
        intent.putExtra("oper_type", 2);
        intent.putExtra("device_model_name", deviceModelName);
        intent.putExtra("device_model", deviceModel);
        intent.putExtra("configType", 2);
        startActivity(intent);
        if (mImmersionBar != null) {
            mImmersionBar.destroy();
            mImmersionBar = null;
        }
    }

    /**
     * The target is chosen by configType: 2 goes to app_ap_bind_device with bindDevice "bind"; any
     * other value goes to app_bind_step, with bindDevice "rebind", "reset" or "bind" depending on
     * operType. deviceCode is forwarded only when the incoming intent has one.
     */
    private void goToNextStep() {
        boolean openWifi = wifiUtil.isWifiEnabled();
        if (!openWifi) {
            ToastUtil.showToast(this, R.string.tip_wifi_not_open);
            return;
        }
        Intent intent = null;
        String deviceCode = getIntent().getStringExtra("deviceCode");
        if (2 == configType) { // ap配网
            intent = PageConstants.newActionIntent("app_ap_bind_device");
            intent.putExtra("oper_type", operType);
            intent.putExtra("bindDevice", "bind");
            intent.putExtra("device_model", deviceModel);
            intent.putExtra("device_model_name", deviceModelName);
            if (deviceCode != null) {
                intent.putExtra("deviceCode", deviceCode);
            }
        } else { // 直连或者其他配网方式
            intent = PageConstants.newActionIntent("app_bind_step");
            intent.putExtra("oper_type", operType);
            intent.putExtra("configType", configType);
            if (operType == 3) { // 更换wifi
                intent.putExtra("bindDevice", "rebind");
                intent.putExtra("deviceId", deviceId);
            } else if (operType == 4) { // 复位
                intent.putExtra("deviceId", deviceId);
                intent.putExtra("bindDevice", "reset");
                intent.putExtra("oper_type", 4);
            } else {
                intent.putExtra("bindDevice", "bind");
            }
            intent.putExtra("device_model", deviceModel);
            intent.putExtra("device_model_name", deviceModelName);
            if (deviceCode != null) {
                intent.putExtra("deviceCode", deviceCode);
            }
        }
        startActivity(intent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Serves the shared pageViews list. Image state is re-applied on every instantiateItem, so a
     * page re-attached after an image message shows the result.
     */
    private class GuidePagerAdapter extends PagerAdapter {

        private List<View> views;

        public GuidePagerAdapter(List<View> views) {
            this.views = views;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(views.get(position));
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = views.get(position);
            descImage = view.findViewById(R.id.desc_pic);
            View pbar = view.findViewById(R.id.wait_bar);
            if (imageFileNames.containsKey(position)) {
                pbar.setVisibility(View.GONE);
                descImage.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(imageFileNames.get(position))) {
                    descImage.setImageResource(R.color.cd); // the failed download's placeholder
                } else {
                    descImage.setImageDrawable(FileUtils.getDrawable("AddPic", imageFileNames.get(position)));
                }
            } else {
                pbar.setVisibility(View.VISIBLE);
                descImage.setVisibility(View.GONE);
            }

            // The same View objects are reused across attachments, and adding a view that still
            // has a parent throws IllegalStateException, so it is detached first.
            container.removeView(views.get(position));
            container.addView(views.get(position));

            return views.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are identified by the View itself, matching what instantiateItem returns.
            return view == object;
        }
    }

    /**
     * Sorts in place by ascending getIndex; Collections.sort is stable, so entries with equal
     * indices keep their received order.
     */
    private void sortGuideInfos(List<DeviceGuideInfo> guideInfos) {
        Collections.sort(guideInfos, new Comparator<DeviceGuideInfo>() {
            @Override
            public int compare(DeviceGuideInfo lhs, DeviceGuideInfo rhs) {
                int leftValue = lhs.getIndex();
                int rightValue = rhs.getIndex();
                if (leftValue < rightValue) {
                    return -1;
                } else if (leftValue > rightValue) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
    }

    private boolean loadingGuide = false;
    private boolean showNetworkTip = false;

    /**
     * showNetworkTip is stored for handleLoadFailed. With no network, a 2020 failure is posted
     * directly, and handleMsg acts on it only when the configType field is 1.
     */
    private void loadGuideInfo(boolean showNetworkTip) {
        this.showNetworkTip = showNetworkTip;
        if (!NetworkUtil.isNetworkAvailable(this)) {
            if (showNetworkTip) {
                ToastUtil.showToast(R.string.tip_network_unavailable);
            }
            MessageSender.sendMsg(2020);
            return;
        }
        // The request type comes from operType, not from the configType extra: operType 2 requests
        // type 2, and every other value requests type 1.
        int configType = 1;
        if (this.operType != 2) {
            configType = 1;
        } else {
            configType = 2;
        }
        DeviceDataManager.requestGuideInfo(deviceModel, configType);
        // Set after the request is sent so that updateViewState shows the spinner until a success
        // or failure message clears it.
        loadingGuide = true;
    }

    /**
     * Stops any running animation first. With no data, it shows the spinner while loading, or
     * otherwise the retry view plus the bottom button; once data exists, only the pager layout is
     * shown.
     */
    private void updateViewState() {
        LoadingViewHelper.stopLoading(loadingProgressView);
        if (guideInfos == null) {
            if (loadingGuide) {
                LoadingViewHelper.startLoading(loadingProgressView);
                loadingProgressView.setVisibility(View.VISIBLE);
                loadingFailView.setVisibility(View.GONE);
            } else {
                loadingProgressView.setVisibility(View.GONE);
                loadingFailView.setVisibility(View.VISIBLE);
                bottomButton.setVisibility(View.VISIBLE);
            }
            exceptionLayout.setVisibility(View.VISIBLE);
            viewPagerLayout.setVisibility(View.GONE);
        } else {
            exceptionLayout.setVisibility(View.GONE);
            viewPagerLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates one dot per guide entry with a 10px left margin on every dot but the first, each
     * tagged with its index for onClick, and focuses dot 0 to match currentIndex.
     */
    private void initIndicators() {
        indicators = new ImageView[guideInfos.size()];
        for (int i = 0; i < guideInfos.size(); i++) {
            indicators[i] = new ImageView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            if (i != 0) {
                params.setMargins(10, 0, 0, 0);
            }
            params.gravity = Gravity.CENTER_VERTICAL;
            indicators[i].setLayoutParams(params);
            indicators[i].setImageResource(R.drawable.page_indicator);
            indicators[i].setOnClickListener(AddGuideActivity.this);
            indicators[i].setTag(Integer.valueOf(i));
            indicatorLayout.addView(indicators[i]);
        }
        currentIndex = 0;
        indicators[currentIndex].setImageResource(R.drawable.page_indicator_focused);
        indicatorLayout.setVisibility(View.VISIBLE);
    }

    private ArrayList<String> imageUrls;

    private Button nextStepButton;

    /**
     * msg.obj is the guide list. Each entry gets an inflated page with HTML description text, and
     * its image is taken from the AddPic cache or downloaded under imageIndex, which equals i, so
     * the position in a later 9007/9008 message maps back to this page.
     */
    private void handleLoadSuccess(Message msg) {
        deviceTypeView.setText(deviceModelName);
        loadingGuide = false;
        closeDialog();
        guideInfos = (List<DeviceGuideInfo>) msg.obj;
        if (guideInfos.size() > 1) {
            sortGuideInfos(guideInfos);
        }
        View view = null;
        int imageIndex = 0;
        for (int i = 0; i < guideInfos.size(); i++) {
            view = inflater.inflate(R.layout.add_guide_item, null);
            TextView descView = view.findViewById(R.id.desc_txt);
            descView.setText(Html.fromHtml(guideInfos.get(i).getDesc()));
            descView.setMovementMethod(new ScrollingMovementMethod());
            String imageUrl = guideInfos.get(i).getImage();
            imageUrls.add(imageUrl);
            // The cache name is the text after the last slash, e.g. "x/y/guide1.png" gives
            // "guide1.png"; with no slash, lastIndexOf returns -1 and the whole string is used.
            String imageFileName = imageUrl.substring(imageUrl.lastIndexOf("/") + 1);
            if (FileUtils.isFileExist("AddPic", imageFileName)) {
                imageFileNames.put(imageIndex, imageFileName);
            } else {
                DeviceDataManager.downloadGuideImage(imageIndex, imageUrl);
            }
            nextStepButton = view.findViewById(R.id.next_step_btn);
            final int position = i;
            // Only the last page shows its own next button; a click there goes to goToNextStep,
            // while other positions advance one page.
            if (i < guideInfos.size() - 1) {
                nextStepButton.setVisibility(View.GONE);
            } else {
                nextStepButton.setVisibility(View.VISIBLE);
            }
            nextStepButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (position >= guideInfos.size() - 1) {
                        goToNextStep();
                    } else {
                        viewPager.setCurrentItem(position + 1);
                    }
                }
            });
            pageViews.add(view);
            imageIndex++;
        }

        // Called once, after every page has been added to the shared list.
        pagerAdapter.notifyDataSetChanged();
        if (pageViews.size() > 1) {
            initIndicators();
        } else {
            indicatorLayout.setVisibility(View.GONE);
        }
        updateViewState();
    }

    /**
     * The reason in msg.obj is shown only when the load was a user retry (showNetworkTip).
     * guideInfos is left unchanged, so with no data the retry view appears.
     */
    private void handleLoadFailed(Message msg) {
        loadingGuide = false;
        closeDialog();
        LogUtil.error(TAG, "请求添加引导信息无响应." + msg.obj);
        if (showNetworkTip) {
            String reason = (String) msg.obj;
            if (reason != null) {
                ToastUtil.showToast(reason);
            }
        }
        updateViewState();
    }

    /**
     * Ignores out-of-range and unchanged positions. With a single page, position 0 equals the
     * initial currentIndex, so the never-built indicators array is not touched.
     */
    private void updateIndicator(int position) {
        if (position < 0 || position > guideInfos.size() - 1 || currentIndex == position) {
            return;
        }
        indicators[position].setImageResource(R.drawable.page_indicator_focused);
        indicators[currentIndex].setImageResource(R.drawable.page_indicator);
        currentIndex = position;
    }

}
