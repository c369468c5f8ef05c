/*
 * Hosts the main four-tab screen: a ViewPager of home, mall, find and me fragments with matching
 * tab indicators, plus a left drawer listing device groups that is locked closed on the non-home
 * tabs. Integer-coded messages arrive through a MessageSender registered in onCreate. handleMsg
 * dispatches them to small protected handlers, which subclasses may override, that reset the tab,
 * reselect or refresh groups, show toasts and dialogs, react to auth failure and launch APK
 * installs. The selected group id lives in a private SharedPreferences file and is mirrored into
 * the group adapter and the home fragment. Lifecycle callbacks keep static state in AppContext and
 * CloudWindowApp in step, including the current context and the foreground flag that moves SDK
 * messaging between front and background.
 */
package com.garrevan.garrevan.view;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.RequiresApi;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.gyf.barlibrary.ImmersionBar;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.garrevan.base.CloudWindowApp;
import com.garrevan.base.ProductCatalog;
import com.garrevan.base.core.BaseDialog;
import com.garrevan.base.core.MessageSender;
import com.garrevan.base.data.GroupManager;
import com.garrevan.base.prefs.PrefsHelper;
import com.garrevan.base.define.Constants;
import com.garrevan.base.domain.GroupInfo;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.DialogFactory;
import com.garrevan.base.util.LogUtil;
import com.garrevan.base.util.MessageUtil;
import com.garrevan.base.util.PermissionUtil;
import com.garrevan.base.util.ToastUtil;
import com.garrevan.baseapp.R;
import com.garrevan.view.custom.IconTextView;
import com.garrevan.view.helper.DialogHelper;
import com.evvavia.view.FindFragment;
import com.evvavia.view.MallFragment;
import com.garrevan.garrevan.adapter.DeviceDataManager;
import com.garrevan.garrevan.adapter.PageConstants;
import com.garrevan.garrevan.app.AppInitializer;
import com.garrevan.garrevan.manager.AppSession;
import com.garrevan.garrevan.service.DeviceService;
import com.garrevan.garrevan.service.UpdateService;
import com.garrevan.garrevan.view.scene.SmartSceneListActivity;
import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.machtalk.bean.export.User;
import com.ixritec.machtalk.bean.export.WXAccessTokenInfo;
import com.ixritec.machtalk.http.HttpCallback;
import com.ixritec.machtalk.http.core.FileDownload;
import com.ixritec.machtalk.util.export.Constant;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, ViewPager.OnPageChangeListener {
    /**
     * Tab indices double as ViewPager positions and as indexes into fragments, tabIndicators and
     * tabIcons, so all four lists must keep this order.
     */
    public static int homeTabIndex = 0;
    public static int mallTabIndex = 1;
    public static int findTabIndex = 2;
    public static int meTabIndex = 3;
    /**
     * Static, so it is shared by every instance of this screen. onPageSelected, onClick,
     * initIndicators and resetToHomeTab update it, and onKeyDown, onClick and the
     * reset-if-not-home handlers read it.
     */
    public static int currentTab = homeTabIndex;
    /**
     * Base icon per tab, indexed by tab index; resetIndicators restores each indicator from here,
     * so it needs at least as many entries as tabIndicators.
     */
    public static int[] tabIcons = new int[]{
            R.drawable.ic_menu_home,
            R.drawable.ic_menu_mall,
            R.drawable.ic_menu_find,
            R.drawable.ic_menu_me
    };
    private final String tag = MainActivity.class.getSimpleName();
    protected ViewPager viewPager;
    protected FragmentPagerAdapter pagerAdapter;
    /**
     * Filled once by initFragments; the pager adapter hands out these exact instances, and
     * onKeyDown indexes it with currentTab.
     */
    protected List<BaseFragment> fragments = new ArrayList<>();
    protected List<IconTextView> tabIndicators = new ArrayList<>();
    protected HomeFragment homeFragment;
    protected BaseFragment mallFragment;
    protected BaseFragment findFragment;
    protected MeFragment meFragment;
    public DrawerLayout drawerLayout;
    protected View leftMenu;
    /**
     * Holds the key "curGroupId". The value 0 is written whenever the screen falls back to no
     * selected group: the home fragment gets a null group and the default title.
     */
    private static final String GROUP_PREFS_NAME = "curGroup";
    protected SharedPreferences groupPrefs;
    protected ListView groupListView;
    protected RelativeLayout noGroupLayout;
    protected GroupListAdapter groupAdapter;
    protected Resources resources;
    /**
     * Static flag read by onGroupEdited. The success toast appears only while it is set, and it is
     * cleared after one toast.
     */
    public static boolean groupEditPending = false;
    /**
     * Set by message 1039. installDownloadedApk clears it after launching the installer, or when
     * install permission is missing on a non-forced install. A forced install that lacks
     * permission keeps it for the retry in onResume.
     */
    private String upgradeApkPath;
    /**
     * Only the most recent dialog from showDialog is kept, so closeDialog dismisses that one
     * alone.
     */
    private BaseDialog dialog;
    /**
     * Filled from the token info in message 1041, cleared by 9025, and read by handleUserInfo to
     * fetch the third-party avatar.
     */
    public String avatarUrl;
    protected ImmersionBar immersionBar;
    protected ImageView msgFlagView;
    /**
     * Adapter position 0 is the no-group entry; every other position maps to a group from the
     * adapter. Prefs and selection change only when homeFragment exists, but the list refresh and
     * drawer close happen in every case.
     */
    private AdapterView.OnItemClickListener groupClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (null != homeFragment) {
                if (position == 0) {
                    homeFragment.showGroup(null, true);
                    homeFragment.setTitle(getString(R.string.title_yuulink));
                    // Persisting the id lets refreshGroupSelection restore the same choice later,
                    // for example on the next onCreate.
                    groupPrefs.edit().putInt("curGroupId", 0).apply();
                    groupAdapter.setSelectedGroupId(0);
                } else {
                    homeFragment.showGroup(groupAdapter.getItem(position), true);
                    homeFragment.setTitle(groupAdapter.getItem(position).getName());
                    groupPrefs.edit().putInt("curGroupId", groupAdapter.getItem(position).getId()).apply();
                    groupAdapter.setSelectedGroupId(groupAdapter.getItem(position).getId());
                }
            }
            groupAdapter.notifyDataSetChanged();
            MainActivity.this.drawerLayout.closeDrawer(Gravity.LEFT);
        }
    };
    /**
     * While registered (addSelf in onCreate, removeSelf in onDestroy), every message is passed to
     * handleMsg. Returning true marks it handled.
     */
    private MessageSender handler = new MessageSender(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            handleMsg(msg);
            return true;
        }
    });
    /**
     * Acts only for login types other than NORMAL. Two independent steps follow: a one-time prompt
     * to register when the account has no telephone, and an avatar upload when the account has no
     * avatar but a third-party URL was captured.
     */
    private void handleUserInfo(Message msg) {
        if (AppSession.user.getType() != Constant.USER_LOGIN_TYPE.NORMAL) {
            User user = (User) msg.obj;
            if (user != null) {
                if (user.getTelephone() == null) {
                    // The flag key includes the login name and defaults to true. It is written
                    // false before the register screen opens, so each login name sees the prompt
                    // once.
                    if (PrefsHelper.getBoolean("wxFirstLogin" + AppSession.user.getLoginName(), true)) {
                        PrefsHelper.putBooleans(new String[]{"wxFirstLogin" + AppSession.user.getLoginName()}, new Boolean[]{false});
                        Intent intent = PageConstants.newActionIntent("app_register");
                        intent.putExtra("showSkipBt", true);
                        intent.putExtra("oper_type", 4);
                        startActivity(intent);
                    }
                }
                if (user.getAvatar() == null && avatarUrl != null) {
                    HttpCallback<FileDownload> callback = new HttpCallback<FileDownload>() {
                        @Override
                        public void onFailed(String error) {
                            LogUtil.error(tag, "上传第三方平台头像失败:" + error);
                        }

                        @Override
                        public void onSuccess(FileDownload response) {
                            // The image is decoded, re-encoded as JPEG at quality 60, and dropped
                            // if it is over 100 * 1024 = 102400 bytes. Any exception, including a
                            // null bitmap when the download isn't an image, ends in onFailed and
                            // is only logged.
                            try {
                                InputStream inputStream = response.getInputStream();
                                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);
                                byte[] data = baos.toByteArray();
                                if (data.length > 100 * 1024) {
                                    LogUtil.error(tag, "上传第三方平台头像错误,大于100k");
                                    return;
                                }
                                // Base64.DEFAULT inserts line breaks into the encoded text; the
                                // string is stored as produced.
                                String base64 = android.util.Base64.encodeToString(data, android.util.Base64.DEFAULT);
                                DeviceDataManager.saveBase64("faceImage.png", base64);
                            } catch (Exception e) {
                                e.printStackTrace();
                                onFailed("file download fail");
                            }
                        }
                    };
                    MachtalkSDK.getRequestManager().downloadFile(avatarUrl, callback);
                }
            }
        }
    }

    /**
     * The View argument is unused. Signed-in users go to the group-name editor, others to login,
     * and the drawer closes in both cases.
     */
    public void addGroup(View v) {
        if (AppSession.isLoggedIn()) {
            Intent intent = PageConstants.newActionIntent("app_edit_group_name");
            startActivity(intent);
        } else {
            startActivity(PageConstants.newActionIntent("app_login"));
        }
        drawerLayout.closeDrawer(Gravity.LEFT);
    }

    protected void showToast(Message msg) {
        ToastUtil.showToast((String) msg.obj);
    }

    /**
     * The message's int is passed to GroupManager.getGroup. The stored id, adapter selection,
     * adapter data and home fragment are then all moved to that group.
     */
    protected void selectGroup(Message msg) {
        int index = (int) msg.obj;
        GroupInfo group = GroupManager.getInstance().getGroup(index);
        updateGroupListVisibility();
        groupPrefs.edit().putInt("curGroupId", group.getId()).apply();
        groupAdapter.setSelectedGroupId(group.getId());
        groupAdapter.setGroups(GroupManager.getInstance().getGroups());
        homeFragment.showGroup(group, true);
        homeFragment.setTitle(group.getName());
    }

    public void closeDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Behaves the same as closeDialogIfPending: it closes only while AppContext.dialogPending is
     * set.
     */
    protected void dismissDialogOnMessage(Message msg) {
        closeDialogIfPending(msg);
    }

    protected void showNotice(Message msg) {
        ToastUtil.showToast((String) msg.obj);
    }

    /**
     * Storing 0 before refreshGroupSelection matters, because that method re-reads the stored id.
     * It then finds no group and shows the home view with the default title. Deleting a group that
     * isn't selected leaves the selection alone.
     */
    protected void onGroupDeleted(Message msg) {
        int groupId = (int) msg.obj;
        if (groupId == groupAdapter.getSelectedGroupId()) {
            // reset to home group.
            groupPrefs.edit().putInt("curGroupId", 0).apply();
            refreshGroupSelection(true);
        }
        updateGroupListVisibility();
        groupAdapter.setGroups(GroupManager.getInstance().getGroups());
        ToastUtil.showToast(this, R.string.tip_delete_group_success);

    }

    /**
     * Unconditional reset to the no-group home view on the home tab. resetToHomeIfNotHome does the
     * same only when another tab is shown.
     */
    protected void resetToHomeGroup(Message msg) {
        homeFragment.showGroup(null, true);
        homeFragment.setTitle(getString(R.string.title_yuulink));
        groupPrefs.edit().putInt("curGroupId", 0).apply();
        groupAdapter.setSelectedGroupId(0);
        resetToHomeTab();
    }

    protected void resetToHomeIfNotHome(Message msg) {
        if (currentTab != homeTabIndex) {
            homeFragment.showGroup(null, true);
            homeFragment.setTitle(getString(R.string.title_yuulink));
            groupPrefs.edit().putInt("curGroupId", 0).apply();
            groupAdapter.setSelectedGroupId(0);
            resetToHomeTab();
        }
    }

    /**
     * msg.what picks the handler. Codes with no case go to onDefaultMessage, which subclasses can
     * override. Cases 2044, 2046, 2042 and 2090 all toast msg.obj as a String, so their senders
     * must pass a String.
     */
    protected void handleMsg(Message msg) {
        switch (msg.what) {
            case 2003:
                refreshGroups(msg);
                break;
            case 3003:
                refreshHomeTab(msg);
                break;
            case 2045:
                onGroupDeleted(msg);
                break;
            case 1021:
                onGroupsCleared(msg);
                break;
            case 1009:
                onAuthFailed(msg);
                break;
            case 2044:
                showTip(msg);
                break;
            case 2046:
                showNotice(msg);
                break;
            case 2042:
                showToast(msg);
                break;
            case 2090:
                ToastUtil.showToast((String) msg.obj);
                break;
            case 1011:
                dismissDialogOnMessage(msg);
                break;
            case 1038:
                showLoginWaitingDialog(msg);
                break;
            case 1007:
                dismissDialog(msg);
                break;
            case 1010:
                closeDialogIfPending(msg);
                break;
            case 1001:
                handleRelogin(msg);
                break;
            case 2041:
                selectGroup(msg);
                break;
            case 3014:
                resetToHomeGroup(msg);
                break;
            case 3022:
                resetToHomeIfNotHome(msg);
                break;
            case 3032:
                onDeviceRemoved(msg);
                break;
            case 1019:
                resetTabIfNotHome(msg);
                break;
            case 2043:
                onGroupEdited(msg);
                break;
            case 1039:
                // The new path triggers a forced install. UpdateService is stopped in every 1039
                // case, even when the path is null.
                upgradeApkPath = (String) msg.obj;
                LogUtil.debug(tag, "upgradeApkPath:" + upgradeApkPath);
                if (upgradeApkPath != null) {
                    installDownloadedApk(true);
                }
                Intent intent = new Intent(MainActivity.this, UpdateService.class);
                stopService(intent);
                break;
            case 1040:
                // Non-forced install, attempted only if an earlier 1039 left a path that hasn't
                // been consumed.
                if (upgradeApkPath != null) {
                    installDownloadedApk(false);
                }
                break;
            case 1041:
                // A token without a head image URL keeps any URL captured earlier.
                if (msg.obj instanceof WXAccessTokenInfo) {
                    WXAccessTokenInfo wxAccessTokenInfo = (WXAccessTokenInfo) msg.obj;
                    if (wxAccessTokenInfo.getHeadimgurl() != null) {
                        avatarUrl = wxAccessTokenInfo.getHeadimgurl();
                    }
                }
                break;
            case 1003:
                handleUserInfo(msg);
                break;
            case 9017:
                updateMsgFlag();
                break;
            case 9025:
                avatarUrl = null;
                break;
            case 10049:
                // 如果当前界面已经是智能场景页面,再次点击不执行跳转
                Object object = msg.obj;
                // The scene list opens only when the payload is an Integer equal to the message's
                // own code.
                if (object instanceof Integer) {
                    if ((Integer) object == msg.what && !(AppContext.context instanceof SmartSceneListActivity)) {
                        Intent newSceneIntent = PageConstants.newActionIntent("app_smart_scene_list_new");
                        newSceneIntent.putExtra("jumpRecord", true);
                        startActivity(newSceneIntent);

                    }
                }
                break;
            default:
                onDefaultMessage(msg);
                break;
        }
    }

    /**
     * The payload must be a JSONObject. optString yields an empty string when "did" is absent. The
     * reset happens only if DeviceService still knows that device when the message is handled.
     */
    protected void onDeviceRemoved(Message msg) {
        if (msg.obj instanceof JSONObject) {
            JSONObject obj = (JSONObject) msg.obj;
            DeviceService deviceService = DeviceService.getInstance();
            if (deviceService.getDevice(obj.optString("did")) != null) {
                homeFragment.showGroup(null, true);
                homeFragment.setTitle(getString(R.string.title_yuulink));
                groupPrefs.edit().putInt("curGroupId", 0).apply();
                groupAdapter.setSelectedGroupId(0);
                resetToHomeTab();
            }
        }
    }

    /**
     * msg is unused; any message routed here fully resets to the home tab.
     */
    protected void refreshHomeTab(Message msg) {
        resetToHomeTab();
    }

    /**
     * refreshGroupSelection re-reads the stored id, so a group that has vanished from GroupManager
     * falls back to the no-group view.
     */
    protected void refreshGroups(Message msg) {
        refreshGroupSelection(true);
        updateGroupListVisibility();
        groupAdapter.setGroups(GroupManager.getInstance().getGroups());
    }

    /**
     * Order matters. Once the id is reset to 0 and GroupManager is cleared, refreshGroupSelection
     * finds no group, selects 0 and sets the default title. The visibility check then shows the
     * no-group layout, and the adapter gets the emptied list.
     */
    protected void onGroupsCleared(Message msg) {
        homeFragment.showGroup(null, true);
        groupPrefs.edit().putInt("curGroupId", 0).apply();
        GroupManager.getInstance().clear();
        refreshGroupSelection(true);
        updateGroupListVisibility();
        groupAdapter.setGroups(GroupManager.getInstance().getGroups());
    }

    /**
     * Skipped when the current context is already LoginActivity. Otherwise the token becomes an
     * empty string, SDK connections are dropped and login opens. Then code 1001 is posted, which
     * handleMsg routes to handleRelogin and so to onGroupsCleared.
     */
    protected void onAuthFailed(Message msg) {
        LogUtil.info(tag, "授权失败");
        if (!(AppContext.context instanceof LoginActivity)) {
            AppSession.setToken("");
            MachtalkSDK.getMessageManager().disconnectAllConnections();
            Intent intent = PageConstants.newActionIntent("app_login");
            startActivity(intent);
            MessageSender.sendMsg(1001, msg);
        }
    }

    protected void dismissDialog(Message msg) {
        closeDialog();
    }

    /**
     * AppContext.dialogPending is cleared by the dismiss listener set in showLoginWaitingDialog.
     */
    protected void closeDialogIfPending(Message msg) {
        if (AppContext.dialogPending) {
            closeDialog();
        }
    }

    @Override
    public void onClick(View v) {
        // Clicking loading_fail does not change tabs, so the current highlight is kept.
        if (v.getId() != R.id.loading_fail) {
            resetIndicators();
        }
        int id = v.getId();
        if (id == R.id.indicator_home) {
            currentTab = homeTabIndex;
            resetToHomeTab();
            homeFragment.onHomeTabClick();
        } else if (id == R.id.indicator_mall) {
            // A second tap on the mall tab while it is shown posts 9019 instead of changing pages.
            if (currentTab == mallTabIndex) {
                MessageSender.sendMsg(9019);
            }
            currentTab = mallTabIndex;
            tabIndicators.get(currentTab).setIconAlpha(1.0f);
            viewPager.setCurrentItem(mallTabIndex, false);
            // Each non-home tab locks the drawer closed; only resetToHomeTab and onPageScrolled at
            // position 0 unlock it.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else if (id == R.id.indicator_find) {
            currentTab = findTabIndex;
            tabIndicators.get(currentTab).setIconAlpha(1.0f);
            viewPager.setCurrentItem(findTabIndex, false);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else if (id == R.id.indicator_me) {
            currentTab = meTabIndex;
            tabIndicators.get(currentTab).setIconAlpha(1.0f);
            viewPager.setCurrentItem(meTabIndex, false);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else if (id == R.id.loading_fail) {
            drawerLayout.closeDrawer(leftMenu);
            if (!AppSession.isLoggedIn()) {
                startActivity(PageConstants.newActionIntent("app_login"));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to this activity on devices of one
        // brand.
        if (Build.BRAND.equalsIgnoreCase("meizu")) {
            setTheme(R.style.AppThemeActivityChangeNoAnimation);
        }
        AppContext.activityCreating = true;
        // No saved fragments are restored: the pager shows the tab fragments that initFragments
        // builds, which this screen's fields hold.
        super.onCreate(null);
        // onSaveInstanceState always stores reInit, so every recreation from saved state re-runs
        // AppInitializer. The process exits if that fails.
        if (savedInstanceState != null && savedInstanceState.getBoolean("reInit", false)) {
            LogUtil.info(tag, "onCreate reInit");
            if (!AppInitializer.init(Constants.APP_KEY, Constants.PRODUCT_ID)) {
                LogUtil.error(tag, "应用程序初始化失败！");
                System.exit(0);
            }
            DialogHelper.show(this);
        }
        if (AppContext.useImmersionBar) {
            immersionBar = ImmersionBar.with(this);
            immersionBar.init();
        }
        // Views must exist before findViewById and initFragments, whose initIndicators looks up
        // the tab views.
        setContentView(getLayoutId());
        handler.addSelf(handler);

        groupPrefs = getSharedPreferences(GROUP_PREFS_NAME, MODE_PRIVATE);
        viewPager = findViewById(R.id.id_viewpager);
        groupListView = findViewById(R.id.group_list);
        noGroupLayout = findViewById(R.id.no_group_layout);
        drawerLayout = findViewById(R.id.drawer_layout);
        leftMenu = findViewById(R.id.left_menu);
        msgFlagView = findViewById(R.id.iv_msg_flag);
        initFragments();
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);
        // A limit of 3 with four pages keeps every page alive: from page 0, pages 1 to 3 are all
        // within reach.
        viewPager.setOffscreenPageLimit(3);
        resources = getResources();
        updateGroupListVisibility();
        // The adapter is built after initFragments because setHomeFragment needs homeFragment.
        // refreshGroupSelection(false) needs both and uses initTitle instead of setTitle.
        groupAdapter = new GroupListAdapter(this, GroupManager.getInstance().getGroups());
        groupAdapter.setHomeFragment(homeFragment);
        refreshGroupSelection(false);
        groupListView.setAdapter(groupAdapter);
        groupListView.setOnItemClickListener(groupClickListener);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!PermissionUtil.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                PermissionUtil.requestLocationPermission(this);
            }
        }
        // One-shot flag: it is cleared right after login is launched, so the next onCreate won't
        // open login again.
        if (AppContext.needLogin) {
            Intent intent = PageConstants.newActionIntent("app_login");
            startActivity(intent);
            AppContext.needLogin = false;
        }
        if (!PermissionUtil.hasPermission(this, Manifest.permission.READ_PHONE_STATE)) {
            PermissionUtil.requestPermission(this,Manifest.permission.READ_PHONE_STATE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DialogHelper.dismiss();
        handler.removeSelf(handler);
        // onResume sets AppContext.context to this activity; pointing it back at the application
        // context keeps it off a destroyed activity.
        AppContext.context = getApplicationContext();
        if (immersionBar != null) {
            immersionBar.destroy();
        }
        // A fresh WX API object is created only to call unregisterApp.
        IWXAPI api = WXAPIFactory.createWXAPI(this, null);
        api.unregisterApp();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open drawer. Otherwise the current fragment may consume it through
        // handleBack. If it doesn't, or currentTab is out of range, SDK messaging goes to the
        // background and the activity finishes. Back always returns true.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (drawerLayout.isDrawerOpen(leftMenu)) {
                drawerLayout.closeDrawer(leftMenu);
                return true;
            } else {
                boolean backFlag = true;
                if (currentTab < 0 || currentTab >= fragments.size() ||
                        !fragments.get(currentTab).handleBack()) {
                    backFlag = false;
                }
                if (!backFlag) {
                    MachtalkSDK.getMessageManager().runInBackGroud();
                    finish();
                }
                return true;
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Crossfades the two indicators around the scroll. For example, position 0 with offset 0.3
        // gives home alpha 0.7 and mall alpha 0.3. position + 1 exists because a positive offset
        // never occurs on the last page.
        if (positionOffset > 0) {
            IconTextView left = tabIndicators.get(position);
            IconTextView right = tabIndicators.get(position + 1);

            left.setIconAlpha(1 - positionOffset);
            right.setIconAlpha(positionOffset);
        }
        // position is the left-hand page, so the drawer stays unlocked throughout a swipe between
        // home and mall.
        if (position == homeTabIndex) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    @Override
    public void onPageSelected(int position) {
        currentTab = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * No local refresh happens; code 2029 is only posted for whoever handles it.
     */
    @Override
    public void onRefresh() {
        MessageSender.sendMsg(2029);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result (a cancelled request) returns without asking for phone state. Otherwise
        // 10037 is posted on grant, and in either case phone state is requested if it is still
        // missing.
        if (requestCode == 4) {
            if (grantResults == null || grantResults.length == 0) {
                return;
            }
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                LogUtil.info(tag, "获取到读取位置信息权限");
                MessageSender.sendMsg(10037);
                if (!PermissionUtil.hasPermission(this, Manifest.permission.READ_PHONE_STATE)) {
                    PermissionUtil.requestPermission(this,Manifest.permission.READ_PHONE_STATE);
                }
            } else {
                if (!PermissionUtil.hasPermission(this, Manifest.permission.READ_PHONE_STATE)) {
                    PermissionUtil.requestPermission(this,Manifest.permission.READ_PHONE_STATE);
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Other code reads AppContext.context: onAuthFailed and the 10049 case test its type, and
        // installDownloadedApk uses it for the package manager and FileProvider.
        AppContext.context = this;
        if (ProductCatalog.getInstance().getProductId() == null) {
            ProductCatalog.getInstance().setProductId(Constants.PRODUCT_ID);
        }

        // onStop clears inForeground when the app leaves the foreground, so this block runs once
        // per return. It moves SDK messaging back to the front and retries any install that was
        // waiting for permission.
        if (!CloudWindowApp.inForeground) {
            CloudWindowApp.inForeground = true;
            MachtalkSDK.getMessageManager().runInFront();
            if (AppContext.waitingInstallPermission) {
                AppContext.waitingInstallPermission = false;
                // A non-forced retry: if permission is still missing, the pending path is dropped.
                installDownloadedApk(false);
            }
        }
        if (CloudWindowApp.isDebugMode) {
            MachtalkSDK.getMessageManager().queryAllDevStatus();
        }
        updateMsgFlag();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogUtil.info(tag, "onSaveInstanceState");
        // Marker read by onCreate to detect recreation from saved state.
        outState.putBoolean("reInit", true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The flag clears only when the whole app has left the foreground, so switching between
        // the app's own screens does not trigger onResume's return block.
        if (!ToastUtil.isAppOnForeground(this)) {
            CloudWindowApp.inForeground = false;
            MachtalkSDK.getMessageManager().recordRunningStatus(true);
        }
    }

    protected void showTip(Message msg) {
        ToastUtil.showToast((String) msg.obj);
    }

    /**
     * The home fragment is refreshed only when the edited group is the selected one; the adapter
     * list is refreshed in every case.
     */
    protected void onGroupEdited(Message msg) {
        int groupId = (int) msg.obj;
        GroupInfo group = GroupManager.getInstance().getGroup(groupId);
        if (group != null && group.getId() == groupAdapter.getSelectedGroupId()) {
            homeFragment.setTitle(group.getName());
            homeFragment.showGroup(group, true);
        }
        groupAdapter.setGroups(GroupManager.getInstance().getGroups());
        if (groupEditPending) {
            groupEditPending = false;
            ToastUtil.showToast(this, R.string.tip_edit_group_success);
        }
    }

    protected void showLoginWaitingDialog(Message msg) {
        // Auto-closes after 30 of the dialog's time units and does not exit the app. The listener
        // below clears dialogPending on any dismissal.
        showDialog(getString(R.string.tip_login_waiting), 30, false);
        dialog.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                AppContext.dialogPending = false;
            }
        });
    }

    protected void handleRelogin(Message msg) {
        onGroupsCleared(msg);
    }

    public void showDialog(String msg) {
        dialog = DialogFactory.getInstance(this);
        dialog.setMessage(msg);
        dialog.show();
    }

    /**
     * autoEndTime and endApp are passed straight to the dialog; the dialog field is replaced
     * before show.
     */
    public void showDialog(String msg, int autoEndTime, boolean endApp) {
        dialog = DialogFactory.getInstance(this);
        dialog.setMessage(msg);
        dialog.setAutoCloseTime(autoEndTime);
        dialog.setExitApp(endApp);
        dialog.show();
    }

    /**
     * Unlike onGroupsCleared, this leaves the stored id, the adapter and the home fragment
     * unchanged and only swaps the two views.
     */
    public void clearGroups() {
        GroupManager.getInstance().clear();
        noGroupLayout.setVisibility(View.VISIBLE);
        groupListView.setVisibility(View.GONE);
    }

    protected void resetTabIfNotHome(Message msg) {
        if (currentTab != homeTabIndex) {
            resetToHomeTab();
        }
    }

    /**
     * The stored id (default 0) is looked up in GroupManager. For example, with 7 stored and group
     * 7 gone, the lookup gives null, the adapter selects 0, the title becomes the default and
     * showGroup gets null; the stored 7 is not rewritten here. needResetHome picks setTitle over
     * initTitle and is passed through to showGroup.
     */
    protected void refreshGroupSelection(boolean needResetHome) {
        GroupInfo group = GroupManager.getInstance().getGroup(groupPrefs.getInt("curGroupId", 0));
        if (group == null) {
            groupAdapter.setSelectedGroupId(0);
            if (needResetHome) {
                homeFragment.setTitle(getString(R.string.title_yuulink));
            } else {
                homeFragment.initTitle(getString(R.string.title_yuulink));
            }
        } else {
            groupAdapter.setSelectedGroupId(groupPrefs.getInt("curGroupId", 0));
            if (needResetHome) {
                homeFragment.setTitle(group.getName());
            } else {
                homeFragment.initTitle(group.getName());
            }
        }
        homeFragment.showGroup(group, needResetHome);
    }

    /**
     * 关闭左边菜单
     */
    public void closeLeftMenu() {
        drawerLayout.closeDrawer(Gravity.LEFT);
    }

    /**
     * Subclasses may swap the layout, but it must contain every id looked up in onCreate and
     * initIndicators.
     */
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    /**
     * The order of the add calls defines the tab indices. The adapter returns these prebuilt
     * instances rather than creating fragments on demand.
     */
    protected void initFragments() {
        homeFragment = new HomeFragment();
        mallFragment = new MallFragment();
        findFragment = new FindFragment();
        meFragment = new MeFragment();
        fragments.add(homeFragment);
        fragments.add(mallFragment);
        fragments.add(findFragment);
        fragments.add(meFragment);
        pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }
        };
        initIndicators();
    }

    /**
     * Indicators are added in tab-index order so tabIndicators.get(currentTab) matches the page.
     * Home starts highlighted and currentTab is reset to match.
     */
    protected void initIndicators() {
        IconTextView homeIndicator = findViewById(R.id.indicator_home);
        IconTextView mallIndicator = findViewById(R.id.indicator_mall);
        IconTextView findIndicator = findViewById(R.id.indicator_find);
        IconTextView meIndicator = findViewById(R.id.indicator_me);
        tabIndicators.add(homeIndicator);
        tabIndicators.add(mallIndicator);
        tabIndicators.add(findIndicator);
        tabIndicators.add(meIndicator);
        homeIndicator.setOnClickListener(this);
        mallIndicator.setOnClickListener(this);
        findIndicator.setOnClickListener(this);
        meIndicator.setOnClickListener(this);
        homeIndicator.setIconAlpha(1f);
        currentTab = homeTabIndex;
    }

    /**
     * Dims every indicator to alpha 0 and restores its base icon from tabIcons; callers then raise
     * the chosen tab to alpha 1.
     */
    protected void resetIndicators() {
        for (int i = 0; i < tabIndicators.size(); i++) {
            tabIndicators.get(i).setIconAlpha(0);
            tabIndicators.get(i).setIcon(tabIcons[i]);
        }
    }

    /**
     * Switches the pager without animation, unlocks the drawer and tells the home fragment it is
     * shown, so every reset path ends in the same state.
     */
    protected void resetToHomeTab() {
        currentTab = homeTabIndex;
        resetIndicators();
        tabIndicators.get(homeTabIndex).setIconAlpha(1f);
        viewPager.setCurrentItem(homeTabIndex, false);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        homeFragment.onHomeTabShown();
    }

    /**
     * Empty hook for codes handleMsg does not list.
     */
    protected void onDefaultMessage(Message msg) {
    }

    protected void updateMsgFlag() {
        // The dot shows only when the user is logged in and the "typeOfficial" unread count is
        // above 0.
        if (AppSession.isLoggedIn() && MessageUtil.getUnreadCount("typeOfficial") > 0) {
            msgFlagView.setVisibility(View.VISIBLE);
        } else {
            msgFlagView.setVisibility(View.GONE);
        }
    }

    private void installDownloadedApk(boolean isForceUpdate) {
        // On Android O and later, install permission is checked first. A forced install opens the
        // settings and keeps the path for the onResume retry. A non-forced one drops the path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean hasInstallPermission = AppContext.context.getPackageManager().canRequestPackageInstalls();
            LogUtil.debug(tag, "onDownloadAPKSuccess hasInstallPermission:" + hasInstallPermission);
            if (!hasInstallPermission) {
                if (isForceUpdate) {
                    openUnknownSourceSettings();
                } else {
                    upgradeApkPath = null;
                }
                return;
            }
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // On Android N and later a FileProvider content URI with authority packageName +
        // ".fileProvider" and a read grant is used; earlier versions get a plain file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setDataAndType(FileProvider.getUriForFile(AppContext.context,this.getPackageName() + ".fileProvider",new File(upgradeApkPath)), "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }else {
            intent.setDataAndType(Uri.fromFile(new File(upgradeApkPath)), "application/vnd.android.package-archive");
        }
        LogUtil.debug(tag, "onDownloadAPKSuccess startActivity");
        startActivity(intent);
        // Clearing the path after launch stops a later 1040 or onResume retry from reinstalling
        // the same file.
        upgradeApkPath = null;
    }

    private void updateGroupListVisibility() {
        if (GroupManager.getInstance().getGroups().size() == 0) {
            noGroupLayout.setVisibility(View.VISIBLE);
            groupListView.setVisibility(View.GONE);
        } else {
            noGroupLayout.setVisibility(View.GONE);
            groupListView.setVisibility(View.VISIBLE);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void openUnknownSourceSettings() {
        // The package: URI opens the unknown-sources setting for this app only.
        // waitingInstallPermission tells onResume to retry once the user returns.
        Uri packageNameUri = Uri.parse("package:" + getPackageName());
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageNameUri);
        startActivity(intent);
        AppContext.waitingInstallPermission = true;
    }

    public void openLeftMenu() {
        drawerLayout.openDrawer(Gravity.LEFT);
    }

    public HomeFragment getHomeFragment() {
        return homeFragment;
    }
}
