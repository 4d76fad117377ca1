package com.qihoo.safe.clonemaster.core.install;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Four calls share one shape: a name and a callback in, an int result out. Codes are 1 install, 2
 * update, 3 remove and 4 check.
 */
public interface InstallationService extends IInterface {
    
    abstract class Stub extends Binder implements InstallationService {
        public Stub() {
            // The descriptor is the wire identity. Callers must send exactly this token, or
            // enforceInterface rejects the transaction.
            this.attachInterface(this, "com.qihoo.safe.clonemaster.core.pm.IInstallationService");
        }
        
        public static InstallationService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface("com.qihoo.safe.clonemaster.core.pm.IInstallationService");
            return local instanceof InstallationService ? (InstallationService) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /** Sends one of the four calls under its code and reads the int result. */
        private static class Proxy implements InstallationService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private int call(int code, String name, InstallationCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.pm.IInstallationService");
                    data.writeString(name);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int install(String name, InstallationCallback callback) throws RemoteException {
                return call(1, name, callback);
            }

            @Override
            public int update(String name, InstallationCallback callback) throws RemoteException {
                return call(2, name, callback);
            }

            @Override
            public int remove(String name, InstallationCallback callback) throws RemoteException {
                return call(3, name, callback);
            }

            @Override
            public int check(String name, InstallationCallback callback) throws RemoteException {
                return call(4, name, callback);
            }
        }
        
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.qihoo.safe.clonemaster.core.pm.IInstallationService");
                    return true;
                // Arguments are read in a fixed order, name then callback binder. A null binder
                // reaches the method as a null callback.
                case 1: {
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.pm.IInstallationService");
                    int installResult = this.install(data.readString(), InstallationCallback.Stub.asInterface(data.readStrongBinder()));
                    // The status precedes the result so the caller's readException can consume it
                    // before the int.
                    reply.writeNoException();
                    reply.writeInt(installResult);
                    return true;
                }
                case 2: {
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.pm.IInstallationService");
                    int updateResult = this.update(data.readString(), InstallationCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(updateResult);
                    return true;
                }
                case 3: {
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.pm.IInstallationService");
                    int removeResult = this.remove(data.readString(), InstallationCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(removeResult);
                    return true;
                }
                case 4: {
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.pm.IInstallationService");
                    int checkResult = this.check(data.readString(), InstallationCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(checkResult);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
    
    /**
     * Declaration order does not set transaction codes; they are fixed only in onTransact.
     */
    int check(String name, InstallationCallback callback) throws RemoteException;
    
    int install(String name, InstallationCallback callback) throws RemoteException;
    
    int remove(String name, InstallationCallback callback) throws RemoteException;
    
    int update(String name, InstallationCallback callback) throws RemoteException;
}
