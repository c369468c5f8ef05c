/*
 * Declares what clients ask of CloudService: callback registration, connecting and logging in,
 * pausing and resuming messages, stored settings and password, and exiting. CloudServiceStub
 * supplies only asBinder, returning itself, so the binder a client receives is the service's own
 * object and calls go straight to it. Only some methods declare RemoteException, so callers must
 * catch it for those alone.
 */
package com.ixritec.machtalk.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.ixritec.machtalk.bean.export.User;

/**
 * Control calls CloudService offers its clients. The stub is handed out by onBind and used
 * directly by clients in the same process.
 */
public interface CloudServiceInterface extends IInterface {

    abstract class CloudServiceStub extends Binder implements CloudServiceInterface {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    void registerCallback(CloudCallback cb) throws RemoteException;

    void unregisterCallback(CloudCallback cb) throws RemoteException;

    void saveLoginAddress(String addr) throws RemoteException;

    void placeholder(String first, String second);

    void setAutoReconnect(boolean enabled);

    boolean isConnected();

    boolean isLoggingIn();

    void connect(String loginAddr);

    void login(User user, int loginType);

    void loginWithPassword(String loginName, String password, int loginType);

    /** 0 not signed in, 1 signed in, 2 signed in and the push channel accepted it. */
    int getLoginState(String loginName) throws RemoteException;

    void resumeMessaging();

    void pauseMessaging();

    void reset();

    void savePassword(String passwd) throws RemoteException;

    User getUser() throws RemoteException;

    void putSetting(String key, String value) throws RemoteException;

    void removeSetting(String key) throws RemoteException;

    void sendToClient(String msg) throws RemoteException;

    boolean isRunning() throws RemoteException;

    void exitApp() throws RemoteException;

    void runInBackground() throws RemoteException;
}
