/*
 * Exposes device actions and data to a device panel page running in a WebView; each public method
 * marked @JavascriptInterface can be called from page script. Most actions look up the bound
 * device through DeviceService and stop with a log line when it is absent. For a virtual device
 * they show a toast instead of acting, and otherwise they pass an integer message code to
 * MessageSender. Menu commands go straight to the Machtalk SDK, while opt writes attributes either
 * to a real device or locally for a virtual one. httpReq performs a server request and returns its
 * JSON text to the page, retrying network failures in handleResponse.
 */
package com.garrevan.base;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.garrevan.base.core.MessageSender;
import com.garrevan.base.data.DBUtil;
import com.garrevan.base.define.ServerConfig;
import com.garrevan.base.domain.DeviceInfo;
import com.garrevan.base.http.AsyncURLRequest;
import com.garrevan.base.prefs.PrefUtil;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.HttpUtil;
import com.garrevan.base.util.LogUtil;
import com.garrevan.base.util.ToastUtil;
import com.garrevan.baseapp.R;
import com.garrevan.view.device.DeviceViewUpdater;
import com.garrevan.view.guess.GuessHelper;
import com.garrevan.garrevan.manager.AppSession;
import com.garrevan.garrevan.adapter.PageConstants;
import com.garrevan.garrevan.service.DeviceService;
import com.garrevan.garrevan.view.BaseActivity;
import com.garrevan.garrevan.view.WebViewActivity;
import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.machtalk.socket.message.MenuMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceJsBridge {
    
    private static final String TAG = DeviceJsBridge.class.getSimpleName();
	
    /**
     * The device every call acts on, fixed at construction; menu commands and message payloads
     * carry it unchanged.
     */
    private String deviceId = null;
	/**
	 * Used to start pages from openURL and to reach the UI thread in showToast, since bridge calls
	 * arrive on a WebView background thread rather than the UI thread.
	 */
	private Activity activity = null;
	public DeviceJsBridge(String deviceId,Activity activity) {
		this.deviceId = deviceId;
		this.activity = activity;
	}
	
	@JavascriptInterface
	public String getWeather() {
		// Returns whatever is cached under the "weather" preference, or null when nothing is
		// stored.
		return PrefUtil.getString("weather", null);
	}
	
	@JavascriptInterface
	public void updateWifi(){
		
		DeviceInfo deviceInfo = DeviceService.getInstance().getDevice(deviceId);
		if(null == deviceInfo) {
			LogUtil.error(TAG, "未找到设备");
			return;
		}
		// A virtual device only gets a toast, and the same guard repeats in the other device
		// actions; the empty tip makes showToast fall back to the virtual_device_no_opera string
		// resource.
		if (deviceInfo.isVirtual()) {
			showToast("");
			return;
		}
		MessageSender.sendMsg(2037);
	}
	
	@JavascriptInterface
	public void upgrade(){
		
		DeviceInfo deviceInfo = DeviceService.getInstance().getDevice(deviceId);
		if(null == deviceInfo) {
			LogUtil.error(TAG, "未找到设备");
			return;
		}
		if (deviceInfo.isVirtual()) {
			showToast("");
			return;
		}
		MessageSender.sendMsg(2038);
	}
	
	@JavascriptInterface
	public void deleteDevice(){
		
		DeviceInfo deviceInfo = DeviceService.getInstance().getDevice(deviceId);
		if(null == deviceInfo) {
			LogUtil.error(TAG, "未找到设备");
			return;
		}
		if (deviceInfo.isVirtual()) {
			showToast("");
			return;
		}
		
		MessageSender.sendMsg(2036);
	}
	
	@JavascriptInterface
	public void editName(){
		
		DeviceInfo deviceInfo = DeviceService.getInstance().getDevice(deviceId);
		if(null == deviceInfo) {
			LogUtil.error(TAG, "未找到设备");
			return;
		}
		if (deviceInfo.isVirtual()) {
			showToast("");
			return;
		}
		
		MessageSender.sendMsg(2035);
	}

    @JavascriptInterface
    public void menuStart() {
        // Unlike the actions above, menu commands skip the device lookup and the virtual check, so
        // they are sent even for an unknown or virtual device.
        MenuMessage msg = new MenuMessage(deviceId);
        msg.setCmd("actsStart");
        MachtalkSDK.getMessageManager().sendMsg(msg);
    }

    @JavascriptInterface
    public void menuPause() {
        MenuMessage msg = new MenuMessage(deviceId);
        msg.setCmd("actsPause");
        MachtalkSDK.getMessageManager().sendMsg(msg);
    }

    @JavascriptInterface
    public void menuStop() {
        MenuMessage msg = new MenuMessage(deviceId);
        msg.setCmd("actsStop");
        MachtalkSDK.getMessageManager().sendMsg(msg);
    }

    @JavascriptInterface
    public void menuNextStep(String step) {
        MenuMessage msg = new MenuMessage(deviceId);
        msg.setCmd("actsStep");
        // The step string from the page is forwarded to the message as is.
        msg.setStep(step);
        MachtalkSDK.getMessageManager().sendMsg(msg);
    }

	@JavascriptInterface
	public String getDeviceId() {
		return deviceId;
	}

	@JavascriptInterface
	public void opt(String key,String value){
		DeviceInfo deviceInfo = DeviceService.getInstance().getDevice(deviceId);
		if(deviceInfo == null){
			LogUtil.error(TAG, "没有找到设备");
			return;
		}
		if (!deviceInfo.isVirtual()) {
			MachtalkSDK.getMessageManager().operateDevice(deviceId, key, value);
		} else {
			// 虚拟设备：在本地更新属性并通知界面
			String[] values = value.split(",");
			String[] keys = key.split(",");
			if (values.length != keys.length) {
				LogUtil.error(TAG, "操作参数有误");
				return;
			}
			JSONObject jsonObject = new JSONObject();
			for (int i = 0; i < values.length; i++) {
				try {
					jsonObject.put(keys[i], values[i]);
					deviceInfo.setAttr(keys[i], values[i]);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Builds {"as":{...},"from":"<deviceId>"} once; the same text is both broadcast with
			// code 2061 and parsed again for DeviceViewUpdater.updateStatus, so both consumers see
			// identical content.
			String message = "{\"as\":" + jsonObject.toString() + ",\"from\":\"" + deviceInfo.getDeviceId() + "\"}";
			MessageSender.sendMsg(2061, message);
			try {
				DeviceViewUpdater.updateStatus(deviceInfo, new JSONObject(message));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	@JavascriptInterface
	public String query(){
		DeviceInfo deviceInfo = DeviceService.getInstance().getDevice(deviceId);
		if (deviceInfo == null) {
			// Falls back to findDevice when getDevice has no entry for this id.
			deviceInfo = DeviceService.getInstance().findDevice(deviceId);
		}
		JSONObject obj = null;
		if(null == deviceInfo || null == (obj = deviceInfo.getStatus())){
			// An empty string, not null, tells the page that there is no device or no status yet.
			return "";
		}
		return obj.toString();
		
	}

	@JavascriptInterface
	public String getDeviceName(){
		DeviceInfo deviceInfo = DeviceService.getInstance().getDevice(deviceId);
		if (deviceInfo == null) {
			deviceInfo = DeviceService.getInstance().findDevice(deviceId);
		}
		if(deviceInfo != null){
			return deviceInfo.getName();
		}
		return "";
	}
	
	@JavascriptInterface
	public String getUser() {
		if (AppSession.isLoggedIn()) {
			JSONObject user = new JSONObject();
			try {
				// Uses the nickname, or the login name when the nickname is null or empty.
				user.put("name",  TextUtils.isEmpty(AppSession.user.getNickname())? AppSession.user.getLoginName() : AppSession.user.getNickname());
				
				// In a zh_CN locale the "telephone" field carries the phone number; in any other
				// locale it holds the email address.
				if(AppContext.getLocale().toString().contains("zh_CN")){
					user.put("telephone",AppSession.user.getTelephone());
				} else {
					user.put("telephone",AppSession.user.getEmail());
				}
				
				user.put("uid",AppSession.user.getUid());
			} catch (JSONException e) {
				e.printStackTrace();
				// Null means either that the JSON could not be built or, below, that no user is
				// logged in.
				return null;
			}
			return user.toString();
		}
		return null;
	}
	
	@JavascriptInterface
	public void call(String phone){	
		// ACTION_DIAL only opens the dialer with the number filled in; the user still has to place
		// the call.
		Intent intent = new Intent(Intent.ACTION_DIAL);
		Uri data = Uri.parse("tel:" + phone);
		intent.setData(data);
		AppContext.context.startActivity(intent);
	}
	
	@JavascriptInterface
	public void openURL(String targetUrl,boolean needTitle) {
			Intent i = PageConstants.newActionIntent("app_web");
	        // The extras give the page started for the "app_web" action the target URL, this
	        // device id, whether to show a title and a fromPanel flag.
	        i.putExtra("url", targetUrl);
	        i.putExtra("deviceId", deviceId);
	        i.putExtra("needTitle", needTitle);
	        i.putExtra("fromPanel", true);
	        activity.startActivity(i);
	}
	
	@JavascriptInterface
	public void closeURL() {
		// Closes only when the current context is a WebViewActivity; exit is posted to the UI
		// thread because this call arrives on a bridge thread.
		if(AppContext.context instanceof WebViewActivity){
			((BaseActivity)AppContext.context).runOnUiThread(new Runnable() {
	    		public void run() {
	    			((BaseActivity)AppContext.context).exit();
				}
	    	});
		}
	}
	
	@JavascriptInterface
	public void about(String helpUrl,String questionUrl,String showReset,String showUpgrade) {
		
		DeviceInfo deviceInfo = DeviceService.getInstance().getDevice(deviceId);
		if(null == deviceInfo) {
			LogUtil.error(TAG, "未找到设备");
			return;
		}
		if (deviceInfo.isVirtual()) {
			showToast("");
			return;
		}
		
		JSONObject obj = null;
		try {
			obj = new JSONObject();
			// Only non-null arguments become fields, so the receiver of code 2039 sees missing
			// keys rather than null values.
			if(null != helpUrl) obj.put("helpUrl", helpUrl);
			if(null != questionUrl) obj.put("questionUrl", questionUrl);
			if(null != showReset) obj.put("showReset", showReset);
			if(null != showUpgrade) obj.put("showUpgrade", showUpgrade);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		MessageSender.sendMsg(2039,obj);
	}
	
	@JavascriptInterface
	public void deviceUsers() {
		DeviceInfo deviceInfo = DeviceService.getInstance().getDevice(deviceId);
		if(null == deviceInfo) {
			LogUtil.error(TAG, "未找到设备");
			return;
		}
		if (deviceInfo.isVirtual()) {
			showToast("");
			return;
		}
		
		MessageSender.sendMsg(2055);
	}

	@JavascriptInterface
	public void shareDevice() {
		DeviceInfo deviceInfo = DeviceService.getInstance().getDevice(deviceId);
		if(null == deviceInfo) {
			LogUtil.error(TAG, "未找到设备");
			return;
		}
		if (deviceInfo.isVirtual()) {
			showToast("");
			return;
		}
		
		// Sends only the device id; the overload that takes data sends a JSON object holding both
		// deviceId and data.
		MessageSender.sendMsg(2032,deviceId);
	}

	@JavascriptInterface
	public void shareFriend() {
		DeviceInfo deviceInfo = DeviceService.getInstance().getDevice(deviceId);
		if(null == deviceInfo) {
			LogUtil.error(TAG, "未找到设备");
			return;
		}
		if (deviceInfo.isVirtual()) {
			showToast("");
			return;
		}
		
		MessageSender.sendMsg(2034,deviceId);
	}
	
	@JavascriptInterface
	public void showMsg() {
		DeviceInfo deviceInfo = DeviceService.getInstance().getDevice(deviceId);
		if(null == deviceInfo) {
			LogUtil.error(TAG, "未找到设备");
			return;
		}
		if (deviceInfo.isVirtual()) {
			showToast("");
			return;
		}
		
		MessageSender.sendMsg(2033,deviceId);
	}

	@JavascriptInterface
	public int getUnreadMsgNum() {
		// Counts unread records of type "typeDevice" for this device and the logged-in user's uid.
		return DBUtil.getInstance().getUnreadCount(deviceId, "typeDevice", AppContext.loginUser.getUid());
	}

	@JavascriptInterface
	public void close() {
		MessageSender.sendMsg(2060);
	}
	
	@JavascriptInterface
	public void guess(String title, String content, String option) {
        // The argument order differs here: content goes before title in GuessHelper.show.
        GuessHelper.instance.show(deviceId, content, title, option);
    }
	
	@JavascriptInterface
	public void shareFriend(String data) {
		DeviceInfo deviceInfo = DeviceService.getInstance().getDevice(deviceId);
		if(null == deviceInfo) {
			LogUtil.error(TAG, "未找到设备");
			return;
		}
		if (deviceInfo.isVirtual()) {
			showToast("");
			return;
		}
		
		MessageSender.sendMsg(2034,ToastUtil.toJson(new String[]{"deviceId","data"},new Object[]{deviceId,data}));
	}
	
	@JavascriptInterface
	public void showToast(final String tips) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// An empty or null tip shows the virtual_device_no_opera string resource; any
				// other text is shown as given.
				if(TextUtils.isEmpty(tips)){
					ToastUtil.showToast(R.string.virtual_device_no_opera);
				} else {
					ToastUtil.showToast(tips);
				}
			}
		});
		
	}
	
	@JavascriptInterface
	public String httpReq(String urlStr, String params, String method, boolean isLoadToptoken) {

		DeviceInfo deviceInfo = DeviceService.getInstance().getDevice(deviceId);
		if(null == deviceInfo){
			LogUtil.error(TAG, "未找到设备");
			return null;
		}
		if (deviceInfo.isVirtual()) {
			showToast("");
			return null;
		}
		String url = urlStr;
		// A URL without an http or https scheme is treated as a path on ServerConfig.serverUrl, so
		// "/api/x" becomes serverUrl followed by "/api/x".
		if (!urlStr.startsWith("http://") && !urlStr.startsWith("https://")) {
			url = ServerConfig.serverUrl
					+ urlStr;
		}

		AsyncURLRequest asyncURLRequest = new AsyncURLRequest(url, params, method);
		// The token goes only to the app's own server, never to another host that the page names.
		Uri target = Uri.parse(url), server = Uri.parse(ServerConfig.serverUrl);
		// Both the scheme and the encoded authority (host and port) must match, so the same host
		// on another port or over plain http gets no token.
		asyncURLRequest.setLoadToken(isLoadToptoken && server.getScheme().equals(target.getScheme())
				&& server.getEncodedAuthority().equals(target.getEncodedAuthority()));
		// Attempt counting starts at 1, and handleResponse adds any retries.
		return handleResponse(1, asyncURLRequest);
	}
	
	// 执行请求，网络错误时最多重试到第3次
	private String handleResponse(int times, AsyncURLRequest asyncURLRequest) {

		// The outcome is checked as soon as execute returns, and a retry reuses the same request
		// object.
		HttpUtil.execute(asyncURLRequest);

		if (asyncURLRequest.isSuccess()) {
			return asyncURLRequest.getResult().toString();
		} else if (asyncURLRequest.isNetworkError()) {

			LogUtil.error(TAG, "Request data error, try again:" + times);
			// With times starting at 1, network errors raise it to 2 and then 3 for the two
			// retries; a third failure makes it 4, which exceeds 3 and ends with the error reply,
			// so at most three attempts are made.
			times ++;
			if (times <= 3) {
				return handleResponse(times, asyncURLRequest);
			} else {
				String errorMsg = ToastUtil.getString(R.string.tip_server_unconnect);
				LogUtil.info(TAG, "Request data fail:" + errorMsg);
				// JSONObject.quote escapes the message so the reply stays valid JSON for the page,
				// with code -1 marking failure.
				return "{\"code\":-1,\"msg\":" + JSONObject.quote(errorMsg) + "}";
			}

		} else {
			// Failures that are not network errors are not retried; the request's own error
			// message is returned.
			String errorMsg = asyncURLRequest.getErrorMsg();
			LogUtil.info(TAG, "Request data fail:" + errorMsg);
			return "{\"code\":-1,\"msg\":" + JSONObject.quote(errorMsg) + "}";
		}
	}
}
