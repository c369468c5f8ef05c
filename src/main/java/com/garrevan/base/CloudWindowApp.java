/*
 * Sets up process-wide state at application start: storage paths, manifest meta-data copied into
 * Constants, server URLs in ServerConfig, and the Machtalk SDK, WeChat and X5 web setup. onCreate
 * looks up the current process name and decides how much to run. The main process does everything,
 * a name containing :CloudService gets the SDK but no user session or UI libraries, and a name
 * containing :remote skips the SDK and startup work. Order matters because later steps read
 * statics set by earlier ones: storage paths feed the SDK log path, meta-data picks the server,
 * and a stored server address overrides that choice. It also forces font scale 1 and tracks a mall
 * home request through mallHomeStatus and message 1045.
 */
package com.garrevan.base;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.smtt.sdk.QbSdk;
import com.garrevan.base.core.AppManager;
import com.garrevan.base.core.MessageSender;
import com.garrevan.base.data.DBUtil;
import com.garrevan.base.define.Constant;
import com.garrevan.base.define.Constants;
import com.garrevan.base.define.ServerConfig;
import com.garrevan.base.global.GlobalInit;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.LogUtil;
import com.garrevan.base.util.StartupHelper;
import com.garrevan.bean.YouZanMallHomeInfo;
import com.garrevan.garrevan.adapter.ClientMsgListener;
import com.garrevan.garrevan.manager.AppSession;
import com.garrevan.garrevan.manager.MallManager;
import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.machtalk.http.HttpCallback;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public  class CloudWindowApp extends Application {     
    private static final String TAG = CloudWindowApp.class.getSimpleName(); 
    public static boolean inForeground = false;
    public static boolean launched = false;
    public static boolean isDebugMode = false;
    public LocationHelper locationHelper;
    public YouZanMallHomeInfo mallHomeInfo;

    /**
     * Written only from the two callbacks in requestMallHomeUrl, each of which sends message 1045
     * right after setting it, so a receiver of that message can re-read the final status.
     */
    public int mallHomeStatus = 0; //  0: 正在请求 1：请求失败 2: 请求失败并需要弹出popup提示框 3:mallhomeinfo更新完毕

    /**
     * Asks MallManager for the mall home info asynchronously; both callbacks set mallHomeStatus
     * before sending message 1045.
     */
    private void requestMallHomeUrl() {

        MallManager.getMallHomeUrl(new HttpCallback<YouZanMallHomeInfo>() {
            @Override
            public void onSuccess(YouZanMallHomeInfo data) {
                LogUtil.error(TAG, "getMallHomeUrl onSuccess");


                if (data != null) {
                    try {
                        // Status 3 needs both url and clientId; a partial result, a null result or
                        // an exception from the getters counts as plain failure 1 and leaves
                        // mallHomeInfo unchanged.
                        if ((data.getUrl() != null) && (data.getClientId() != null)) {
                            mallHomeInfo = data;
                            mallHomeStatus = 3;
                        } else {
                            mallHomeStatus = 1;
                        }
                    } catch (Exception ex) {
                        mallHomeStatus = 1;
                    }
                } else {
                    mallHomeStatus = 1;
                }

                MessageSender.sendMsg(1045);

            }

            @Override
            public void onFailed(String msg) {

                // Only these exact timeout (-3003) and connection error (-3004) JSON strings map
                // to status 1; any other text, even with the same code but different spacing, maps
                // to 2.
                if ("{\"code\":\"-3003\",\"msg\":\"http请求超时\"}".equals(msg) ||
                        "{\"code\":\"-3004\",\"msg\":\"http连接异常\"}".equals(msg)) {
                    mallHomeStatus = 1;
                } else {
                    mallHomeStatus = 2;
                }
                MessageSender.sendMsg(1045);

                LogUtil.error(TAG, "getMallHomeUrl onFailed:" + msg);
            }
        });
    }

    /**
     * Scans the running processes for the given pid and returns that entry's name; returns null
     * when the list is unavailable or no entry matches, and onCreate then skips all config and SDK
     * setup.
     */
    protected String getProcessName(Context cxt, int pid) {
        ActivityManager am = (ActivityManager) cxt.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        if (runningApps == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
            if (procInfo.pid == pid) {
                return procInfo.processName;
            }
        }
        return null;
    }
    
    /**
     * 如果开启了方法数非常多apk，必须添加，否则apk无法安装到手机上。
     */
    @Override    
    protected void attachBaseContext(Context base) {        
        // MultiDex.install needs the base context that super.attachBaseContext attaches, so these
        // two calls must stay in this order.
        super.attachBaseContext(base);        
        MultiDex.install(this);    
    }

    /**
     * Any fontScale other than 1 is replaced by a default Configuration, so text sizes ignore the
     * system font setting; when fontScale is already 1 the resources are returned untouched.
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        if (res.getConfiguration().fontScale != 1) {//非默认值
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults();//设置默认
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }
        return res;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Resets the font scale through getResources before the framework passes the new
        // configuration on.
        if(newConfig.fontScale!=1)
            getResources();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        long time = System.currentTimeMillis();

        // AppContext.application, the storage paths and locationHelper are set in every process,
        // before the process-name check.
        AppContext.application = this;
        initStoragePaths();

        locationHelper = new LocationHelper(getApplicationContext());
        
        String processName = getProcessName(this, android.os.Process.myPid());
        LogUtil.info(TAG, "================CloudWindowApp Created!===================processName="+processName);

        // A null name skips everything below, leaving only the fields set above.
        if (processName != null) {
            
            AppManager.getInstance().init(this);
           
            ApplicationInfo info = null;
            try {
                info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Meta-data must be read here: the server choice below uses Constants.supportLanguage
            // and the download URLs use Constants.appId, both set by readAppMetaData.
            if (info != null) {
                readAppMetaData(info);
            }
            
            // 服务器连接地址信息初始化
            if (1 == Constants.supportLanguage) {
                ServerConfig.select(ServerConfig.defaultLanguageServer);
            } else {
                ServerConfig.select(ServerConfig.otherLanguageServer);
            }

            // An address saved in the database overrides the server selected above, and every URL
            // is rebuilt from API_ADDR; an API_ADDR of base gives baseUrl base/v1 and userUrl
            // base/v1/user.
            HashMap<String, String> addr = DBUtil.getInstance().getServerAddress();
            if (addr != null) {
                String restApi = addr.get("API_ADDR");
                String loginServer = addr.get("LOGIN_ADDR");

                ServerConfig.apiAddress = restApi;
                ServerConfig.baseUrl = ServerConfig.apiAddress + "/v1";
                ServerConfig.apiUrl = ServerConfig.apiAddress + "/v1";
                ServerConfig.serverUrl = ServerConfig.apiAddress;
                ServerConfig.userUrl = ServerConfig.baseUrl + "/user";
                ServerConfig.deviceUrl = ServerConfig.baseUrl + "/device";
                ServerConfig.appUrl = ServerConfig.baseUrl + "/app";
                ServerConfig.infoUrl = ServerConfig.baseUrl + "/info";
                ServerConfig.familyUrl = ServerConfig.baseUrl + "/family";
                ServerConfig.deviceRuleUrl = ServerConfig.baseUrl + "/deviceRule";

                //login
                ServerConfig.loginHost = loginServer.split(":")[0];
                // LOGIN_ADDR is read as host:port; a value such as h:9000 gives loginHost h on the
                // line above and loginPort 9000.
                ServerConfig.loginPort = Integer.parseInt(loginServer.split(":")[1]);
            }

            // reinit app downlaod url with localserver addr.
            Constants.appDownloadPageUrl = ServerConfig.baseUrl + "/downloadApp/page/" + Constants.appId;
            // This and the page URL above are built after the optional override, so they point at
            // whichever server baseUrl now holds.
            Constants.appDownloadUrl = ServerConfig.baseUrl + "/downloadApp/" + Constants.appId;
            
            // 远程调用服务进程名称为:remote，其余CloudService则为:CloudService，所以处理以上两种特殊进程进一步加了条件判断
            if (!processName.contains(":remote")) {            
	            // resetServer runs before init so the SDK starts against the address chosen above;
	            // the log path comes from initStoragePaths, and externalDir is passed to init.
	            MachtalkSDK.resetServer(ServerConfig.apiAddress, ServerConfig.loginHost, ServerConfig.loginPort);
	            MachtalkSDK.enableLog(false, true, 7);
	            MachtalkSDK.setLogPath(this, Constant.logDir);
	            MachtalkSDK.init(this, String.valueOf(Constants.platformId), Constants.appId, externalDir, null);
            
	            // Only the main process registers the message listener, copies the logged-in user
	            // into AppSession, registers with WeChat and starts the X5 setup.
	            if (!processName.contains(":CloudService")) {	                
	                MachtalkSDK.getMessageManager().addListener(new ClientMsgListener());
	                GlobalInit.init();
	                // Runs after GlobalInit.init and copies AppContext.loginUser field by field
	                // into AppSession.user.
	                AppSession.user.setUsername(AppContext.loginUser.getUsername());
	                AppSession.user.setLoginName(AppContext.loginUser.getLoginName());
	                AppSession.user.setPassword(AppContext.loginUser.getPassword());
	                AppSession.user.setOpenId(AppContext.loginUser.getUid());
	                AppSession.user.setType(AppContext.loginUser.getType());
	                AppSession.user.setTelephone(AppContext.loginUser.getTelephone());
	                // 微信初始化 
	                IWXAPI api = WXAPIFactory.createWXAPI(this, null);
	                api.registerApp(Constants.wxAppId);

	                // Defaults to false when the manifest has no use_youzan_mall key.
	                Constants.useYouZanMall = info.metaData.getBoolean("use_youzan_mall", false);
	                // The callback only logs whether the X5 view setup finished; core init
	                // completion is ignored.
	                QbSdk.PreInitCallback  callback=new QbSdk.PreInitCallback() {
	                    @Override
	                    public void onCoreInitFinished() {
	                    }
	                    @Override
	                    public void onViewInitFinished(boolean b) {
	                        Log.d("app", " onViewInitFinished is " + b);
	                    }
	                };
	                //初始化设置好这个环境。
	                QbSdk.initX5Environment(getApplicationContext(), callback);
	            }
	        }
            // StartupHelper runs only in the main process, whose name has neither suffix.
            if (!processName.contains(":CloudService") && !processName.contains(":remote")) {
                new StartupHelper(this).start();
            }
        }

        time = System.currentTimeMillis() - time;
        LogUtil.info(TAG, "application launch time:" + time);
        
    }
    
    @Override
    public void onTerminate() {
        LogUtil.info(TAG, "================CloudWindowApp onTerminate!===================");
        super.onTerminate();
        // destroy runs only when the name contains neither :CloudService nor :remote, so the
        // :CloudService process keeps the SDK it initialised.
        String processName = getProcessName(this, android.os.Process.myPid());
        if (processName != null) {
            boolean defaultProcess = processName.contains(":CloudService") || processName.contains(":remote");
            if (!defaultProcess) {
                MachtalkSDK.destroy();
            }
        }
    }
    
    /**
     * Bundle.getInt and getBoolean return 0 or false for absent keys, so a missing appId or
     * categoryId shows up as 0, is logged as an error, and is still stored as the string 0.
     */
    private void readAppMetaData(ApplicationInfo info) {
        // 从应用配置中读取
        int platformId = info.metaData.getInt("com.garrevan.platformId");
        int appId = info.metaData.getInt("com.garrevan.appId");
        int categoryId = info.metaData.getInt("com.garrevan.categoryId");
        String prefix = info.metaData.getString("com.category.app");
        String weatherCityCode = info.metaData.getString("ali.weather.code");
        boolean supportAp = info.metaData.getBoolean("support_ap");
        LogUtil.info(TAG, "平台ID为:" + platformId + " appId=" + appId + " 层级id=" + categoryId + " app标识=" + prefix + " supprotAp=" + supportAp);

        if (appId == 0) {
            LogUtil.error(TAG, "未配置app did，应用无法正常运行");
        }

        if (categoryId == 0) {
            LogUtil.error(TAG, "未配置category did，应用无法正常运行");
        }

        Constants.platformId = platformId;
        Constants.appId = String.valueOf(appId);
        Constants.categoryId = String.valueOf(categoryId);
        Constants.appPrefix = prefix;
        Constants.supportAp = supportAp;
        if ( !TextUtils.isEmpty(weatherCityCode) ) Constants.weatherCityCode = weatherCityCode;

        Constants.interfaceLimit = info.metaData.getBoolean("app.interface.limit" , false);
        
        String umengKey = info.metaData.getString("UMENG_APPKEY");
        String wxAppId = info.metaData.getString("wx_app_id");
        String wxAppKey = info.metaData.getString("wx_app_key");
        int qqAppId = info.metaData.getInt("qq_app_id");
        String qqAppKey = info.metaData.getString("qq_app_key");
        int sinaAppId = info.metaData.getInt("sina_app_id");
        String sinaAppKey = info.metaData.getString("sina_app_key");
        
        // umengAppKey keeps its prior value when the key is absent, while the WeChat, QQ and Sina
        // values are overwritten even with null; a missing QQ or Sina id becomes the string 0.
        if (umengKey != null)
            Constants.umengAppKey = umengKey;

        Constants.wxAppId = wxAppId;
        Constants.wxAppKey = wxAppKey;
        Constants.qqAppId = String.valueOf(qqAppId);
        Constants.qqAppKey = qqAppKey;
        Constants.sinaAppId = String.valueOf(sinaAppId);
        Constants.sinaAppKey = sinaAppKey;
        
        // A missing app.support.language defaults to 1, which makes onCreate select
        // defaultLanguageServer.
        Constants.supportLanguage = info.metaData.getInt("app.support.language" , 1);
        Constants.supportLocation = info.metaData.getBoolean("app.location" , true);

    }
    
    protected void initStoragePaths() {
        // Sets the directory tree: for example, "/storage/emulated/0" gives log directory
        // "/storage/emulated/0/garrevan/cloudWindow/log".
        externalDir = Environment.getExternalStorageDirectory().getAbsolutePath();
    	Constant.appDataDir = externalDir + File.separator + "garrevan";
        Constant.cloudWindowDir = Constant.appDataDir + File.separator + "cloudWindow";
        Constant.logDir = Constant.cloudWindowDir + File.separator + "log";
    }

    /**
     * Set by initStoragePaths and passed to MachtalkSDK.init.
     */
    protected String externalDir;
}
