package com.qihoo.safe.clonemaster.core.install;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract with one call, optimizeDex, sent as transaction code 1 and answered with an int.
 */
public interface IDexOptimizationService extends IInterface {
    
    abstract class Stub extends Binder implements IDexOptimizationService {
        public Stub() {
            // Proxy and stub must use this exact descriptor, or enforceInterface rejects the call.
            this.attachInterface(this, "com.qihoo.safe.clonemaster.core.pm.IDexOptimizationService");
        }
        
        public static IDexOptimizationService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface localInterface = binder.queryLocalInterface("com.qihoo.safe.clonemaster.core.pm.IDexOptimizationService");
                // Same-process callers get the stub itself and skip parceling; remote ones get
                // Proxy. A null binder yields null.
                return localInterface != null && localInterface instanceof IDexOptimizationService ? (IDexOptimizationService) localInterface : new Proxy(binder);
            }
        }
        
        @Override
        public IBinder asBinder() {
            return this;
        }
        
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.qihoo.safe.clonemaster.core.pm.IDexOptimizationService");
                    return true;
                case 1: {
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.pm.IDexOptimizationService");
                    // Reads follow the proxy's write order: name, then callback binder. A null
                    // binder arrives as a null callback.
                    int result = this.optimizeDex(data.readString(), InstallationCallback.Stub.asInterface(data.readStrongBinder()));
                    // The status goes first so the proxy's readException consumes it before
                    // readInt.
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
        
        private static class Proxy implements IDexOptimizationService {
            private IBinder remote;
            
            Proxy(IBinder remote) {
                this.remote = remote;
            }
            
            @Override
            public IBinder asBinder() {
                return this.remote;
            }
            
            @Override
            public int optimizeDex(String name, InstallationCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                
                int result;
                try {
                    data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.pm.IDexOptimizationService");
                    data.writeString(name);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                
                return result;
            }
        }
    }
    
    int optimizeDex(String name, InstallationCallback callback) throws RemoteException;
}
