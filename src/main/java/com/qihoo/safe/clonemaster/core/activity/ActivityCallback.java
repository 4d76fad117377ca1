/*
 * Carries four activity lifecycle events (created, resumed, paused and destroyed) across a Binder
 * boundary, each as a ComponentName plus an int flag. A caller holding an IBinder gets an
 * ActivityCallback from Stub.asInterface. In the same process that is the Stub subclass itself;
 * otherwise it is a Proxy that parcels the arguments and calls transact. On the receiving side
 * Binder hands the parcel to Stub.onTransact, which unpacks it in the same order and calls the
 * matching method on the concrete subclass. Proxy and onTransact share the descriptor, the codes 1
 * to 4 and the field layout, so all three must change together.
 */
package com.qihoo.safe.clonemaster.core.activity;

import android.content.ComponentName;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 接收activity生命周期事件回调的 Binder 接口。 {@link Stub} 继承自 {@link Binder}. {@link Stub#asInterface(IBinder)} 返回本地实现或远程代理，
 * ipc 机制调用 {@link Stub#onTransact(int, Parcel, Parcel, int)} 时按事务编号回调 {@link #onActivityCreated(ComponentName,
 * int)}, {@link #onActivityResumed(ComponentName, int)}, {@link #onActivityPaused(ComponentName, int)} 和 {@link
 * #onActivityDestroyed(ComponentName, int)} 回调函数.
 */
public interface ActivityCallback extends IInterface {

    /**
     * Each method is synchronous over a Proxy, because transact is called with flag 0: the caller
     * waits until the receiver's method has returned, and a RemoteException means the transaction
     * failed.
     */
    void onActivityPaused(ComponentName componentName, int flag) throws RemoteException;

    void onActivityDestroyed(ComponentName componentName, int flag) throws RemoteException;

    void onActivityResumed(ComponentName componentName, int flag) throws RemoteException;

    void onActivityCreated(ComponentName componentName, int flag) throws RemoteException;

    /**
     * Receivers extend Stub and implement the four callbacks, and Binder routes incoming
     * transactions to them through onTransact.
     */
    abstract class Stub extends Binder implements ActivityCallback {
        /**
         * Must be the same string on both sides: Proxy writes it with writeInterfaceToken and
         * onTransact checks it with enforceInterface, which throws SecurityException when the
         * tokens differ.
         */
        private static final String DESCRIPTOR = "com.qihoo.safe.clonemaster.core.am.ActivityCallback";

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface on it returns
            // itself, which is what lets asInterface skip the Proxy in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. It returns the local object directly when the binder
         * lives in this process, so calls are plain Java calls with no parceling. Otherwise it
         * wraps the binder in a Proxy.
         */
        public static ActivityCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }

            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof check keeps an object registered under the same descriptor string but
            // implementing another interface from being cast here.
            if (((iInterface != null) && (iInterface instanceof ActivityCallback))) {
                return ((ActivityCallback) iInterface);
            }

            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Codes 1 to 4 map to created, resumed, paused and destroyed, and must equal the codes
         * Proxy passes to transact. The data layout is: interface token, an int presence marker
         * (1 means a ComponentName follows, 0 means null), then the flag int.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            boolean onTransact;

            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers the generic interface query with the descriptor alone, without
                    // reading anything from data.
                    reply.writeString(DESCRIPTOR);
                    onTransact = true;
                    return onTransact;
                }

                case 1: {
                    data.enforceInterface(DESCRIPTOR);
                    ComponentName cn;
                    // Fields are read in exactly the order Proxy writes them. Reordering either
                    // side shifts every later read.
                    if (0 != data.readInt()) {
                        cn = ComponentName.CREATOR.createFromParcel(data);
                    } else {
                        cn = null;
                    }

                    // The second readInt is the flag. For example, Proxy.onActivityCreated(cn, 7)
                    // writes the token, 1, cn's fields and 7 and sends code 1, so this case reads
                    // 1, rebuilds cn, reads 7 and calls onActivityCreated(cn, 7).
                    onActivityCreated(cn, data.readInt());
                    // Pairs with reply.readException in Proxy, which then returns normally.
                    reply.writeNoException();
                    onTransact = true;

                    return onTransact;
                }

                case 2: {
                    data.enforceInterface(DESCRIPTOR);
                    ComponentName cn;
                    // The layout is the same as for code 1. With a null component, Proxy writes 0
                    // followed directly by the flag, so cn stays null and the callback receives
                    // null.
                    if (0 != data.readInt()) {
                        cn = ComponentName.CREATOR.createFromParcel(data);
                    } else {
                        cn = null;
                    }

                    onActivityResumed(cn, data.readInt());
                    reply.writeNoException();
                    onTransact = true;

                    return onTransact;
                }

                case 3: {
                    data.enforceInterface(DESCRIPTOR);
                    ComponentName cn;
                    if (0 != data.readInt()) {
                        cn = ComponentName.CREATOR.createFromParcel(data);
                    } else {
                        cn = null;
                    }

                    onActivityPaused(cn, data.readInt());
                    reply.writeNoException();
                    onTransact = true;

                    return onTransact;
                }

                case 4: {
                    data.enforceInterface(DESCRIPTOR);
                    ComponentName cn;
                    if (0 != data.readInt()) {
                        cn = ComponentName.CREATOR.createFromParcel(data);
                    } else {
                        cn = null;
                    }

                    onActivityDestroyed(cn, data.readInt());
                    reply.writeNoException();
                    onTransact = true;

                    return onTransact;
                }
            }
            // Any other code goes to Binder's default handling, which returns false for a code it
            // does not recognise.
            onTransact = super.onTransact(code, data, reply, flags);

            return onTransact;
        }

        /**
         * Client-side implementation for a receiver in another process; it holds only the remote
         * binder and turns each call into one transaction.
         */
        private static class Proxy implements ActivityCallback {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                // Returns the remote binder rather than this object, so two Proxies for the same
                // receiver give the same binder, and ActivityCallbackList keys its map on that
                // binder.
                return this.remote;
            }

            public void onActivityCreated(ComponentName cn, int flag)
                    throws RemoteException {
                // Both parcels come from a pool and are returned in the finally block, even when
                // transact or readException throws.
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    // The presence int goes before the component so that onTransact knows whether
                    // a ComponentName follows.
                    if ((null != cn)) {
                        parcel.writeInt(1);
                        cn.writeToParcel(parcel, 0);
                    } else {
                        parcel.writeInt(0);
                    }
                    parcel.writeInt(flag);
                    // Code 1 selects the created case in onTransact, and flag 0 makes this call
                    // block until the receiver returns.
                    this.remote.transact(1, parcel, reply, 0);
                    // Rethrows an exception that the receiving side recorded in the reply; after
                    // writeNoException it returns normally.
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            public void onActivityResumed(ComponentName cn, int flag)
                    throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    if ((null != cn)) {
                        parcel.writeInt(1);
                        cn.writeToParcel(parcel, 0);
                    } else {
                        parcel.writeInt(0);
                    }
                    parcel.writeInt(flag);
                    // Code 2 must match the resumed case in onTransact.
                    this.remote.transact(2, parcel, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            public void onActivityPaused(ComponentName cn, int flag)
                    throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    if ((null != cn)) {
                        parcel.writeInt(1);
                        cn.writeToParcel(parcel, 0);
                    } else {
                        parcel.writeInt(0);
                    }
                    parcel.writeInt(flag);
                    // Code 3 must match the paused case in onTransact.
                    this.remote.transact(3, parcel, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            public void onActivityDestroyed(ComponentName cn, int flag)
                    throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    if ((null != cn)) {
                        parcel.writeInt(1);
                        cn.writeToParcel(parcel, 0);
                    } else {
                        parcel.writeInt(0);
                    }
                    parcel.writeInt(flag);
                    // Code 4 must match the destroyed case in onTransact.
                    this.remote.transact(4, parcel, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }
        }
    }
}
