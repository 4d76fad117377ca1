/*
 * Delivers a completion notice, carrying a name and a success flag, from one process to an
 * observer in another. Proxy.onComplete sends it as a one-way transaction, so the sender neither
 * waits nor sees the observer's exceptions. Stub.onTransact decodes the fields and calls the
 * observer's onComplete.
 */
package com.qihoo.safe.clonemaster.core.install;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PackageDataObserver extends IInterface {
    
    abstract class Stub extends Binder implements PackageDataObserver {
        public Stub() {
            this.attachInterface(this, "com.qihoo.safe.clonemaster.core.pm.IPackageDataObserver");
        }
        
        public static PackageDataObserver asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface localInterface = binder.queryLocalInterface("com.qihoo.safe.clonemaster.core.pm.IPackageDataObserver");
                // Same-process binders return the local observer; others are wrapped in Proxy.
                // Null stays null.
                return (PackageDataObserver) (localInterface != null && localInterface instanceof PackageDataObserver ? localInterface : new Proxy(binder));
            }
        }
        
        @Override
        public IBinder asBinder() {
            return this;
        }
        
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Starts true so the two handled cases need only break; only the default branch
            // replaces it with Binder's answer.
            boolean handled = true;
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.qihoo.safe.clonemaster.core.pm.IPackageDataObserver");
                    break;
                case 1:
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.pm.IPackageDataObserver");
                    String name = data.readString();
                    // The boolean travels as an int, 1 for true and 0 for false, and any nonzero
                    // value reads back as true.
                    boolean succeeded = data.readInt() != 0;
                    // Nothing is written to reply, since the one-way sender never reads one.
                    this.onComplete(name, succeeded);
                    break;
                default:
                    handled = super.onTransact(code, data, reply, flags);
                    break;
            }
            
            return handled;
        }
        
        private static class Proxy implements PackageDataObserver {
            private IBinder remote;
            
            Proxy(IBinder remote) {
                this.remote = remote;
            }
            
            @Override
            public IBinder asBinder() {
                return this.remote;
            }
            
            @Override
            public void onComplete(String name, boolean succeeded) throws RemoteException {
                Parcel data = Parcel.obtain();
                
                try {
                    data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.pm.IPackageDataObserver");
                    data.writeString(name);
                    data.writeInt(succeeded ? 1 : 0);
                    // one-way call: no reply parcel
                    this.remote.transact(1, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Only the data parcel needs recycling because no reply parcel was obtained.
                    data.recycle();
                }
                
            }
        }
    }
    
    void onComplete(String name, boolean succeeded) throws RemoteException;
}
