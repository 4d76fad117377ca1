/*
 * Declares the account service calls and carries them over Binder. AccountServiceStub is the
 * server base class, and its nested proxy packs each call into a Parcel for the stub's onTransact
 * to unpack and dispatch. Each call has a fixed transaction code from 1 to 21, and after the
 * interface token the proxy and the matching case must write and read the same fields in the same
 * order. Nullable Parcelables travel as a 1 or 0 flag, followed by the object only when the flag
 * is 1. asInterface returns the local object when caller and service share a process, so those
 * calls skip parceling.
 */
package com.qihoo.safe.clonemaster.core.account;

import android.accounts.Account;
import android.accounts.AuthenticatorDescription;
import android.accounts.IAccountManagerResponse;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder contract of the engine's account service (AccountService), one store of accounts per user
 * id. The calls that take a response answer through it, as the system AccountManager does.
 */
public interface IAccountService extends IInterface {

    /**
     * Subclasses implement the interface methods, and the stub turns each incoming transaction
     * into a direct call on them.
     */
    abstract class AccountServiceStub extends Binder implements IAccountService {

        /**
         * Each method writes the interface token and then the arguments in declared order, sends a
         * numbered transaction, and reads back the exception marker and any result. Every transact
         * passes flags 0, so each call blocks until the server's onTransact returns, even the
         * calls that answer later through a response.
         */
        private static class AccountServiceProxy implements IAccountService {
            /**
             * The server's binder; every call goes through its transact.
             */
            private IBinder remote;

            AccountServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder, so passing the proxy on hands over the server's
                // binder and not a new object.
                return this.remote;
            }

            @Override
            public AuthenticatorDescription[] getAuthenticatorTypes(int userId) throws RemoteException {
                // Both parcels come from the pool and are recycled in finally, even when transact
                // or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token lets the stub's enforceInterface reject a parcel meant for another
                    // interface.
                    _data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.account.IAccountService");
                    _data.writeInt(userId);
                    // Code 1 must stay paired with case 1 in onTransact; changing either side
                    // alone breaks the call.
                    this.remote.transact(1, _data, _reply, 0);
                    // readException rethrows an exception that the server wrote in place of the
                    // no-exception marker, before any result is read.
                    _reply.readException();
                    // Reads the array that case 1 writes with writeTypedArray; a null array on the
                    // server comes back as null.
                    return _reply.createTypedArray(AuthenticatorDescription.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void getAuthToken(int userId, IAccountManagerResponse response, Account account, String authTokenType, boolean notifyOnAuthFailure, boolean expectActivityLaunch, Bundle options) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.account.IAccountService");
                    _data.writeInt(userId);
                    // The response goes as its binder, so the server answers by calling back into
                    // this process; a null response is written as a null binder.
                    _data.writeStrongBinder(response != null ? response.asBinder() : null);
                    // A 1 flag followed by the account's fields, or a bare 0 that the stub reads
                    // back as null.
                    if (account != null) {
                        _data.writeInt(1);
                        account.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeString(authTokenType);
                    // Booleans go as ints 1 or 0, because the stub reads them back with readInt()
                    // != 0.
                    _data.writeInt(notifyOnAuthFailure ? 1 : 0);
                    _data.writeInt(expectActivityLaunch ? 1 : 0);
                    if (options != null) {
                        _data.writeInt(1);
                        options.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // No result is read after code 2; the token arrives later through the
                    // response.
                    this.remote.transact(2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean addAccountExplicitly(int userId, Account account, String password, Bundle extras) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.account.IAccountService");
                    _data.writeInt(userId);
                    if (account != null) {
                        _data.writeInt(1);
                        account.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeString(password);
                    if (extras != null) {
                        _data.writeInt(1);
                        extras.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    this.remote.transact(3, _data, _reply, 0);
                    _reply.readException();
                    // The boolean result comes back as an int, and any nonzero value is true.
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public Account[] getAccountsByType(int userId, String type) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.account.IAccountService");
                    _data.writeInt(userId);
                    // A null type is sent as a null string; AccountService treats it as every
                    // type.
                    _data.writeString(type);
                    this.remote.transact(4, _data, _reply, 0);
                    _reply.readException();
                    // Builds the accounts with Account.CREATOR from the typed array written by
                    // case 4.
                    return _reply.createTypedArray(Account.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getUserData(int userId, Account account, String key) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.account.IAccountService");
                    _data.writeInt(userId);
                    if (account != null) {
                        _data.writeInt(1);
                        account.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeString(key);
                    this.remote.transact(5, _data, _reply, 0);
                    _reply.readException();
                    // The stored value, or null when the account or key is missing.
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getPassword(int userId, Account account) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.account.IAccountService");
                    _data.writeInt(userId);
                    if (account != null) {
                        _data.writeInt(1);
                        account.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    this.remote.transact(6, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void hasFeatures(int userId, IAccountManagerResponse response, Account account, String[] features) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.account.IAccountService");
                    _data.writeInt(userId);
                    _data.writeStrongBinder(response != null ? response.asBinder() : null);
                    if (account != null) {
                        _data.writeInt(1);
                        account.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // writeStringArray accepts null, and createStringArray on the stub side
                    // returns null for it.
                    _data.writeStringArray(features);
                    // Code 7 returns nothing here; whether the account has the features arrives
                    // through the response.
                    this.remote.transact(7, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean removeAccount(int userId, Account account) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.account.IAccountService");
                    _data.writeInt(userId);
                    if (account != null) {
                        _data.writeInt(1);
                        account.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    this.remote.transact(8, _data, _reply, 0);
                    _reply.readException();
                    // False when no stored account matched.
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void clearPassword(int userId, Account account) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.account.IAccountService");
                    _data.writeInt(userId);
                    if (account != null) {
                        _data.writeInt(1);
                        account.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Code 9 carries no password value; the server clears the password, and with
                    // it the cached tokens.
                    this.remote.transact(9, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void updateCredentials(int userId, IAccountManagerResponse response, Account account, String authTokenType) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.account.IAccountService");
                    _data.writeInt(userId);
                    _data.writeStrongBinder(response != null ? response.asBinder() : null);
                    if (account != null) {
                        _data.writeInt(1);
                        account.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeString(authTokenType);
                    // Code 10 sends no options; the service adds only the shared options before
                    // calling the authenticator.
                    this.remote.transact(10, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setPassword(int userId, Account account, String password) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.account.IAccountService");
                    _data.writeInt(userId);
                    if (account != null) {
                        _data.writeInt(1);
                        account.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // A null password is allowed and travels as a null string.
                    _data.writeString(password);
                    this.remote.transact(11, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void addAccount(int userId, IAccountManagerResponse response, String accountType, String authTokenType, String[] requiredFeatures, boolean expectActivityLaunch, Bundle options) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.account.IAccountService");
                    _data.writeInt(userId);
                    _data.writeStrongBinder(response != null ? response.asBinder() : null);
                    _data.writeString(accountType);
                    _data.writeString(authTokenType);
                    // After the response binder, the order is type, token type, features, launch
                    // flag, then options, which is exactly the order case 12 reads.
                    _data.writeStringArray(requiredFeatures);
                    _data.writeInt(expectActivityLaunch ? 1 : 0);
                    if (options != null) {
                        _data.writeInt(1);
                        options.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    this.remote.transact(12, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean accountAuthenticated(int userId, Account account) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.account.IAccountService");
                    _data.writeInt(userId);
                    if (account != null) {
                        _data.writeInt(1);
                        account.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    this.remote.transact(13, _data, _reply, 0);
                    _reply.readException();
                    // False when the account is unknown; no timestamp is recorded then.
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setAuthToken(int userId, Account account, String authTokenType, String authToken) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.account.IAccountService");
                    _data.writeInt(userId);
                    if (account != null) {
                        _data.writeInt(1);
                        account.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeString(authTokenType);
                    // A null token is sent as is, and the service treats it as a removal.
                    _data.writeString(authToken);
                    this.remote.transact(14, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void getAuthTokenLabel(int userId, IAccountManagerResponse response, String accountType, String authTokenType) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.account.IAccountService");
                    _data.writeInt(userId);
                    _data.writeStrongBinder(response != null ? response.asBinder() : null);
                    _data.writeString(accountType);
                    _data.writeString(authTokenType);
                    // Code 15 returns nothing here; the label comes back through the response.
                    this.remote.transact(15, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void confirmCredentials(int userId, IAccountManagerResponse response, Account account, Bundle options, boolean expectActivityLaunch) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.account.IAccountService");
                    _data.writeInt(userId);
                    _data.writeStrongBinder(response != null ? response.asBinder() : null);
                    if (account != null) {
                        _data.writeInt(1);
                        account.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (options != null) {
                        _data.writeInt(1);
                        options.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Here the launch flag follows the options, while getAuthToken sends it before
                    // them; case 16 reads in this same order.
                    _data.writeInt(expectActivityLaunch ? 1 : 0);
                    this.remote.transact(16, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void editProperties(int userId, IAccountManagerResponse response, String accountType, boolean expectActivityLaunch) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.account.IAccountService");
                    _data.writeInt(userId);
                    _data.writeStrongBinder(response != null ? response.asBinder() : null);
                    _data.writeString(accountType);
                    _data.writeInt(expectActivityLaunch ? 1 : 0);
                    // Code 17 returns nothing directly; the authenticator's answer goes to the
                    // response.
                    this.remote.transact(17, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setAuthenticatorOption(int userId, String key, String value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.account.IAccountService");
                    _data.writeInt(userId);
                    // userId is sent, but AccountService does not use it: options are shared by
                    // all users.
                    _data.writeString(key);
                    _data.writeString(value);
                    this.remote.transact(18, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void getAccountsByFeatures(int userId, IAccountManagerResponse response, String type, String[] features) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.account.IAccountService");
                    _data.writeInt(userId);
                    _data.writeStrongBinder(response != null ? response.asBinder() : null);
                    _data.writeString(type);
                    _data.writeStringArray(features);
                    // Code 19 replies through the response once every candidate has been checked,
                    // or at once when there are no features.
                    this.remote.transact(19, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setUserData(int userId, Account account, String key, String value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.account.IAccountService");
                    _data.writeInt(userId);
                    if (account != null) {
                        _data.writeInt(1);
                        account.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeString(key);
                    // A null value travels as a null string, and the service deletes the key for
                    // it.
                    _data.writeString(value);
                    this.remote.transact(20, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getPreviousName(int userId, Account account) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.account.IAccountService");
                    _data.writeInt(userId);
                    if (account != null) {
                        _data.writeInt(1);
                        account.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    this.remote.transact(21, _data, _reply, 0);
                    _reply.readException();
                    // The account's earlier name, or null when unknown or unset.
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

        }

        /**
         * attachInterface registers this object under the descriptor, so queryLocalInterface in
         * asInterface finds it inside the same process.
         */
        public AccountServiceStub() {
            attachInterface(this, "com.qihoo.safe.clonemaster.core.account.IAccountService");
        }

        /**
         * A null binder gives null. A binder from this process gives the local object cast to the
         * interface, and any other binder is wrapped in a new proxy.
         */
        public static IAccountService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.qihoo.safe.clonemaster.core.account.IAccountService");
            if (iin == null || !(iin instanceof IAccountService)) {
                return new AccountServiceProxy(obj);
            }
            return (IAccountService) iin;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case checks the token, reads the arguments in the proxy's order, calls the
         * implementation, and then writes the no-exception marker and any result.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case IBinder.INTERFACE_TRANSACTION /*1598968902*/:
                    // Answers the framework's descriptor query with the interface name, without
                    // checking a token.
                    reply.writeString("com.qihoo.safe.clonemaster.core.account.IAccountService");
                    return true;
                case 1: {
                    // enforceInterface throws SecurityException when the token does not match this
                    // interface.
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.account.IAccountService");
                    int _arg0 = data.readInt();
                    AuthenticatorDescription[] _result = getAuthenticatorTypes(_arg0);
                    reply.writeNoException();
                    // PARCELABLE_WRITE_RETURN_VALUE marks the array as a return value.
                    reply.writeTypedArray(_result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case 2: {
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.account.IAccountService");
                    int _arg0 = data.readInt();
                    // Wraps the caller's binder so the implementation can answer back to the
                    // client.
                    IAccountManagerResponse _arg1 = IAccountManagerResponse.Stub.asInterface(data.readStrongBinder());
                    // Reads the presence flag first; the account's fields follow only when the
                    // flag is nonzero.
                    Account _arg2 = data.readInt() != 0 ? Account.CREATOR.createFromParcel(data) : null;
                    String _arg3 = data.readString();
                    boolean _arg4 = data.readInt() != 0;
                    boolean _arg5 = data.readInt() != 0;
                    Bundle _arg6 = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    getAuthToken(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6);
                    // Written after the call returns, so a caller blocked in transact resumes only
                    // once the implementation has finished.
                    reply.writeNoException();
                    return true;
                }
                case 3: {
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.account.IAccountService");
                    int _arg0 = data.readInt();
                    Account _arg1 = data.readInt() != 0 ? Account.CREATOR.createFromParcel(data) : null;
                    String _arg2 = data.readString();
                    Bundle _arg3 = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    boolean _result = addAccountExplicitly(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    // Sent as 1 or 0 for the proxy's readInt() != 0.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case 4: {
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.account.IAccountService");
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    Account[] _result = getAccountsByType(_arg0, _arg1);
                    reply.writeNoException();
                    // Written as a typed array, matching createTypedArray in the proxy.
                    reply.writeTypedArray(_result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case 5: {
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.account.IAccountService");
                    int _arg0 = data.readInt();
                    Account _arg1 = data.readInt() != 0 ? Account.CREATOR.createFromParcel(data) : null;
                    String _arg2 = data.readString();
                    String _result = getUserData(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case 6: {
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.account.IAccountService");
                    int _arg0 = data.readInt();
                    Account _arg1 = data.readInt() != 0 ? Account.CREATOR.createFromParcel(data) : null;
                    String _result = getPassword(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case 7: {
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.account.IAccountService");
                    int _arg0 = data.readInt();
                    IAccountManagerResponse _arg1 = IAccountManagerResponse.Stub.asInterface(data.readStrongBinder());
                    Account _arg2 = data.readInt() != 0 ? Account.CREATOR.createFromParcel(data) : null;
                    // createStringArray returns null when the proxy sent a null array.
                    String[] _arg3 = data.createStringArray();
                    hasFeatures(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                case 8: {
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.account.IAccountService");
                    int _arg0 = data.readInt();
                    Account _arg1 = data.readInt() != 0 ? Account.CREATOR.createFromParcel(data) : null;
                    boolean _result = removeAccount(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case 9: {
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.account.IAccountService");
                    int _arg0 = data.readInt();
                    Account _arg1 = data.readInt() != 0 ? Account.CREATOR.createFromParcel(data) : null;
                    // No password is read for code 9; clearing sets it to null on the server.
                    clearPassword(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case 10: {
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.account.IAccountService");
                    int _arg0 = data.readInt();
                    IAccountManagerResponse _arg1 = IAccountManagerResponse.Stub.asInterface(data.readStrongBinder());
                    Account _arg2 = data.readInt() != 0 ? Account.CREATOR.createFromParcel(data) : null;
                    String _arg3 = data.readString();
                    updateCredentials(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                case 11: {
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.account.IAccountService");
                    int _arg0 = data.readInt();
                    Account _arg1 = data.readInt() != 0 ? Account.CREATOR.createFromParcel(data) : null;
                    String _arg2 = data.readString();
                    setPassword(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case 12: {
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.account.IAccountService");
                    int _arg0 = data.readInt();
                    IAccountManagerResponse _arg1 = IAccountManagerResponse.Stub.asInterface(data.readStrongBinder());
                    String _arg2 = data.readString();
                    String _arg3 = data.readString();
                    String[] _arg4 = data.createStringArray();
                    boolean _arg5 = data.readInt() != 0;
                    Bundle _arg6 = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    // Arguments are read in the proxy's order: type, token type, features, launch
                    // flag, options.
                    addAccount(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6);
                    reply.writeNoException();
                    return true;
                }
                case 13: {
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.account.IAccountService");
                    int _arg0 = data.readInt();
                    Account _arg1 = data.readInt() != 0 ? Account.CREATOR.createFromParcel(data) : null;
                    boolean _result = accountAuthenticated(_arg0, _arg1);
                    reply.writeNoException();
                    // Sent as 1 or 0; zero means the account was not found.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case 14: {
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.account.IAccountService");
                    int _arg0 = data.readInt();
                    Account _arg1 = data.readInt() != 0 ? Account.CREATOR.createFromParcel(data) : null;
                    String _arg2 = data.readString();
                    String _arg3 = data.readString();
                    setAuthToken(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                case 15: {
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.account.IAccountService");
                    int _arg0 = data.readInt();
                    IAccountManagerResponse _arg1 = IAccountManagerResponse.Stub.asInterface(data.readStrongBinder());
                    String _arg2 = data.readString();
                    String _arg3 = data.readString();
                    getAuthTokenLabel(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                case 16: {
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.account.IAccountService");
                    int _arg0 = data.readInt();
                    IAccountManagerResponse _arg1 = IAccountManagerResponse.Stub.asInterface(data.readStrongBinder());
                    Account _arg2 = data.readInt() != 0 ? Account.CREATOR.createFromParcel(data) : null;
                    Bundle _arg3 = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    // The launch flag is read last, matching the proxy's confirmCredentials.
                    boolean _arg4 = data.readInt() != 0;
                    confirmCredentials(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    return true;
                }
                case 17: {
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.account.IAccountService");
                    int _arg0 = data.readInt();
                    IAccountManagerResponse _arg1 = IAccountManagerResponse.Stub.asInterface(data.readStrongBinder());
                    String _arg2 = data.readString();
                    boolean _arg3 = data.readInt() != 0;
                    editProperties(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                case 18: {
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.account.IAccountService");
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    // Both strings may be null; the service stores whatever arrives under the key.
                    setAuthenticatorOption(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case 19: {
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.account.IAccountService");
                    int _arg0 = data.readInt();
                    IAccountManagerResponse _arg1 = IAccountManagerResponse.Stub.asInterface(data.readStrongBinder());
                    String _arg2 = data.readString();
                    String[] _arg3 = data.createStringArray();
                    // The response is kept by the service and used after this transaction has
                    // returned.
                    getAccountsByFeatures(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                case 20: {
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.account.IAccountService");
                    int _arg0 = data.readInt();
                    Account _arg1 = data.readInt() != 0 ? Account.CREATOR.createFromParcel(data) : null;
                    String _arg2 = data.readString();
                    String _arg3 = data.readString();
                    // A null value deletes the key on the server.
                    setUserData(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                case 21: {
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.account.IAccountService");
                    int _arg0 = data.readInt();
                    Account _arg1 = data.readInt() != 0 ? Account.CREATOR.createFromParcel(data) : null;
                    String _result = getPreviousName(_arg0, _arg1);
                    reply.writeNoException();
                    // writeString accepts null, so a missing name reaches the proxy as null.
                    reply.writeString(_result);
                    return true;
                }
                default:
                    // Codes not listed above go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    /**
     * In AccountService userId is ignored here, and every scanned type is returned.
     */
    AuthenticatorDescription[] getAuthenticatorTypes(int userId) throws RemoteException;

    /**
     * Like every call that takes an IAccountManagerResponse, this returns nothing directly; its
     * result or error is delivered through the response.
     */
    void getAuthToken(int userId, IAccountManagerResponse response, Account account, String authTokenType, boolean notifyOnAuthFailure, boolean expectActivityLaunch, Bundle options) throws RemoteException;

    /**
     * In AccountService this is false for a null account or one already stored for the user.
     */
    boolean addAccountExplicitly(int userId, Account account, String password, Bundle extras) throws RemoteException;

    Account[] getAccountsByType(int userId, String type) throws RemoteException;

    String getUserData(int userId, Account account, String key) throws RemoteException;

    String getPassword(int userId, Account account) throws RemoteException;

    void hasFeatures(int userId, IAccountManagerResponse response, Account account, String[] features) throws RemoteException;

    /**
     * In AccountService only the stored record is removed, and no authenticator is involved.
     */
    boolean removeAccount(int userId, Account account) throws RemoteException;

    void clearPassword(int userId, Account account) throws RemoteException;

    void updateCredentials(int userId, IAccountManagerResponse response, Account account, String authTokenType) throws RemoteException;

    void setPassword(int userId, Account account, String password) throws RemoteException;

    void addAccount(int userId, IAccountManagerResponse response, String accountType, String authTokenType, String[] requiredFeatures, boolean expectActivityLaunch, Bundle options) throws RemoteException;

    boolean accountAuthenticated(int userId, Account account) throws RemoteException;

    /**
     * In AccountService a null token removes the cached token for that type.
     */
    void setAuthToken(int userId, Account account, String authTokenType, String authToken) throws RemoteException;

    void getAuthTokenLabel(int userId, IAccountManagerResponse response, String accountType, String authTokenType) throws RemoteException;

    void confirmCredentials(int userId, IAccountManagerResponse response, Account account, Bundle options, boolean expectActivityLaunch) throws RemoteException;

    void editProperties(int userId, IAccountManagerResponse response, String accountType, boolean expectActivityLaunch) throws RemoteException;

    /**
     * In AccountService these options are merged into every later authenticator call for every
     * user.
     */
    void setAuthenticatorOption(int userId, String key, String value) throws RemoteException;

    void getAccountsByFeatures(int userId, IAccountManagerResponse response, String type, String[] features) throws RemoteException;

    void setUserData(int userId, Account account, String key, String value) throws RemoteException;

    /**
     * In AccountService this returns null when the account is unknown.
     */
    String getPreviousName(int userId, Account account) throws RemoteException;

}
