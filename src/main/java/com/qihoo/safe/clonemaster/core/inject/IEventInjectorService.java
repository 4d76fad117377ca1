package com.qihoo.safe.clonemaster.core.inject;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract of the event injector (EventInjectorStub): replaying a recorded setting,
 * recording a new one, and the setting the control panel starts.
 */
public interface IEventInjectorService extends IInterface {
    String DESCRIPTOR = "com.qihoo.safe.clonemaster.core.inject.IEventInjectorService";

    abstract class IEventInjectorServiceStub extends Binder implements IEventInjectorService {

        private static class IEventInjectorServiceProxy implements IEventInjectorService {
            private IBinder remote;

            IEventInjectorServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            private Parcel transact(int code, String arg) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(arg);
                    this.remote.transact(code, _data, _reply, 0);
                    _reply.readException();
                    return _reply;
                } catch (RemoteException | RuntimeException e) {
                    _reply.recycle();
                    throw e;
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public boolean startReplay(String name) throws RemoteException {
                Parcel _reply = transact(1, name);
                try {
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                }
            }

            @Override
            public void startRecord(String name) throws RemoteException {
                transact(2, name).recycle();
            }

            @Override
            public void stop() throws RemoteException {
                transact(3, null).recycle();
            }

            @Override
            public void setDefaultSetting(String name) throws RemoteException {
                transact(4, name).recycle();
            }

            @Override
            public String getDefaultSetting() throws RemoteException {
                Parcel _reply = transact(5, null);
                try {
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                }
            }
        }

        public IEventInjectorServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IEventInjectorService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IEventInjectorService)) {
                return new IEventInjectorServiceProxy(obj);
            }
            return (IEventInjectorService) iin;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < 1 || code > 5) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            String arg = data.readString();
            switch (code) {
                case 1:
                    boolean _result = startReplay(arg);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                case 2:
                    startRecord(arg);
                    break;
                case 3:
                    stop();
                    break;
                case 4:
                    setDefaultSetting(arg);
                    break;
                default:
                    String _name = getDefaultSetting();
                    reply.writeNoException();
                    reply.writeString(_name);
                    return true;
            }
            reply.writeNoException();
            return true;
        }
    }

    boolean startReplay(String name) throws RemoteException;

    void startRecord(String name) throws RemoteException;

    void stop() throws RemoteException;

    void setDefaultSetting(String name) throws RemoteException;

    String getDefaultSetting() throws RemoteException;
}
