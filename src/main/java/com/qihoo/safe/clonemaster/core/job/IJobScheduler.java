/*
 * Defines a Binder interface for scheduling, cancelling and listing JobInfo jobs, with a stub that
 * receives calls and a proxy that sends them. A caller gets an IJobScheduler through asInterface.
 * In the same process that is the stub implementation itself; otherwise it is a proxy that writes
 * the arguments into a Parcel and transacts on the remote IBinder. The stub's onTransact reads
 * those Parcels in the same order and dispatches to the abstract methods that a concrete subclass
 * supplies. Proxy and stub share the interface token string and the transaction codes 1 to 6, so
 * any change to the write order or the codes on one side must be made on the other as well.
 */
package com.qihoo.safe.clonemaster.core.job;

import android.app.job.JobInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IJobScheduler extends IInterface {

    /**
     * Server side: a concrete subclass implements the six operations, and the Binder framework
     * delivers incoming calls to onTransact.
     */
    abstract class JobSchedulerStub extends Binder implements IJobScheduler {

        /**
         * Client-side wrapper used when the binder lives in another process. Each method obtains
         * two Parcels, marshals the arguments and transacts with flags 0, so it blocks for the
         * reply. Both Parcels are recycled in finally, even when transact or readException throws.
         */
        private static class JobSchedulerProxy implements IJobScheduler {
            private IBinder remote;

            JobSchedulerProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public int schedule(JobInfo job) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token lets the stub's enforceInterface reject Parcels meant for a
                    // different interface.
                    _data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.job.IJobScheduler");
                    // A leading int marks presence: 1 means a JobInfo follows and 0 means null.
                    // The stub reads this marker before deciding whether to unparcel.
                    if (job != null) {
                        _data.writeInt(1);
                        job.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    this.remote.transact(1, _data, _reply, 0);
                    // Rethrows any exception the stub recorded. The result int is read only after
                    // this, matching the stub, which writes writeNoException before the value.
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int scheduleAsPackage(JobInfo job, String packageName, int userId, String tag) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.job.IJobScheduler");
                    if (job != null) {
                        _data.writeInt(1);
                        job.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // The write order here (job marker, package, user id, tag) must match the
                    // reads in onTransact case 2.
                    _data.writeString(packageName);
                    _data.writeInt(userId);
                    _data.writeString(tag);
                    this.remote.transact(2, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void cancel(int jobId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.job.IJobScheduler");
                    _data.writeInt(jobId);
                    this.remote.transact(3, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void cancelAll() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.job.IJobScheduler");
                    this.remote.transact(4, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public List<JobInfo> getAllPendingJobs() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.job.IJobScheduler");
                    this.remote.transact(5, _data, _reply, 0);
                    _reply.readException();
                    // Reads the list the stub wrote with writeTypedList; a null list written by
                    // the stub comes back as null here.
                    List<JobInfo> _result = _reply.createTypedArrayList(JobInfo.CREATOR);
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public JobInfo getPendingJob(int jobId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.job.IJobScheduler");
                    _data.writeInt(jobId);
                    this.remote.transact(6, _data, _reply, 0);
                    _reply.readException();
                    // Mirrors the stub's presence marker, so 0 yields null instead of an attempt
                    // to unparcel.
                    JobInfo _result = _reply.readInt() != 0 ? JobInfo.CREATOR.createFromParcel(_reply) : null;
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public JobSchedulerStub() {
            // Registering this object under the token lets queryLocalInterface find it, so
            // asInterface in the same process returns the stub itself.
            attachInterface(this, "com.qihoo.safe.clonemaster.core.job.IJobScheduler");
        }

        /**
         * Returns null for a null binder and the local object when queryLocalInterface yields an
         * IJobScheduler. Otherwise it returns a new proxy around the binder.
         */
        public static IJobScheduler asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.qihoo.safe.clonemaster.core.job.IJobScheduler");
            if (iin == null || !(iin instanceof IJobScheduler)) {
                return new JobSchedulerProxy(obj);
            }
            return (IJobScheduler) iin;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            JobInfo _arg0;
            switch (code) {
                // Answers the standard interface-descriptor query with the token string.
                case IBinder.INTERFACE_TRANSACTION /*1598968902*/:
                    reply.writeString("com.qihoo.safe.clonemaster.core.job.IJobScheduler");
                    return true;
                case 1:
                    // Throws if the incoming Parcel carries a different interface token.
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.job.IJobScheduler");
                    if (data.readInt() != 0) {
                        _arg0 = JobInfo.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    int _result = schedule(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                case 2:
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.job.IJobScheduler");
                    if (data.readInt() != 0) {
                        _arg0 = JobInfo.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    // Reuses the _result variable declared under case 1, which Java allows because
                    // all cases share one switch block. The string, int and string are read in the
                    // order the proxy wrote them.
                    _result = scheduleAsPackage(_arg0, data.readString(), data.readInt(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                case 3:
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.job.IJobScheduler");
                    cancel(data.readInt());
                    reply.writeNoException();
                    return true;
                case 4:
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.job.IJobScheduler");
                    cancelAll();
                    reply.writeNoException();
                    return true;
                case 5:
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.job.IJobScheduler");
                    List<JobInfo> _result2 = getAllPendingJobs();
                    reply.writeNoException();
                    // writeTypedList also handles a null list, which the proxy then reads back as
                    // null.
                    reply.writeTypedList(_result2);
                    return true;
                case 6:
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.job.IJobScheduler");
                    JobInfo _result3 = getPendingJob(data.readInt());
                    reply.writeNoException();
                    if (_result3 != null) {
                        reply.writeInt(1);
                        // Flag 1 is PARCELABLE_WRITE_RETURN_VALUE, which marks the JobInfo as a
                        // return value.
                        _result3.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                default:
                    // Unknown codes fall through to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    int schedule(JobInfo jobInfo) throws RemoteException;

    /**
     * Parameters travel in declaration order and the stub reads them the same way, so reordering
     * them changes what goes over the wire.
     */
    int scheduleAsPackage(JobInfo jobInfo, String packageName, int userId, String tag) throws RemoteException;

    void cancel(int jobId) throws RemoteException;

    void cancelAll() throws RemoteException;

    List<JobInfo> getAllPendingJobs() throws RemoteException;

    JobInfo getPendingJob(int jobId) throws RemoteException;
}
