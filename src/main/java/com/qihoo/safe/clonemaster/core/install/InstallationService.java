/*
 * Defines a cross-process request interface through which a caller asks a remote implementation to
 * run one of four steps for a given name, handing it an InstallationCallback to report back on.
 * Proxy turns each method into a synchronous transaction whose parcel holds the interface token,
 * the name and the callback's binder, then waits for an int. Stub.onTransact reads those fields
 * back, rewraps the binder with InstallationCallback.Stub.asInterface so the implementation can
 * call the caller back, and writes the int into the reply. Both sides must agree on codes and
 * field order.
 */
package com.qihoo.safe.clonemaster.core.install;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Four calls share one shape: a name and a callback in, an int result out. Codes are 1 copyApk, 2
 * saveSignature, 3 copyNativeLibs and 4 copyObbFiles.
 */
public interface InstallationService extends IInterface {
    
    abstract class Stub extends Binder implements InstallationService {
        public Stub() {
            // Attaching the descriptor is what lets queryLocalInterface find this stub when
            // asInterface runs in the same process.
            this.attachInterface(this, "com.qihoo.safe.clonemaster.core.pm.IInstallationService");
        }
        
        public static InstallationService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface("com.qihoo.safe.clonemaster.core.pm.IInstallationService");
            // instanceof is false for a null local interface, so a binder from another process
            // gets a new Proxy here.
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

            /**
             * Shared by all four methods and only the code differs, so the parcel layout written
             * here must match what each onTransact case reads.
             */
            private int call(int code, String name, InstallationCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.pm.IInstallationService");
                    data.writeString(name);
                    // A null callback is sent as a null binder, and on the receiving side
                    // asInterface turns it back into null, so implementations receive null in that
                    // case.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Flags 0 makes the call synchronous: the thread blocks until the remote
                    // method returns its result.
                    remote.transact(code, data, reply, 0);
                    // Must run before readInt because it consumes the status header and rethrows a
                    // remote exception, in which case no result is read.
                    reply.readException();
                    return reply.readInt();
                } finally {
                    // Recycled in finally so the pooled parcels go back even when the transaction
                    // throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int copyApk(String name, InstallationCallback callback) throws RemoteException {
                return call(1, name, callback);
            }

            @Override
            public int saveSignature(String name, InstallationCallback callback) throws RemoteException {
                return call(2, name, callback);
            }

            @Override
            public int copyNativeLibs(String name, InstallationCallback callback) throws RemoteException {
                return call(3, name, callback);
            }

            @Override
            public int copyObbFiles(String name, InstallationCallback callback) throws RemoteException {
                return call(4, name, callback);
            }
        }
        
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.qihoo.safe.clonemaster.core.pm.IInstallationService");
                    return true;
                case 1: {
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.pm.IInstallationService");
                    // readStrongBinder yields the caller's callback binder, and asInterface wraps
                    // it in a Proxy when it comes from another process, so calls on it travel back
                    // to the caller.
                    int copyApkResult = this.copyApk(data.readString(), InstallationCallback.Stub.asInterface(data.readStrongBinder()));
                    // Status goes first and the int result after it, the same order call() reads
                    // them in.
                    reply.writeNoException();
                    reply.writeInt(copyApkResult);
                    return true;
                }
                case 2: {
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.pm.IInstallationService");
                    int saveSignatureResult = this.saveSignature(data.readString(), InstallationCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(saveSignatureResult);
                    return true;
                }
                case 3: {
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.pm.IInstallationService");
                    int copyNativeLibsResult = this.copyNativeLibs(data.readString(), InstallationCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(copyNativeLibsResult);
                    return true;
                }
                case 4: {
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.pm.IInstallationService");
                    int copyObbFilesResult = this.copyObbFiles(data.readString(), InstallationCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(copyObbFilesResult);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
    
    int copyObbFiles(String name, InstallationCallback callback) throws RemoteException;
    
    int copyApk(String name, InstallationCallback callback) throws RemoteException;
    
    int copyNativeLibs(String name, InstallationCallback callback) throws RemoteException;
    
    int saveSignature(String name, InstallationCallback callback) throws RemoteException;
}
