/*
 * A hand-written binder interface between the engine and a clone's stub process. Stub maps
 * transaction codes 1 to 8 onto the methods in declaration order, and Proxy sends the same codes
 * with arguments in the same order, so both sides must change together. asInterface gives the
 * local object within one process and a Proxy otherwise. Each Proxy call writes the interface
 * token, blocks for the reply, and rethrows any exception the other side wrote.
 */
package com.qihoo.safe.clonemaster.core.bootstrap;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.qihoo.safe.clonemaster.core.activity.BroadcastFinishRequest;

/**
 * The binder a clone's stub process hands the engine's activity manager (written by hand like
 * core/activity/IActivityManager).
 */
public interface IClient extends IInterface {

    /** The binder of a content provider this process runs, by authority. */
    IBinder getServiceBinder(String authority) throws RemoteException;

    /** The package this process runs. */
    String getPackageName() throws RemoteException;

    /** This process's recent log lines. */
    String[] getRecentLogs() throws RemoteException;

    /** Another package joins this process. */
    void addPackage(String packageName) throws RemoteException;

    /** This process's IApplicationThread binder. */
    IBinder getApplicationThread() throws RemoteException;

    /** Starts the attach handshake: the process answers with the manager's onClientAttached. */
    void attach() throws RemoteException;

    /** Runs a static receiver of a clone for a broadcast the host holds. */
    void scheduleReceiver(String processName, ComponentName receiver, Intent intent,
                      BroadcastFinishRequest finishRequest, long finishTime) throws RemoteException;

    /** Ends this process; restartable tells whether its work may be started again. */
    void killProcess(boolean restartable) throws RemoteException;

    /**
     * Attaching the interface under DESCRIPTOR lets queryLocalInterface return this object when
     * the binder is used in its own process.
     */
    abstract class Stub extends Binder implements IClient {
        private static final String DESCRIPTOR = "com.qihoo.safe.clonemaster.core.bootstrap.IClient";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder whose local interface is an IClient is returned
         * directly, with no parceling; anything else is wrapped in a Proxy.
         */
        public static IClient asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof IClient) {
                return (IClient) iInterface;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION answers with the descriptor so a caller can check which
            // interface the binder implements.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside 1 to 8 go to Binder's default handling before the token check, so only
            // known codes need the interface token.
            if (code < 1 || code > 8) {
                return super.onTransact(code, data, reply, flags);
            }
            // Rejects data whose interface token is not DESCRIPTOR, the token Proxy.obtain writes
            // first.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case 1:
                    IBinder provider = getServiceBinder(data.readString());
                    // writeNoException goes before each result because Proxy.call runs
                    // readException on every reply before reading anything else.
                    reply.writeNoException();
                    reply.writeStrongBinder(provider);
                    break;
                case 2:
                    String pkg = getPackageName();
                    reply.writeNoException();
                    reply.writeString(pkg);
                    break;
                case 3:
                    String[] lines = getRecentLogs();
                    reply.writeNoException();
                    reply.writeStringArray(lines);
                    break;
                case 4:
                    addPackage(data.readString());
                    reply.writeNoException();
                    break;
                case 5:
                    IBinder thread = getApplicationThread();
                    reply.writeNoException();
                    reply.writeStrongBinder(thread);
                    break;
                case 6:
                    attach();
                    reply.writeNoException();
                    break;
                case 7:
                    // Arguments are read in the order the proxy writes them. readTypedObject
                    // returns null wherever the proxy wrote a null.
                    scheduleReceiver(data.readString(), data.readTypedObject(ComponentName.CREATOR),
                            data.readTypedObject(Intent.CREATOR), data.readTypedObject(BroadcastFinishRequest.CREATOR),
                            data.readLong());
                    reply.writeNoException();
                    break;
                // Codes are already limited to 1 to 8, so only 8, killProcess, reaches here; the
                // flag comes as an int, nonzero for true.
                default:
                    killProcess(data.readInt() != 0);
                    reply.writeNoException();
                    break;
            }
            return true;
        }

        /**
         * The caller-side half for a remote binder. Each method packs its arguments, calls through
         * call(), and reads its result from the reply.
         */
        private static class Proxy implements IClient {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /** Sends code with data and returns the reply, checked for exceptions. */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    // Flags 0 make this a two-way call, so the calling thread waits until the
                    // stub's onTransact returns.
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    // On failure the reply is recycled here, because the caller never receives it;
                    // on success the caller reads and recycles it.
                    reply.recycle();
                    throw e;
                } finally {
                    // The data parcel is recycled on every path, so callers must not touch it
                    // after call returns.
                    data.recycle();
                }
            }

            private Parcel obtain() {
                Parcel data = Parcel.obtain();
                // Every request starts with the interface token that the stub's enforceInterface
                // checks.
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            @Override
            public IBinder getServiceBinder(String authority) throws RemoteException {
                Parcel data = obtain();
                data.writeString(authority);
                Parcel reply = call(1, data);
                // The result is read before the reply is recycled, since a recycled parcel must
                // not be read.
                IBinder result = reply.readStrongBinder();
                reply.recycle();
                return result;
            }

            @Override
            public String getPackageName() throws RemoteException {
                Parcel reply = call(2, obtain());
                String result = reply.readString();
                reply.recycle();
                return result;
            }

            @Override
            public String[] getRecentLogs() throws RemoteException {
                Parcel reply = call(3, obtain());
                String[] result = reply.createStringArray();
                reply.recycle();
                return result;
            }

            @Override
            public void addPackage(String packageName) throws RemoteException {
                Parcel data = obtain();
                data.writeString(packageName);
                call(4, data).recycle();
            }

            @Override
            public IBinder getApplicationThread() throws RemoteException {
                Parcel reply = call(5, obtain());
                IBinder result = reply.readStrongBinder();
                reply.recycle();
                return result;
            }

            @Override
            public void attach() throws RemoteException {
                call(6, obtain()).recycle();
            }

            @Override
            public void scheduleReceiver(String processName, ComponentName receiver, Intent intent,
                                     BroadcastFinishRequest finishRequest, long finishTime) throws RemoteException {
                Parcel data = obtain();
                data.writeString(processName);
                // writeTypedObject writes a presence marker before each object, so null receiver,
                // intent or finish request arrive as null.
                data.writeTypedObject(receiver, 0);
                data.writeTypedObject(intent, 0);
                data.writeTypedObject(finishRequest, 0);
                data.writeLong(finishTime);
                call(7, data).recycle();
            }

            @Override
            public void killProcess(boolean restartable) throws RemoteException {
                Parcel data = obtain();
                // The flag is sent as 1 or 0.
                data.writeInt(restartable ? 1 : 0);
                call(8, data).recycle();
            }
        }
    }
}
