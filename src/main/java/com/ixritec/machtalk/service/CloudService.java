/*
 * Runs a long-lived Android service that lets bound clients drive a background messaging engine
 * and relays what that engine produces back to them. On creation it goes foreground, registers a
 * MessageHandler, loads user and server settings from the machtalk_sp_service_file preferences,
 * and starts or restarts the MessageManager. Binding returns a stub whose methods mostly forward
 * to MessageManager, ClientManager or GlobalState and keep client callbacks in a
 * RemoteCallbackList. The handler hands each dispatched Message to dispatchToClients, which calls
 * those callbacks or, when none is registered, may send a broadcast intent. loadSettings,
 * restoreLoginState and the stub's save methods all read or write the same preferences file.
 */
package com.ixritec.machtalk.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.ixritec.machtalk.bean.LoginStatus;
import com.ixritec.machtalk.bean.export.User;
import com.ixritec.machtalk.manager.ClientManager;
import com.ixritec.machtalk.manager.MessageManager;
import com.ixritec.machtalk.util.GlobalState;
import com.ixritec.machtalk.util.Logger;
import com.ixritec.machtalk.util.Server;
import com.ixritec.machtalk.util.export.Constant;
import com.zlx.processmonitor.Watcher;

public class CloudService extends Service {
	private static final String TAG = CloudService.class.getSimpleName();

	/**
	 * Shared by this service and CloudInnerService as the foreground notification ID, and its
	 * string form is also used as the notification channel ID.
	 */
	private static final int NOTIFICATION_ID = -1001;

	/**
	 * Every beginBroadcast on this list must be paired with finishBroadcast before the next one,
	 * which both restoreLoginState and dispatchToClients rely on.
	 */
	private final RemoteCallbackList<CloudCallback> callbacks = new RemoteCallbackList<CloudCallback>();
	private MessageHandler handler = new MessageHandler();
	class MessageHandler extends MessageDispatcher {
		@Override
		public void dispatchMessage(Message msg) {
			dispatchToClients(msg);
		}
	};

	/**
	 * Set by onCreate and cleared by the first onStartCommand, so settings already loaded during
	 * creation are not loaded a second time when the start command follows.
	 */
	private boolean justCreated = false;

	/**
	 * 绑定时返回给客户端的 Binder
	 */
	private final CloudServiceInterface.CloudServiceStub binder = new CloudServiceInterface.CloudServiceStub() {

		@Override
		public void registerCallback(CloudCallback cb) throws RemoteException {
			// Null callbacks are ignored instead of being passed to the list.
			if (cb != null) {
				callbacks.register(cb);
			}
		}

		@Override
		public void unregisterCallback(CloudCallback cb) throws RemoteException {
			if (cb != null) {
				callbacks.unregister(cb);
			}
		}

		@Override
		public void saveLoginAddress(String addr) throws RemoteException {
			// Only stores the address; it is parsed into Server.loginAddr and Server.loginPort the
			// next time loadSettings runs, in onCreate or a later onStartCommand.
			SharedPreferences sp = GlobalState.context.getSharedPreferences("machtalk_sp_service_file",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("loginAddr", addr);
			editor.commit();
		}

		@Override
		public void placeholder(String first, String second) {

		}

		@Override
		public void setAutoReconnect(boolean enabled) {
			MessageManager.getInstance().setAutoReconnect(enabled);
		}

		@Override
		public boolean isConnected() {
			return MessageManager.getInstance().isConnected();
		}

		@Override
		public boolean isLoggingIn() {
			return MessageManager.getInstance().isLoggingIn();
		}

		@Override
		public void connect(String loginAddr) {
			MessageManager.getInstance().connect(loginAddr);
		}

		@Override
		public void login(User user, int loginType) {
			MessageManager.getInstance().login(user, loginType);
		}

		@Override
		public void loginWithPassword(String loginName, String password, int loginType) {
			MessageManager.getInstance().login(loginName, password, loginType, false);
		}

		@Override
		public int getLoginState(String loginName) throws RemoteException {
			LoginStatus loginStatus = MessageManager.getInstance().getLoginStatus(loginName);
			// Maps status to an int: a missing status or one not logged in gives 0, logged in but
			// unverified gives 1, logged in and verified gives 2.
			if (loginStatus != null && loginStatus.isLoggedIn()) {
				if (loginStatus.isVerified()) {
					return 2;
				} else {
					return 1;
				}
			} else {
				return 0;
			}
		}

		@Override
		public void resumeMessaging() {
			MessageManager.getInstance().resume();
		}

		@Override
		public void pauseMessaging() {
			MessageManager.getInstance().pause();
		}

		@Override
		public void reset() {
			// Disconnects before clearing the settings map, so the connection is dropped before
			// its settings are removed.
			MessageManager.getInstance().disconnect();
			MessageManager.settings.clear();
		}

		@Override
		public void savePassword(String passwd) throws RemoteException {
			// Updates the in-memory user and the preference in one call; commit writes
			// synchronously, so the value is on disk when the call returns.
			GlobalState.user.setPassword(passwd);

			SharedPreferences sp = GlobalState.context.getSharedPreferences("machtalk_sp_service_file",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("userPassword", passwd);
			editor.commit();
		}

		@Override
		public User getUser() throws RemoteException {
			return GlobalState.user;
		}

		@Override
		public void putSetting(String key, String value) throws RemoteException {
			MessageManager.settings.put(key, value);
		}

		@Override
		public void removeSetting(String key) throws RemoteException {
			MessageManager.settings.remove(key);
		}

		@Override
		public void sendToClient(String msg) throws RemoteException {
			ClientManager.getInstance().send(msg);
		}

		@Override
		public boolean isRunning() throws RemoteException {
			return MessageManager.getInstance().isRunning();
		}

		@Override
		public void exitApp() throws RemoteException {
			// JobHandleService is only started on API 21 and above in onBind, so it is only
			// stopped on those versions.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				stopService(new Intent(CloudService.this,JobHandleService.class));
			}
			reset();
			// Ends the process directly, so onDestroy and its cleanup do not run on this path;
			// reset is called first to disconnect.
			System.exit(0);
		}

		@Override
		public void runInBackground() throws RemoteException {
			MessageManager.getInstance().runInBackground();
		}
	};

	/**
	 * Fills GlobalState.user from preferences, with user type defaulting to 1 and autoLogin
	 * defaulting to true.
	 */
	private void loadSettings() {
		SharedPreferences sp = this.getSharedPreferences(
				"machtalk_sp_service_file", Context.MODE_PRIVATE);
		String loginName = sp.getString("username", null);
		String userPasswd = sp.getString("userPassword", null);
		int userType = sp.getInt("userType", 1);
		GlobalState.user.setUsername(loginName);
		GlobalState.user.setType(Constant.USER_LOGIN_TYPE.valueOf(userType));
		if (sp.getBoolean("autoLogin", true)) {
			GlobalState.user.setPassword(userPasswd);
		} else {
			// With autoLogin off, the password is blanked both in memory and in preferences, so a
			// later restoreLoginState also finds an empty password.
			GlobalState.user.setPassword("");
			sp.edit().putString("userPassword", "").apply();
		}

		String loginAddr = sp.getString("loginAddr", null);
		// With "host:8080", loginAddr becomes "host" and the port becomes 8080. Only the first two
		// parts are used. An address without a numeric port is ignored.
		if (loginAddr != null && loginAddr.matches("[^:]*:\\d{1,5}(:.*)?")) {
			Server.loginAddr = loginAddr.split(":")[0];
			Server.loginPort = Integer.parseInt(loginAddr.split(":")[1]);
		}
	}

	private void restoreLoginState() {
		// beginBroadcast is used only to count registered callbacks; the stored login name and
		// password are restored only when no client callback is registered.
		if (callbacks.beginBroadcast() == 0) {
			SharedPreferences sp = this.getSharedPreferences(
					"machtalk_sp_service_file", Context.MODE_PRIVATE);
			String loginName = sp.getString("username", null);
			String userPasswd = sp.getString("userPassword", null);
			GlobalState.user.setLoginName(loginName);
			GlobalState.user.setPassword(userPasswd);
		}
		// Called in both cases because every beginBroadcast must be paired with finishBroadcast,
		// or the next broadcast on this list throws IllegalStateException.
		callbacks.finishBroadcast();
	}

	private void startForegroundNotification() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (notificationManager == null) {
			Logger.error(TAG,"startForeground notificationManager null");
		} else {
			Notification notification;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// From API 26 a notification needs an existing channel, so the channel is created
				// before the Builder is given its ID.
				notificationManager.createNotificationChannel(
						new NotificationChannel(String.valueOf(NOTIFICATION_ID), "后台服务", NotificationManager.IMPORTANCE_DEFAULT));
				notification = new Notification.Builder(this,String.valueOf(NOTIFICATION_ID)).build();
			} else {
				notification = new Notification();
			}

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				startForeground(NOTIFICATION_ID, notification);
			} else {
				// On API 18 and above the helper service is started first; it goes foreground with
				// the same NOTIFICATION_ID and then stops itself, while this service also calls
				// startForeground with that ID.
				startService(new Intent(this, CloudInnerService.class));
				startForeground(NOTIFICATION_ID, notification);
			}
		}
	}

	/*
	 * 以相同的通知ID进入前台后立即停止自身
	 */
	public static class CloudInnerService extends Service {
		@Override
		public IBinder onBind(Intent intent) {
			throw new UnsupportedOperationException("Not yet implemented");
		}

		@Override
		public void onCreate() {
			Log.d(TAG, "InnerService -> onCreate");
			super.onCreate();
		}

		@Override
		public void onDestroy() {
			Logger.debug(TAG, "InnerService -> onDestroy");
			super.onDestroy();
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			Logger.debug(TAG, "InnerService -> onStartCommand");
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			if (notificationManager == null) {
				Logger.error("GrayInnerService", "onStartCommand notificationManager null");
			} else {
				Notification notification;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					notificationManager.createNotificationChannel(
							new NotificationChannel(String.valueOf(NOTIFICATION_ID), "后台服务", NotificationManager.IMPORTANCE_DEFAULT));
					notification = new Notification.Builder(this,String.valueOf(NOTIFICATION_ID)).build();
				} else {
					notification = new Notification();
				}
				startForeground(NOTIFICATION_ID, notification);
			}
			// Stops right after entering the foreground, so the helper exists only for the length
			// of this call.
			stopSelf();
			return super.onStartCommand(intent, flags, startId);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Logger.info(TAG, "service binded...");

		try {
			// A NameNotFoundException from the watcher is only printed, and binding continues
			// without it.
			new Watcher(this).start();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			startService(new Intent(CloudService.this,JobHandleService.class));
		}
		// Runs on every bind, before the client receives the binder and can register a callback,
		// so the callback count is 0 unless earlier clients are still registered.
		restoreLoginState();
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		Logger.info(TAG, "Service create...");

		// Goes foreground before settings are loaded or the message manager starts.
		startForegroundNotification();	// 启动前台通知

		handler.register(handler);

		// Must be set before onStartCommand, which the system calls after onCreate when the
		// service was started.
		justCreated = true;

		loadSettings();

		// When isAlive reports false, recreate replaces the instance before start is called;
		// otherwise the running instance is told to restart instead.
		if(!MessageManager.getInstance().isAlive()){
			MessageManager.recreate();
			MessageManager.getInstance().start();
			Logger.info(TAG, "Start message manager thread.");
		}else{
			Logger.info(TAG, "Restart message manager thread.");
			MessageManager.getInstance().restart();
		}
	}

	@Override
	public void onDestroy() {
		Logger.info(TAG, "================Service destroyed==================");

		super.onDestroy();

		stopForeground(true);	// 停止前台通知

		// Disconnects before shutdown, and only then kills the callback list and unregisters the
		// handler.
		MessageManager.getInstance().disconnect();
		MessageManager.getInstance().shutdown();

		// After kill, the list drops all callbacks and later registrations are refused.
		callbacks.kill();
		handler.unregister(handler);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			stopService(new Intent(CloudService.this,JobHandleService.class));
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Logger.error(TAG, "~MEMORY LOW~");
		System.gc();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.info(TAG, "Received start did " + startId + ": " + intent
				+ ",flags:" + flags);

		// 刚创建时 onCreate() 已加载过设置
		if (!justCreated) {
			loadSettings();
		}

		justCreated = false;

		// START_STICKY asks the system to recreate the service after it is killed, and
		// onStartCommand may then receive a null intent.
		return Service.START_STICKY;
	}

	// 无已注册回调时，只把踢出消息以广播发出
	private void dispatchToClients(Message msg) {
		// n is the number of callbacks captured for this broadcast; indexes 0 to n-1 refer to that
		// snapshot.
		int n = callbacks.beginBroadcast();
		Logger.info(TAG, "sendMsgToMain n:" + n);
		if (n == 0) {
			// With no client registered, only what 10004 is forwarded, as a broadcast whose extra
			// is msg.obj cast to String; every other message is dropped.
			if (msg.what == 10004) {
				Intent i = new Intent();
				i.setAction("com.machtalk.sdk.msgKickout");
				i.putExtra("msgKickoutFrom", (String)msg.obj);
				sendBroadcast(i);
			}
			callbacks.finishBroadcast();
		} else {
			for (int i = 0; i < n; i++) {
				try {
					// Routing by what: 10001 passes the whole Message to onMessage, 10000 sends
					// msg.obj as text, and any other value goes to onEvent with what as the type,
					// so what 10000 with obj "hi" becomes onTextMessage("hi").
					if (msg.what == 10001) {
						callbacks.getBroadcastItem(i).onMessage(msg);
					} else if (msg.what == 10000) {
						if (msg.obj == null) {
							Logger.error(TAG, "消息体为空，中止向UI进程发送");
						} else {
							callbacks.getBroadcastItem(i).onTextMessage((String)msg.obj);
						}

					} else {
						callbacks.getBroadcastItem(i).onEvent(msg.what, (String)msg.obj);
					}
				} catch (Exception e) {
					Logger.info(TAG, "sendMsgToMain Exception:" + e.getMessage());
					e.printStackTrace();
					if(e instanceof DeadObjectException) {
						Logger.info(TAG, "DeadObjectException" + callbacks.getBroadcastItem(i));
						// A DeadObjectException means the client process is gone, so its callback
						// is removed from the list.
						callbacks.unregister(callbacks.getBroadcastItem(i));

						// getRegisteredCallbackCount exists only from API 17, hence the version
						// check; once the last callback is gone, the manager is switched to
						// background mode.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
							if (callbacks.getRegisteredCallbackCount() == 0) {
								Logger.info(TAG, "CallbackDied runInBackGroud");
								MessageManager.getInstance().runInBackground();
							}
						}
					}
				}
			}
			// Closes the broadcast opened above, after every callback in the snapshot has been
			// tried.
			callbacks.finishBroadcast();
		}
	}
}
