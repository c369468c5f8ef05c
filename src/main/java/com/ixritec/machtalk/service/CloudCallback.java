/*
 * Defines a callback interface that one process implements and another calls across Binder,
 * carrying plain text, whole android.os.Message objects, or an int event type with a string. The
 * nested stub receives each transaction, checks the interface token, reads the arguments and calls
 * the matching abstract method on the local object. Its private proxy does the reverse: it writes
 * the token and arguments into a Parcel and transacts on the remote binder. Both sides must agree
 * on DESCRIPTOR, the three transaction codes and the order each argument is written and read.
 * asInterface decides whether a caller gets the local object itself or a proxy around the binder.
 */
package com.ixritec.machtalk.service;

import android.os.RemoteException;

public interface CloudCallback extends android.os.IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    abstract class CloudCallbackStub extends android.os.Binder implements
            CloudCallback {
        /**
         * The proxy writes this string as the interface token and the stub checks it with
         * enforceInterface, so both ends must use exactly the same value or every call is
         * rejected.
         */
        private static final java.lang.String DESCRIPTOR = "com.ixritec.machtalk.service.ICloudCallback";

        /**
         * Construct the stub at attach it to the interface.
         */
        public CloudCallbackStub() {
            // Registering the descriptor with attachInterface is what lets queryLocalInterface in
            // asInterface find this object, so callers in the same process skip the proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into a CloudCallback interface,
         * generating a proxy if needed.
         */
        public static CloudCallback asInterface(android.os.IBinder obj) {
            // A null binder yields null rather than a proxy, so callers must check the result.
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = (android.os.IInterface) obj
                    .queryLocalInterface(DESCRIPTOR);
            // A local match means the binder lives in this process and calls go straight to the
            // object without marshalling; any other binder is wrapped in a proxy that transacts
            // across processes.
            if (((iin != null) && (iin instanceof CloudCallback))) {
                return ((CloudCallback) iin);
            }
            return new CloudCallbackProxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data,
                                  android.os.Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers a descriptor query from the other side with DESCRIPTOR, without calling
                // any callback method.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onTextMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    this.onTextMessage(_arg0);
                    // The no-exception marker written here is what the proxy's readException
                    // consumes after transact returns.
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    android.os.Message _arg0;
                    // A leading int tells whether a Message follows: 1 means it was flattened
                    // after the flag, 0 means the caller passed null; this mirrors the writeInt(1)
                    // and writeInt(0) in the proxy's onMessage.
                    if ((0 != data.readInt())) {
                        _arg0 = android.os.Message.CREATOR
                                .createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onMessage(_arg0);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    // Arguments are read in the order the proxy wrote them, the int type first and
                    // then the string; swapping either side misreads the data.
                    _arg0 = data.readInt();
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    this.onEvent(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled above go to the Binder base class.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * The three codes are FIRST_CALL_TRANSACTION plus 0, 1 and 2, and both stub and proxy use
         * these constants, so reordering them changes the protocol for any peer built separately.
         */
        static final int TRANSACTION_onTextMessage = (android.os.IBinder.FIRST_CALL_TRANSACTION)
                + 0;
        static final int TRANSACTION_onMessage = (android.os.IBinder.FIRST_CALL_TRANSACTION)
                + 1;
        static final int TRANSACTION_onEvent = (android.os.IBinder.FIRST_CALL_TRANSACTION)
                + 2;

        /**
         * Each proxy call transacts with flags 0, so it blocks until the remote side has run the
         * callback and written a reply.
         */
        private static class CloudCallbackProxy implements CloudCallback {
            private android.os.IBinder remote;

            CloudCallbackProxy(android.os.IBinder remote) {
                this.remote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return remote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onTextMessage(java.lang.String msg)
                    throws RemoteException {
                // Both Parcels come from the shared pool, and the finally block returns them even
                // when transact or readException throws.
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(msg);
                    remote.transact(
                            CloudCallbackStub.TRANSACTION_onTextMessage, data,
                            reply, 0);
                    // Rethrows any exception the remote side recorded in the reply, so a failure
                    // in the callback surfaces here as an exception.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onMessage(android.os.Message msg)
                    throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writes the presence flag the stub checks before it rebuilds the Message, so
                    // a null Message crosses as a single 0.
                    if ((msg != null)) {
                        data.writeInt(1);
                        msg.writeToParcel(
                                data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(
                            CloudCallbackStub.TRANSACTION_onMessage, data,
                            reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onEvent(int type, java.lang.String msg)
                    throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(type);
                    data.writeString(msg);
                    remote.transact(
                            CloudCallbackStub.TRANSACTION_onEvent, data, reply,
                            0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

    }

    /**
     * 文本消息
     */
    void onTextMessage(java.lang.String msg) throws RemoteException;

    /**
     * Message 对象消息
     */
    void onMessage(android.os.Message msg) throws RemoteException;

    /**
     * 事件通知
     */
    void onEvent(int type, java.lang.String msg)
            throws RemoteException;

}
