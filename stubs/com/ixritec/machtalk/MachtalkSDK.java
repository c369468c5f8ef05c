// Stand-in for the device-cloud SDK's entry point: server addresses, logging, start-up (binding the
// SDK's CloudService from the app's main process) and access to the managers and the current user.
package com.ixritec.machtalk;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.ixritec.machtalk.bean.export.User;
import com.ixritec.machtalk.manager.MessageManager;
import com.ixritec.machtalk.manager.RequestManager;
import com.ixritec.machtalk.service.CloudCallback;
import com.ixritec.machtalk.service.CloudService;
import com.ixritec.machtalk.service.CloudServiceInterface;
import com.ixritec.machtalk.util.GlobalState;
import com.ixritec.machtalk.util.Logger;
import com.ixritec.machtalk.util.Server;

import java.io.File;

public class MachtalkSDK {
    private static final String TAG = "MachtalkSDK";
    private static boolean bound;

    /** CloudService's events; a kick-out it reports ends this process's session too. */
    private static final CloudCallback callback = new CloudCallback.CloudCallbackStub() {
        @Override
        public void onTextMessage(String msg) {
            Logger.debug(TAG, "cloud service: " + msg);
        }

        @Override
        public void onMessage(Message msg) {
            Logger.debug(TAG, "cloud service: " + msg);
        }

        @Override
        public void onEvent(int type, String msg) {
            if (type == 10004) {
                MessageManager.getInstance().kickedOut(msg);
            }
        }
    };

    private static final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service instanceof CloudServiceInterface) {
                try {
                    ((CloudServiceInterface) service).registerCallback(callback);
                } catch (RemoteException e) {
                    Logger.error(TAG, "registerCallback: " + e);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.info(TAG, "cloud service disconnected");
        }
    };

    public static void resetServer(String api, String loginHost, int loginPort) {
        Server.api = api;
        Server.loginAddr = loginHost;
        Server.loginPort = loginPort;
    }

    /** level bits: 1 info, 2 debug, 4 error. */
    public static void enableLog(boolean toFile, boolean toLogcat, int level) {
        Logger.enable(toFile, toLogcat, level);
    }

    public static void setLogPath(Context context, String dir) {
        Logger.setFile(new File(dir, "machtalk.log"));
    }

    public static void init(Context context, String platformId, String appId, String dataDir, Object options) {
        GlobalState.context = context.getApplicationContext();
        if (!String.valueOf(Application.getProcessName()).contains(":")) {
            bound = GlobalState.context.bindService(new Intent(GlobalState.context, CloudService.class), connection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    /** Stops the push connection, forgets the listeners and the session, and unbinds CloudService. */
    public static void destroy() {
        MessageManager.getInstance().shutdown();
        MessageManager.getInstance().removeAllListeners();
        GlobalState.token = null;
        if (bound) {
            bound = false;
            GlobalState.context.unbindService(connection);
        }
    }

    public static MessageManager getMessageManager() {
        return MessageManager.getInstance();
    }

    public static RequestManager getRequestManager() {
        return RequestManager.getInstance();
    }

    public static User getCurrentUser() {
        return GlobalState.user;
    }
}
