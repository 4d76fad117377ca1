/*
 * Carries install progress, completion and error reports across a Binder boundary from the side
 * doing the work back to a listener. A caller wraps a received IBinder with Stub.asInterface and
 * calls one of the three methods. Proxy packs the arguments into a Parcel under a numbered code,
 * and the listener's Stub.onTransact reads the same fields in the same order and dispatches to its
 * own implementation. Each call blocks until the listener returns, and an exception the listener
 * reports through the reply is rethrown to the caller.
 */
package com.qihoo.safe.clonemaster.core.install;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface InstallationCallback extends IInterface {
    
    abstract class Stub extends Binder implements InstallationCallback {
        public Stub() {
            // Attaching the descriptor lets queryLocalInterface on this binder return the stub
            // itself, which is how same-process asInterface calls skip Proxy.
            this.attachInterface(this, "com.qihoo.safe.clonemaster.core.pm.InstallationCallback");
        }
        
        public static InstallationCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface localInterface = binder.queryLocalInterface("com.qihoo.safe.clonemaster.core.pm.InstallationCallback");
                // Local binders come back as the stub itself and remote ones as Proxy. Null stays
                // null.
                return (InstallationCallback) (localInterface != null && localInterface instanceof InstallationCallback ? localInterface : new Proxy(binder));
            }
        }
        
        @Override
        public IBinder asBinder() {
            return this;
        }
        
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query so a client can check which interface
                // this binder speaks.
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.qihoo.safe.clonemaster.core.pm.InstallationCallback");
                    return true;
                case 1:
                    // Throws SecurityException if the caller's interface token differs from this
                    // descriptor, so a parcel meant for another interface is rejected before any
                    // field is read.
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.pm.InstallationCallback");
                    // Fields are read in the order Proxy.onProgress wrote them, string first and
                    // then int; changing the order on one side only would misread the parcel.
                    this.onProgress(data.readString(), data.readInt());
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.pm.InstallationCallback");
                    this.onFinished(data.readString());
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.pm.InstallationCallback");
                    this.onError(data.readString(), data.readInt());
                    reply.writeNoException();
                    return true;
                default:
                    // Unknown codes go to Binder's default handling, which returns false for codes
                    // it does not recognise.
                    return super.onTransact(code, data, reply, flags);
            }
        }
        
        private static class Proxy implements InstallationCallback {
            
            private IBinder remote;
            
            Proxy(IBinder remote) {
                this.remote = remote;
            }
            
            @Override
            public IBinder asBinder() {
                return this.remote;
            }
            
            @Override
            public void onError(String name, int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                
                try {
                    data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.pm.InstallationCallback");
                    data.writeString(name);
                    data.writeInt(code);
                    // Flags 0 makes this a synchronous call, so the thread waits until the
                    // listener's onError has finished.
                    this.remote.transact(3, data, reply, 0);
                    // Rethrows an exception the listener side wrote into the reply in place of
                    // writeNoException.
                    reply.readException();
                } finally {
                    // Both parcels come from a shared pool and are handed back even when transact
                    // or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public void onFinished(String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                
                try {
                    data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.pm.InstallationCallback");
                    data.writeString(name);
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public void onProgress(String name, int progress) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                
                try {
                    data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.pm.InstallationCallback");
                    data.writeString(name);
                    data.writeInt(progress);
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
    
    void onError(String name, int code) throws RemoteException;
    
    void onFinished(String name) throws RemoteException;
    
    void onProgress(String name, int progress) throws RemoteException;
}
