/*
 * Carries calls from a client process to a manager service in another process over Binder. The
 * nested Proxy turns each interface method into a Parcel tagged with a fixed transaction code and
 * sends it with a blocking transact. Stub.onTransact reads the Parcel back, calls the concrete
 * implementation and writes the reply. asInterface picks the local Stub or a new Proxy for a given
 * binder. The two sides share only the descriptor string and, for each method, its code and exact
 * field order. Nullable objects travel behind an int marker of 1 or 0, and booleans travel as
 * ints.
 */
package com.qihoo.safe.clonemaster.core.activity;

import android.app.IServiceConnection;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder contract for the manager service. Each method is tied to one transaction code, which is
 * hard-coded in the matching Proxy method and onTransact case, not taken from declaration order.
 * Every method declares RemoteException because, through Proxy, the call crosses a process
 * boundary and the server can die mid-call.
 */
public interface IActivityManager extends IInterface {

    /**
     * Starts, or finds, the process of a clone package with the given process name.
     */
    ProcessRecord initProcess(String pluginPackage, String pluginProcess, int vpid) throws RemoteException;

    /**
     * Records the calling stub process, already running, as the given clone process.
     */
    ProcessRecord initExistedProcess(String pluginPackage, String pluginProcess, int vcid) throws RemoteException;

    /**
     * The binder of a clone's content provider by authority, its process started if needed.
     */
    IBinder acquireProviderClient(String authority, int userId) throws RemoteException;

    /**
     * The calling stub process has attached: its attach timeout is cancelled.
     */
    void onClientAttached() throws RemoteException;

    /**
     * Starts a clone's service.
     */
    ComponentName startService(IBinder token, Intent service, String resolvedType, int userId) throws RemoteException;

    /**
     * 关闭指定的Service
     *
     * @param token        需要关闭Service的token
     * @param service      Intent
     * @param resolvedType intent的type
     * @return 结果
     */
    int stopService(IBinder token, Intent service, String resolvedType, int flags) throws RemoteException;

    /**
     * Stops a clone's service even when clients are still bound to it.
     */
    int forceStopService(Intent service, int userId) throws RemoteException;

    /**
     * Stops the service of this token, unless clients are bound to it.
     */
    boolean stopServiceToken(ComponentName activityComponent, IBinder token, int startId, int flags) throws RemoteException;

    /**
     * Puts the service of this token in or out of the foreground.
     */
    void setServiceForeground(ComponentName activityComponent, IBinder token, int id, Notification notification, boolean removeNotification, int flags) throws RemoteException;

    /**
     * 将服务和连接绑定
     *
     * @param service       Intent
     * @param token2        token
     * @param conn          IServiceConnection
     * @param flags         绑定flag
     * @param id            绑定service id
     * @return 返回绑定ID
     */
    int bindService(Intent service, String token2, IServiceConnection conn, int flags, int id) throws RemoteException;

    /**
     * 解除绑定
     *
     * @param conn        IServiceConnection
     * @param id           解除绑定的ID
     * @return 返回成功失败
     */
    boolean unbindService(IServiceConnection conn, int id) throws RemoteException;

    /**
     * Records whether the service of this token wants onRebind for this intent.
     */
    void unbindFinished(IBinder token, Intent intent, boolean rebind, int flags) throws RemoteException;

    /**
     * The service of this token has finished a start or a stop.
     */
    void serviceDoneExecuting(IBinder token, int startId, int type, int flags, int id) throws RemoteException;

    /**
     * The binder a running service published for this intent, or null.
     */
    IBinder peekService(Intent intent, String resolvedType, int userId) throws RemoteException;

    /**
     * The service of this token publishes its binder; bound clients are connected.
     */
    void publishService(IBinder token, Intent intent, IBinder service, int flags) throws RemoteException;

    /**
     * The clones' running services.
     */
    ServiceInfoList getServices(int ownerUid, int ownerPID, int callerUid) throws RemoteException;

    /**
     * 启动一个Activity
     *
     * @param intent       Intent
     * @param callerToken  Activity token
     * @param options      options
     * @param resolvedType intent中type
     * @param requestCode  请求码
     * @param userId       user id
     * @return 启动结果
     */
    int startActivity(Intent intent, IBinder callerToken, Bundle options, String resolvedType, int requestCode, int userId) throws RemoteException;

    /**
     * 启动多个Activity
     *
     * @param intents      intents
     * @param resolvedType resolvedType
     * @param token        Activity token
     * @param options      options
     * @param id           id
     * @return 启动结果
     */
    int startActivities(Intent[] intents, String[] resolvedType, IBinder token, Bundle options, int id) throws RemoteException;

    /**
     * 获取Task
     *
     * @param taskId 获取Task的TaskID
     * @return 返回Task对象
     */
    TaskInfo getTask(int taskId) throws RemoteException;

    /**
     * A clone's activity was created in the calling process.
     */
    void onActivityCreated(ComponentName activity, ComponentName caller, IBinder token, Intent intent, String resolvedType, int requestCode, int resultCode, int preloadId) throws RemoteException;

    /**
     * A clone's activity was resumed.
     */
    void onActivityResumed(int pid, ComponentName activityComponent, IBinder token) throws RemoteException;

    /**
     * A clone's activity was paused.
     */
    void onActivityPaused(int pid, ComponentName activityComponent, IBinder token) throws RemoteException;

    /**
     * A clone's activity was destroyed; false when it was not recorded.
     */
    boolean onActivityDestroyed(int pid, IBinder token) throws RemoteException;

    /**
     * Sets whether the calling process is in use.
     */
    void setActiveProcess(boolean active) throws RemoteException;

    /**
     * Whether the main process or a clone's process is in use.
     */
    boolean hasActiveProcess() throws RemoteException;

    /**
     * Turns don't-disturb mode on or off.
     */
    void enableNotDisturbMode(boolean enabled) throws RemoteException;

    /**
     * Whether don't-disturb mode is on.
     */
    boolean isNotDisturbModeEnabled() throws RemoteException;

    /**
     * The component of the activity of this token.
     */
    ComponentName getActivityForToken(int pid, IBinder token) throws RemoteException;

    /**
     * The package of the activity of this token.
     */
    String getPackageForToken(int pid, IBinder token) throws RemoteException;

    /**
     * 获取调用者的包名
     */
    String getCallingPackage(int pid, IBinder token) throws RemoteException;

    /**
     * The package the clone process with this pid runs.
     */
    String getProcessPackage(int pid) throws RemoteException;

    /**
     * The component that started the activity of this token.
     */
    ComponentName getCallingActivity(int pid, IBinder token) throws RemoteException;

    /**
     * Whether this is the token of a clone's service.
     */
    boolean isPluginServiceToken(IBinder token) throws RemoteException;

    /**
     * The clone package and intents recorded for this PendingIntent binder.
     */
    PendingIntentData getPendingIntent(IBinder token) throws RemoteException;

    /**
     * Records the clone package and intents of a PendingIntent binder.
     */
    void addPendingIntent(IBinder token, String packageName, Intent[] intents) throws RemoteException;

    /**
     * Drops the record of a PendingIntent binder.
     */
    void removePendingIntent(IBinder token) throws RemoteException;

    /**
     * The virtual uid of the clone process with this pid, or -1.
     */
    int getVUidByPid(int pid) throws RemoteException;

    /**
     * Asked to kill a package's background processes (only logged).
     */
    boolean killBackgroundProcesses(String packageName) throws RemoteException;

    /**
     * Kills every process of a clone package.
     */
    boolean killApplication(String packageName) throws RemoteException;

    /**
     * Kills one process of a clone package.
     */
    boolean killApplicationProcess(String packageName, int pid) throws RemoteException;

    /**
     * The pid of the engine's server process.
     */
    int getHostPid() throws RemoteException;

    /**
     * The host app's real uid.
     */
    int getHostUid() throws RemoteException;

    /**
     * A clone's static receiver is done: the held broadcast is finished with its result.
     */
    void broadcastFinish(BroadcastFinishRequest pendingResult) throws RemoteException;

    /**
     * 获取ComponentName所对应PendingIntent
     */
    PendingIntent getRunningServiceControlPanel(ComponentName componentName) throws RemoteException;

    /**
     * 父类注册了一个新的子类进来
     *
     * @param callback ActivityCallback
     * @return true 或false
     */
    boolean registerListener(ActivityCallback callback) throws RemoteException;

    /**
     * 从容器中移除子进程或Activty
     *
     * @param callback ActivityCallback
     * @return true 或false
     */
    boolean unregisterListener(ActivityCallback callback) throws RemoteException;

    /**
     * 对包名做一个鉴权 是否允许运行
     *
     * @param packageName 包名
     * @param enablePackage true or false
     */
    void setPackageFlag(String packageName, boolean enablePackage) throws RemoteException;

    /**
     * All clone processes.
     */
    List<ProcessRecord> getAllProcesses() throws RemoteException;

    /**
     * The clone process with this pid.
     */
    ProcessRecord getProcess(int pid) throws RemoteException;

    /**
     * Recent log lines of the process with this pid (0: the server process).
     */
    String[] getLogCache(int pid) throws RemoteException;

    /**
     * 获取调用权限
     *
     * @param permid 权限ID
     * @param pid     进程ID
     * @param uid     uid
     * @param token   token
     * @return 权限 值
     */
    int checkPermissionForPackage(String permid, int pid, int uid, IBinder token) throws RemoteException;

    /**
     * Server base class. A concrete service extends Stub and implements the IActivityManager
     * methods, and Stub supplies the Binder plumbing. Because an instance is itself a Binder, it
     * can be handed to another process as an IBinder. The receiving side turns that IBinder back
     * into an IActivityManager through asInterface.
     */
    abstract class Stub extends Binder implements IActivityManager {

        /**
         * Registers this object under the descriptor, so queryLocalInterface on this binder in
         * this process returns this object and asInterface can skip the Proxy. The same descriptor
         * string must appear in every writeInterfaceToken, every enforceInterface and the
         * INTERFACE_TRANSACTION reply. It is a wire value and need not match the Java package.
         */
        public Stub() {
            attachInterface(this, "com.qihoo.safe.clonemaster.core.am.IActivityManager");
        }

        /**
         * Client half of the contract, used when the service lives in another process. Each method
         * obtains a request and a reply Parcel and writes the interface token and then the
         * arguments in a fixed order. It calls transact with that method's code, lets
         * readException rethrow any server exception, reads the result, and recycles both Parcels
         * in finally. Proxy holds no state of its own apart from the remote binder.
         */
        private static class Proxy implements IActivityManager {
            /**
             * The remote service's binder. It is set once in the constructor and is the target of
             * every transact call below.
             */
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            /**
             * Returns the wrapped remote binder, not the Proxy. That binder is what gets written
             * into a Parcel when this interface is passed on, and what a caller registers a death
             * recipient on.
             */
            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * Code 7. The request is an Intent behind a 1/0 marker followed by one int. The reply
             * is one int, returned exactly as the server's forceStopService produced it.
             */
            @Override
            public int forceStopService(Intent service, int resolvedType) throws RemoteException {
                int b;
                // Parcels come from a process-wide pool, and each obtain must be paired with a
                // recycle. The finally block recycles both Parcels even when transact or a read
                // throws. A Parcel must not be touched after recycle, so the result is read out
                // inside try.
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The interface token must be written first. The server's enforceInterface
                    // reads it before any argument and throws SecurityException if the descriptor
                    // differs, so a request without it is rejected rather than misread.
                    data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    // A nullable Parcelable goes out as an int marker: 1 followed by the object,
                    // or a lone 0. For example, a null service writes only 0, and case 7 reads
                    // that 0, skips Intent.CREATOR and passes null. Without the marker, the server
                    // would read the Intent's first field as the marker.
                    if (service != null) {
                        data.writeInt(1);
                        // Flag 0 marks this as an argument, not a return value. The server side
                        // writes its results with flag 1.
                        service.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(resolvedType);
                    // Flags 0 make this a blocking call, so the thread waits until the server's
                    // onTransact returns and the reply is filled. If the server process has died,
                    // the call throws DeadObjectException, a kind of RemoteException, before
                    // anything is read.
                    this.remote.transact(7, data, _reply, 0);
                    // This must come before the result is read. The server writes writeNoException
                    // first. If its call threw instead and Binder put the exception into the
                    // reply, readException rethrows it here, and the int below is never read.
                    _reply.readException();
                    b = _reply.readInt();
                    return b;
                } finally {
                    // Both Parcels are recycled exactly once. The return value computed in try is
                    // already held by the time this runs.
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 3. The request is a string then an int. The reply is a bare binder with no
             * marker, because writeStrongBinder already encodes null, so a null result from the
             * server arrives as null here.
             */
            @Override
            public IBinder acquireProviderClient(String name, int resolvedType) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    data.writeString(name);
                    data.writeInt(resolvedType);
                    this.remote.transact(3, data, _reply, 0);
                    _reply.readException();
                    // readStrongBinder gives a usable reference that stays valid after the reply
                    // Parcel is recycled.
                    IBinder result = _reply.readStrongBinder();
                    return result;
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 5. The request is the token binder, the Intent behind a marker, the type string
             * and then the int. The reply is a ComponentName behind a marker. Binders are written
             * directly, so a null token still keeps the layout aligned.
             */
            @Override
            public ComponentName startService(IBinder token, Intent service, String resolvedType, int id) throws RemoteException {
                ComponentName componentName;
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    data.writeStrongBinder(token);
                    if (service != null) {
                        data.writeInt(1);
                        service.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(resolvedType);
                    data.writeInt(id);
                    this.remote.transact(5, data, _reply, 0);
                    _reply.readException();
                    // The reply marker mirrors the request marker. A 0 means the server returned
                    // null and nothing follows, so CREATOR is called only when an object was
                    // actually written.
                    if (_reply.readInt() != 0) {
                        componentName = ComponentName.CREATOR.createFromParcel(_reply);
                    } else {
                        componentName = null;
                    }
                    return componentName;
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 1. The request is two strings and then an int, and either string may be null
             * because writeString encodes null. The reply is a ProcessRecord behind a marker,
             * rebuilt by ProcessRecord.CREATOR. Its writeToParcel and CREATOR must stay in step
             * for the object to survive the trip.
             */
            @Override
            public ProcessRecord initProcess(String identity, String flags, int userId) throws RemoteException {
                ProcessRecord appInfo;
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    data.writeString(identity);
                    data.writeString(flags);
                    data.writeInt(userId);
                    this.remote.transact(1, data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        appInfo = ProcessRecord.CREATOR.createFromParcel(_reply);
                    } else {
                        appInfo = null;
                    }
                    return appInfo;
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public ProcessRecord initExistedProcess(String identity, String flags, int userId) throws RemoteException {
                ProcessRecord appInfo;
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    data.writeString(identity);
                    data.writeString(flags);
                    data.writeInt(userId);
                    // Code 2 and the same layout as initProcess: two strings, then an int. The
                    // reply is a nullable ProcessRecord behind a 1/0 marker.
                    this.remote.transact(2, data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        appInfo = ProcessRecord.CREATOR.createFromParcel(_reply);
                    } else {
                        appInfo = null;
                    }
                    return appInfo;
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 4 carries only the interface token. It is still a blocking call with a reply,
             * so the caller returns only after the server has run onClientAttached, and any server
             * exception is rethrown by readException.
             */
            @Override
            public void onClientAttached() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    this.remote.transact(4, data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 6. The request layout matches startService: binder, marked Intent, string, int.
             * The reply is a plain int rather than a marked ComponentName, so the two reading
             * paths are not interchangeable.
             */
            @Override
            public int stopService(IBinder token, Intent service, String resolvedType, int id) throws RemoteException {
                int b;
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    data.writeStrongBinder(token);
                    if (service != null) {
                        data.writeInt(1);
                        service.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(resolvedType);
                    data.writeInt(id);
                    this.remote.transact(6, data, _reply, 0);
                    _reply.readException();
                    b = _reply.readInt();
                    return b;
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 17. For example, with an intent and a null opts the request is: token header,
             * 1, the Intent's data, the token binder, 0, resolvedType, requestCode, flags. Case 17
             * reads the 1 and builds the Intent, takes the binder, reads the 0 and uses a null
             * Bundle, then reads the string and the two ints in order. The reply is one int.
             */
            @Override
            public int startActivity(Intent homeIntent, IBinder token, Bundle opts, String resolvedType, int requestCode, int flags) throws RemoteException {
                int b;
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    if (homeIntent != null) {
                        data.writeInt(1);
                        homeIntent.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeStrongBinder(token);
                    if (opts != null) {
                        data.writeInt(1);
                        opts.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(resolvedType);
                    data.writeInt(requestCode);
                    data.writeInt(flags);
                    this.remote.transact(17, data, _reply, 0);
                    _reply.readException();
                    b = _reply.readInt();
                    return b;
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 8. The request is a ComponentName behind a marker, the token binder, then two
             * ints. The reply is a boolean encoded as an int.
             */
            @Override
            public boolean stopServiceToken(ComponentName className, IBinder token, int flags, int id) throws RemoteException {
                boolean z = false;
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    if (className != null) {
                        data.writeInt(1);
                        className.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeStrongBinder(token);
                    data.writeInt(flags);
                    data.writeInt(id);
                    this.remote.transact(8, data, _reply, 0);
                    _reply.readException();
                    // Booleans come back as ints. The server writes 1 or 0, any nonzero value
                    // reads as true here, and z otherwise stays false.
                    if (_reply.readInt() != 0) {
                        z = true;
                    }
                    return z;
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 9. The request is a marked ComponentName, the token binder, the int id, a
             * marked Notification, the boolean as 1 or 0, and the last int. Case 9 reads these six
             * values in exactly this sequence. The reply carries no value, and only readException
             * is checked.
             */
            @Override
            public void setServiceForeground(ComponentName className, IBinder token, int id, Notification n, boolean useIncomingFlags, int id2) throws RemoteException {
                int i;
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    if (className != null) {
                        data.writeInt(1);
                        className.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeStrongBinder(token);
                    data.writeInt(id);
                    if (n != null) {
                        data.writeInt(1);
                        n.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // The boolean is sent as an int: 1 for true and 0 for false. Case 9 turns any
                    // nonzero int back into true.
                    if (useIncomingFlags) {
                        i = 1;
                    } else {
                        i = 0;
                    }
                    data.writeInt(i);
                    data.writeInt(id2);
                    this.remote.transact(9, data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 10. The request is a marked Intent, the string, the connection's binder, then
             * two ints. The reply is one int from the server's bindService.
             */
            @Override
            public int bindService(Intent service, String token2, IServiceConnection conn, int flags, int id) throws RemoteException {
                int b;
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    if (service != null) {
                        data.writeInt(1);
                        service.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(token2);
                    // An IServiceConnection is an interface, not a Parcelable, so only its binder
                    // crosses the process boundary. A null connection is sent as a null binder,
                    // which keeps the two ints after it in place.
                    data.writeStrongBinder(conn != null ? conn.asBinder() : null);
                    data.writeInt(flags);
                    data.writeInt(id);
                    this.remote.transact(10, data, _reply, 0);
                    _reply.readException();
                    b = _reply.readInt();
                    return b;
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 11. The request is the connection's binder then an int. The reply is a boolean
             * as 1 or 0. Binder keeps object identity across calls, so passing the same
             * IServiceConnection object as in bindService gives the server the same IBinder.
             */
            @Override
            public boolean unbindService(IServiceConnection conn, int id) throws RemoteException {
                boolean z = false;
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    data.writeStrongBinder(conn != null ? conn.asBinder() : null);
                    data.writeInt(id);
                    this.remote.transact(11, data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        z = true;
                    }
                    return z;
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 12. The request is the token binder, a marked Intent, the flag as an int, then
             * the last int. Here i starts at 1 and is cleared when flag is false. For example, a
             * false flag writes 0, case 12 leaves its own i at 0, and false is passed on.
             */
            @Override
            public void unbindFinished(IBinder token, Intent intent, boolean flag, int id) throws RemoteException {
                int i = 1;
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    data.writeStrongBinder(token);
                    if (intent != null) {
                        data.writeInt(1);
                        intent.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (!flag) {
                        i = 0;
                    }
                    data.writeInt(i);
                    data.writeInt(id);
                    this.remote.transact(12, data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 13. The request is the token binder and then four ints in parameter order. The
             * server reads them back by position, so the first int arrives as startId, then type,
             * flags and id. The reply carries no value.
             */
            @Override
            public void serviceDoneExecuting(IBinder token, int left, int top, int right, int bottom) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    data.writeStrongBinder(token);
                    data.writeInt(left);
                    data.writeInt(top);
                    data.writeInt(right);
                    data.writeInt(bottom);
                    this.remote.transact(13, data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 14. The request is a marked Intent, the type string, then an int. The reply is
             * a bare binder, which is null when the server returns null.
             */
            @Override
            public IBinder peekService(Intent intent, String resolvedType, int serviceID) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    if (intent != null) {
                        data.writeInt(1);
                        intent.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(resolvedType);
                    data.writeInt(serviceID);
                    this.remote.transact(14, data, _reply, 0);
                    _reply.readException();
                    IBinder result = _reply.readStrongBinder();
                    return result;
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 15. The request is two binders with the marked Intent between them, then an
             * int. Case 15 passes the first binder as the token and the second as the published
             * binder, so their order on the wire decides which is which.
             */
            @Override
            public void publishService(IBinder token, Intent intent, IBinder resultTo, int resultCode) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    data.writeStrongBinder(token);
                    if (intent != null) {
                        data.writeInt(1);
                        intent.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeStrongBinder(resultTo);
                    data.writeInt(resultCode);
                    this.remote.transact(15, data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 16. The request is three ints in parameter order. The reply is a
             * ServiceInfoList behind a marker, or null.
             */
            @Override
            public ServiceInfoList getServices(int pid, int uid, int userid) throws RemoteException {
                ServiceInfoList processInfo;
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    data.writeInt(pid);
                    data.writeInt(uid);
                    data.writeInt(userid);
                    this.remote.transact(16, data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        processInfo = ServiceInfoList.CREATOR.createFromParcel(_reply);
                    } else {
                        processInfo = null;
                    }
                    return processInfo;
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 18. The request is a typed Intent array, a string array, the token binder, a
             * marked Bundle, then an int. The reply is one int.
             */
            @Override
            public int startActivities(Intent[] intents, String[] resolvedType, IBinder token, Bundle options, int id) throws RemoteException {
                int b;
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    // writeTypedArray writes the length, or -1 for a null array, and then each
                    // element behind its own 1/0 marker, so null elements survive.
                    // writeStringArray likewise sends -1 for a null array. Case 18 reads both back
                    // with the matching create calls.
                    data.writeTypedArray(intents, 0);
                    data.writeStringArray(resolvedType);
                    data.writeStrongBinder(token);
                    if (options != null) {
                        data.writeInt(1);
                        options.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(id);
                    this.remote.transact(18, data, _reply, 0);
                    _reply.readException();
                    b = _reply.readInt();
                    return b;
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public TaskInfo getTask(int id) throws RemoteException {
                TaskInfo taskRecord;
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    // Code 19 takes one int. The reply is a nullable TaskInfo behind a 1/0
                    // marker.
                    data.writeInt(id);
                    this.remote.transact(19, data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        taskRecord = TaskInfo.CREATOR.createFromParcel(_reply);
                    } else {
                        taskRecord = null;
                    }
                    return taskRecord;
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 20 has the longest request: a marked ComponentName, a second marked
             * ComponentName, a binder, a marked Intent, a string and three ints. Each nullable
             * object has its own marker. For example, two null names and a set Intent give 0, 0,
             * binder, 1, the Intent's data, the string, then the three ints.
             */
            @Override
            public void onActivityCreated(ComponentName className, ComponentName profileFile, IBinder watcher, Intent options, String testingPackage, int cmd, int flags, int id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    if (className != null) {
                        data.writeInt(1);
                        className.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (profileFile != null) {
                        data.writeInt(1);
                        profileFile.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeStrongBinder(watcher);
                    if (options != null) {
                        data.writeInt(1);
                        options.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(testingPackage);
                    data.writeInt(cmd);
                    data.writeInt(flags);
                    data.writeInt(id);
                    this.remote.transact(20, data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 21. The request is the pid int, a marked ComponentName, then the token binder.
             * No value comes back, but the call still blocks until the server has run
             * onActivityResumed.
             */
            @Override
            public void onActivityResumed(int pid, ComponentName component, IBinder token) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    data.writeInt(pid);
                    if (component != null) {
                        data.writeInt(1);
                        component.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeStrongBinder(token);
                    this.remote.transact(21, data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onActivityPaused(int pid, ComponentName className, IBinder token) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    // Same layout as onActivityResumed but code 22. Only the transaction code
                    // decides which method the server runs.
                    data.writeInt(pid);
                    if (className != null) {
                        data.writeInt(1);
                        className.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeStrongBinder(token);
                    this.remote.transact(22, data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 23. The request is the pid and then the token binder, with no marker because
             * binders encode null themselves. The reply is a boolean as 1 or 0.
             */
            @Override
            public boolean onActivityDestroyed(int pid, IBinder token) throws RemoteException {
                boolean z = false;
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    data.writeInt(pid);
                    data.writeStrongBinder(token);
                    this.remote.transact(23, data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        z = true;
                    }
                    return z;
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 24. The request is the boolean as one int, 1 for true and 0 for false. The
             * reply carries no value.
             */
            @Override
            public void setActiveProcess(boolean debuggable) throws RemoteException {
                int i = 0;
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    if (debuggable) {
                        i = 1;
                    }
                    data.writeInt(i);
                    this.remote.transact(24, data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 25. The request holds only the interface token. The reply is a boolean as an
             * int, and because z defaults to false, a 0 from the server gives false.
             */
            @Override
            public boolean hasActiveProcess() throws RemoteException {
                boolean z = false;
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    this.remote.transact(25, data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        z = true;
                    }
                    return z;
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * 设置flag
             */
            @Override
            public void enableNotDisturbMode(boolean enterPkg) throws RemoteException {
                int i = 0;
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    // Code 26 has the same one-int layout as setActiveProcess, which uses code 24. The
                    // code alone selects the method.
                    if (enterPkg) {
                        i = 1;
                    }
                    data.writeInt(i);
                    this.remote.transact(26, data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 27 is the read counterpart of code 26. The request holds only the token, and
             * the reply is a boolean as an int.
             */
            @Override
            public boolean isNotDisturbModeEnabled() throws RemoteException {
                boolean z = false;
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    this.remote.transact(27, data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        z = true;
                    }
                    return z;
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 28. The request is the pid int then the token binder. The reply is a
             * ComponentName behind a marker, or null.
             */
            @Override
            public ComponentName getActivityForToken(int pid, IBinder token) throws RemoteException {
                ComponentName componentName;
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    data.writeInt(pid);
                    data.writeStrongBinder(token);
                    this.remote.transact(28, data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        componentName = ComponentName.CREATOR.createFromParcel(_reply);
                    } else {
                        componentName = null;
                    }
                    return componentName;
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 29. The request is the pid then the token binder. The reply is a string written
             * with writeString, so a null from the server arrives as null with no marker.
             */
            @Override
            public String getPackageForToken(int pid, IBinder token) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                // Declared outside try so it can be assigned inside. The return value is taken
                // before finally recycles the reply, and the String no longer depends on the
                // Parcel by then.
                String result;
                try {
                    data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    data.writeInt(pid);
                    data.writeStrongBinder(token);
                    this.remote.transact(29, data, _reply, 0);
                    _reply.readException();
                    result = _reply.readString();
                    return result;
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getCallingPackage(int pid, IBinder token) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String result;
                try {
                    data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    data.writeInt(pid);
                    data.writeStrongBinder(token);
                    // Same request layout as getPackageForToken but code 30. The reply is a
                    // possibly null string.
                    this.remote.transact(30, data, _reply, 0);
                    _reply.readException();
                    result = _reply.readString();
                    return result;
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 31. The request is only the pid. The reply is a nullable string.
             */
            @Override
            public String getProcessPackage(int pid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String result;
                try {
                    data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    data.writeInt(pid);
                    this.remote.transact(31, data, _reply, 0);
                    _reply.readException();
                    result = _reply.readString();
                    return result;
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 32 has the same request as code 28, pid then token binder, and the same reply
             * form, a marked ComponentName. Only the code separates the two calls.
             */
            @Override
            public ComponentName getCallingActivity(int pid, IBinder token) throws RemoteException {
                ComponentName componentName;
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    data.writeInt(pid);
                    data.writeStrongBinder(token);
                    this.remote.transact(32, data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        componentName = ComponentName.CREATOR.createFromParcel(_reply);
                    } else {
                        componentName = null;
                    }
                    return componentName;
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 33. The request is one binder, and the reply is a boolean as an int.
             */
            @Override
            public boolean isPluginServiceToken(IBinder activity) throws RemoteException {
                boolean z = false;
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    data.writeStrongBinder(activity);
                    this.remote.transact(33, data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        z = true;
                    }
                    return z;
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 34. The request is one binder. The reply is a PendingIntentData behind a
             * marker, rebuilt by PendingIntentData.CREATOR, or null.
             */
            @Override
            public PendingIntentData getPendingIntent(IBinder token) throws RemoteException {
                PendingIntentData serviceRecord;
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    data.writeStrongBinder(token);
                    this.remote.transact(34, data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        serviceRecord = PendingIntentData.CREATOR.createFromParcel(_reply);
                    } else {
                        serviceRecord = null;
                    }
                    return serviceRecord;
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 35. The request is the binder, the string, then the Intent array with
             * per-element markers. The reply carries no value.
             */
            @Override
            public void addPendingIntent(IBinder caller, String resolvedType, Intent[] intents) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    data.writeStrongBinder(caller);
                    data.writeString(resolvedType);
                    // A null intents array is written as a length of -1, and case 35 reads it back
                    // as null.
                    data.writeTypedArray(intents, 0);
                    this.remote.transact(35, data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 36. The request is one binder, and the reply carries no value beyond the
             * no-exception header.
             */
            @Override
            public void removePendingIntent(IBinder activity) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    data.writeStrongBinder(activity);
                    this.remote.transact(36, data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 37. The request is one int, and the reply is one int returned exactly as the
             * server gave it.
             */
            @Override
            public int getVUidByPid(int uid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    data.writeInt(uid);
                    this.remote.transact(37, data, _reply, 0);
                    _reply.readException();
                    int b = _reply.readInt();
                    return b;
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 38. The request is the package name string, and the reply is a boolean as an
             * int.
             */
            @Override
            public boolean killBackgroundProcesses(String packageName) throws RemoteException {
                boolean z = false;
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    data.writeString(packageName);
                    this.remote.transact(38, data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        z = true;
                    }
                    return z;
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 39 has the same layout as code 38: one string in and a boolean out. Only the
             * code selects killApplication over killBackgroundProcesses.
             */
            @Override
            public boolean killApplication(String name) throws RemoteException {
                boolean z = false;
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    data.writeString(name);
                    this.remote.transact(39, data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        z = true;
                    }
                    return z;
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 40. The request is the package string then the int, and the reply is a boolean
             * as an int.
             */
            @Override
            public boolean killApplicationProcess(String pkg, int flags) throws RemoteException {
                boolean z = false;
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    data.writeString(pkg);
                    data.writeInt(flags);
                    this.remote.transact(40, data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        z = true;
                    }
                    return z;
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 41. The request is only the interface token, and the reply is one int.
             */
            @Override
            public int getHostPid() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    this.remote.transact(41, data, _reply, 0);
                    _reply.readException();
                    int b = _reply.readInt();
                    return b;
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getHostUid() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    // Code 42, with the same empty request as getHostPid, which uses code 41.
                    this.remote.transact(42, data, _reply, 0);
                    _reply.readException();
                    int b = _reply.readInt();
                    return b;
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void broadcastFinish(BroadcastFinishRequest config) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    // A null config is sent as a lone 0. Case 43 then calls broadcastFinish with null.
                    if (config != null) {
                        data.writeInt(1);
                        config.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(43, data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 44. The request is a ComponentName behind a marker. The reply is a
             * PendingIntent behind a marker, rebuilt with PendingIntent.CREATOR, or null.
             */
            @Override
            public PendingIntent getRunningServiceControlPanel(ComponentName className) throws RemoteException {
                PendingIntent pendingIntent;
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    if (className != null) {
                        data.writeInt(1);
                        className.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(44, data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        pendingIntent = PendingIntent.CREATOR.createFromParcel(_reply);
                    } else {
                        pendingIntent = null;
                    }
                    return pendingIntent;
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 45. The request is the callback's binder, or a null binder when callback is
             * null. The reply is a boolean as an int.
             */
            @Override
            public boolean registerListener(ActivityCallback callback) throws RemoteException {
                boolean z = false;
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.remote.transact(45, data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        z = true;
                    }
                    return z;
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 46 has the same layout as code 45: the callback's binder in and a boolean as an
             * int out.
             */
            @Override
            public boolean unregisterListener(ActivityCallback callback) throws RemoteException {
                boolean z = false;
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.remote.transact(46, data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        z = true;
                    }
                    return z;
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 47. The request is the package string, then the boolean as 1 or 0. The reply
             * carries no value.
             */
            @Override
            public void setPackageFlag(String packageName,  boolean enablePackage) throws RemoteException {
                int i = 0;
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    data.writeString(packageName);
                    if (enablePackage) {
                        i = 1;
                    }
                    data.writeInt(i);
                    this.remote.transact(47, data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 48. The request is only the interface token. The reply is a typed list with no
             * outer marker: a length of -1 means a null list, and each element carries its own 1/0
             * marker.
             */
            @Override
            public List<ProcessRecord> getAllProcesses() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    this.remote.transact(48, data, _reply, 0);
                    _reply.readException();
                    // createTypedArrayList builds each ProcessRecord with its CREATOR and returns
                    // null when the server wrote a null list, so callers can get null as well as
                    // an empty list.
                    List<ProcessRecord> b = _reply.createTypedArrayList(ProcessRecord.CREATOR);
                    return b;
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public ProcessRecord getProcess(int max) throws RemoteException {
                ProcessRecord appInfo;
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    // One int is sent. The reply is a single nullable ProcessRecord, not a list.
                    data.writeInt(max);
                    this.remote.transact(49, data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        appInfo = ProcessRecord.CREATOR.createFromParcel(_reply);
                    } else {
                        appInfo = null;
                    }
                    return appInfo;
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 50. The request is one int. The reply is a string array, or null when the
             * server wrote null.
             */
            @Override
            public String[] getLogCache(int ugid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    data.writeInt(ugid);
                    this.remote.transact(50, data, _reply, 0);
                    _reply.readException();
                    // createStringArray reads the length written by writeStringArray in case 50
                    // and returns null for -1.
                    String[] b = _reply.createStringArray();
                    return b;
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 51. The request is the string, two ints, then the binder. The reply is one int.
             */
            @Override
            public int checkPermissionForPackage(String permid, int pid, int uid, IBinder token) throws RemoteException {
                int b;
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    data.writeString(permid);
                    data.writeInt(pid);
                    data.writeInt(uid);
                    data.writeStrongBinder(token);
                    this.remote.transact(51, data, _reply, 0);
                    _reply.readException();
                    b = _reply.readInt();
                    return b;
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Turns a raw binder into an IActivityManager. A null binder gives null rather than a
         * proxy around null. If the binder is a Stub in this process, that object itself is
         * returned and calls skip parceling: arguments and results are passed as the same Java
         * references, and the method runs on the caller's thread. Any other binder is wrapped in a
         * Proxy, and every call becomes a blocking transact.
         */
        public static IActivityManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // queryLocalInterface finds only an object attached with attachInterface under exactly
            // this descriptor in this process. For a binder from another process it returns null.
            IInterface iin = obj.queryLocalInterface("com.qihoo.safe.clonemaster.core.am.IActivityManager");
            // The instanceof check means a local interface registered under the same descriptor
            // that is not an IActivityManager is treated as remote and goes through Proxy, rather
            // than failing on the cast below.
            if (iin == null || !(iin instanceof IActivityManager)) {
                // Constructing the Proxy makes no call on the binder, so a dead binder shows up
                // only on the first method call, as a RemoteException.
                return new Proxy(obj);
            }
            // The instanceof test above guarantees this cast succeeds.
            return (IActivityManager) iin;
        }

        /**
         * Stub is its own binder, so this returns the object itself. Writing it into a Parcel
         * sends a reference that another process sees as a remote binder.
         */
        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Server-side dispatcher and the other half of the wire contract with Proxy. Each case
         * must read its arguments in exactly the order and encoding the matching proxy method
         * wrote them, and must write its reply in the order that method reads it. A mismatch does
         * not fail loudly. It shifts every later field, so an int can be taken for a null marker
         * or a string for a binder. The case numbers 1 to 51 are the only link between the two
         * sides. Renumbering a case without changing the matching transact call sends the request
         * to a different method. Returning true reports the code as handled. Calls from another
         * process run here on a binder thread, so implementations can be entered concurrently.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // These locals are declared once for the whole switch and reused by several cases.
            // Each onTransact call runs exactly one case, so a value left by one case never
            // reaches another.
            Intent intent;
            Intent intent2;
            Bundle bundle;
            // Boolean scratch for cases 12, 24, 26 and 47. Each case only ever raises it to 1,
            // relying on this 0 as the false value.
            int i = 0;
            // Each numbered case follows one sequence: check the token, read arguments in the
            // proxy's write order, call the implementation, write no-exception, write the result,
            // then return true.
            switch (code) {
                case 1:
                    // Reads and checks the token the proxy wrote first. A mismatch throws
                    // SecurityException before any argument is read or the implementation runs.
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    // Java evaluates the readString and readInt calls in the argument list left to
                    // right. They therefore consume the Parcel in the order the proxy wrote them:
                    // two strings, then an int.
                    ProcessRecord _result = initProcess(data.readString(),  data.readString(), data.readInt());
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE. The marker written
                        // just before lets the proxy tell a ProcessRecord from null.
                        _result.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case 2:
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    ProcessRecord _result2 = initExistedProcess(data.readString(),  data.readString(), data.readInt());
                    reply.writeNoException();
                    if (_result2 != null) {
                        reply.writeInt(1);
                        _result2.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case 3:
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    IBinder _result3 = acquireProviderClient(data.readString(), data.readInt());
                    reply.writeNoException();
                    // No marker is needed, because writeStrongBinder encodes null itself and the
                    // proxy reads the value with readStrongBinder.
                    reply.writeStrongBinder(_result3);
                    return true;
                case 4:
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    // The reply holds only the no-exception header, which is all the proxy's
                    // readException expects.
                    onClientAttached();
                    reply.writeNoException();
                    return true;
                case 5:
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    // The binder was written first, so it is read into a local before the Intent
                    // marker. Left inline in the call below, it would be read after the Intent and
                    // take the wrong field.
                    IBinder _arg0 = data.readStrongBinder();
                    if (data.readInt() != 0) {
                        intent = Intent.CREATOR.createFromParcel(data);
                    } else {
                        intent = null;
                    }
                    // The string and the int are read inline after the Intent, and left-to-right
                    // evaluation keeps them in the order they were written.
                    ComponentName _result4 = startService(_arg0, intent, data.readString(), data.readInt());
                    reply.writeNoException();
                    if (_result4 != null) {
                        reply.writeInt(1);
                        _result4.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case 6:
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    IBinder _arg02 = data.readStrongBinder();
                    if (data.readInt() != 0) {
                        intent2 = Intent.CREATOR.createFromParcel(data);
                    } else {
                        intent2 = null;
                    }
                    // The read sequence matches case 5, but the result is written as a plain int,
                    // which stopService's proxy reads with readInt and no marker.
                    int _result5 = stopService(_arg02, intent2, data.readString(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result5);
                    return true;
                case 7:
                    Intent intent3;
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    if (data.readInt() != 0) {
                        intent3 = Intent.CREATOR.createFromParcel(data);
                    } else {
                        intent3 = null;
                    }
                    // forceStopService's proxy wrote the marked Intent and then one int, and both
                    // are read here in that order.
                    int _result6 = forceStopService(intent3, data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result6);
                    return true;
                case 8:
                    ComponentName componentName2;
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    if (data.readInt() != 0) {
                        componentName2 = ComponentName.CREATOR.createFromParcel(data);
                    } else {
                        componentName2 = null;
                    }
                    // The component is read first because of its marker. The binder and the two
                    // ints are then read inline, left to right.
                    boolean _result7 = stopServiceToken(componentName2, data.readStrongBinder(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result7 ? 1 : 0);
                    return true;
                case 9:
                    Notification notification;
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    ComponentName componentName3;
                    if (data.readInt() != 0) {
                        componentName3 = ComponentName.CREATOR.createFromParcel(data);
                    } else {
                        componentName3 = null;
                    }
                    // Case 9 reads into locals one value at a time because two nullable objects
                    // sit among plain fields. Each marker must be read immediately before its
                    // object.
                    IBinder _arg03 = data.readStrongBinder();
                    int _arg12 = data.readInt();
                    if (data.readInt() != 0) {
                        notification = Notification.CREATOR.createFromParcel(data);
                    } else {
                        notification = null;
                    }
                    // Any nonzero int becomes true, so the proxy's 1 and 0 both round-trip.
                    boolean _arg2 = data.readInt() != 0;
                    setServiceForeground(componentName3, _arg03, _arg12, notification, _arg2, data.readInt());
                    reply.writeNoException();
                    return true;
                case 10:
                    Intent intent4;

                    data.enforceInterface("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    if (data.readInt() != 0) {
                        intent4 = Intent.CREATOR.createFromParcel(data);
                    } else {
                        intent4 = null;
                    }
                    String _arg1 = data.readString();
                    // IServiceConnection.Stub.asInterface turns the received binder back into an
                    // IServiceConnection for the implementation. The two ints after it are read
                    // inline in argument order.
                    int _result8 = bindService(intent4, _arg1, IServiceConnection.Stub.asInterface(data.readStrongBinder()), data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result8);
                    return true;
                case 11:
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    // The connection binder comes first and the int second, matching
                    // unbindService's proxy.
                    boolean _result9 = unbindService(IServiceConnection.Stub.asInterface(data.readStrongBinder()), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result9 ? 1 : 0);
                    return true;
                case 12:
                    Intent intent5;
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    IBinder _arg04 = data.readStrongBinder();
                    if (data.readInt() != 0) {
                        intent5 = Intent.CREATOR.createFromParcel(data);
                    } else {
                        intent5 = null;
                    }
                    // Raises i only for a nonzero flag. Since i started at 0 for this call, a 0
                    // from the proxy passes false.
                    if (data.readInt() != 0) {
                        i = 1;
                    }
                    unbindFinished(_arg04, intent5, i != 0, data.readInt());
                    reply.writeNoException();
                    return true;
                case 13:
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    // One binder and then four ints, all read inline in argument order. Positions,
                    // not the proxy's parameter names, decide which int becomes which argument.
                    serviceDoneExecuting(data.readStrongBinder(), data.readInt(), data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case 14:
                    Intent intent6;
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    if (data.readInt() != 0) {
                        intent6 = Intent.CREATOR.createFromParcel(data);
                    } else {
                        intent6 = null;
                    }
                    // The reply is a bare binder, and peekService's proxy reads it with
                    // readStrongBinder, getting null when the result is null.
                    IBinder _result10 = peekService(intent6, data.readString(), data.readInt());
                    reply.writeNoException();
                    reply.writeStrongBinder(_result10);
                    return true;
                case 15:
                    Intent intent7;
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    IBinder _arg05 = data.readStrongBinder();
                    if (data.readInt() != 0) {
                        intent7 = Intent.CREATOR.createFromParcel(data);
                    } else {
                        intent7 = null;
                    }
                    // The first binder is read before the Intent marker and the second after the
                    // Intent, matching publishService's proxy.
                    publishService(_arg05, intent7, data.readStrongBinder(), data.readInt());
                    reply.writeNoException();
                    return true;
                case 16:
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    // The three ints are read inline in order, and the ServiceInfoList result goes
                    // back behind a marker.
                    ServiceInfoList _result11 = getServices(data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    if (_result11 != null) {
                        reply.writeInt(1);
                        _result11.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case 17:
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    // Reuses the intent local declared at the top. Cases 5 and 20 use it too, and
                    // only one case runs per call.
                    if (data.readInt() != 0) {
                        intent = Intent.CREATOR.createFromParcel(data);
                    } else {
                        intent = null;
                    }
                    IBinder _arg06 = data.readStrongBinder();
                    if (data.readInt() != 0) {
                        bundle = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        bundle = null;
                    }
                    String _arg13 = data.readString();
                    int _arg22 = data.readInt();
                    int _arg3 = data.readInt();

                    // All six arguments are already in locals, read in the proxy's write order:
                    // marked Intent, binder, marked Bundle, string, then two ints.
                    int _result12 = startActivity(intent, _arg06, bundle, _arg13, _arg22, _arg3);
                    reply.writeNoException();
                    reply.writeInt(_result12);
                    return true;

                case 18:

                    Bundle bundle2;

                    data.enforceInterface("com.qihoo.safe.clonemaster.core.am.IActivityManager");

                    // createTypedArray reads the length and per-element markers that
                    // writeTypedArray wrote, and gives null for a length of -1. The string array
                    // that follows is read the same way.
                    Intent[] _arg07 = data.createTypedArray(Intent.CREATOR);

                    String[] _arg14 = data.createStringArray();

                    IBinder _arg23 = data.readStrongBinder();

                    if (data.readInt() != 0) {

                        bundle2 = Bundle.CREATOR.createFromParcel(data);

                    } else {

                        bundle2 = null;

                    }

                    // The trailing int is read inline as the last argument, after the Bundle.
                    int _result13 = startActivities(_arg07, _arg14, _arg23, bundle2, data.readInt());

                    reply.writeNoException();

                    reply.writeInt(_result13);

                    return true;

                case 19:
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    // The single int is read inline. The TaskInfo result goes back behind a
                    // marker, or as a lone 0 for null.
                    TaskInfo _result14 = getTask(data.readInt());
                    reply.writeNoException();
                    if (_result14 != null) {
                        reply.writeInt(1);

                        _result14.writeToParcel(reply, 1);

                    } else {

                        reply.writeInt(0);

                    }
                    return true;
                case 20:
                    ComponentName componentName4;
                    ComponentName componentName5;
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    // Case 20 reads three independent markers, one for each ComponentName and one
                    // for the Intent, and a binder sits between the second name and the Intent.
                    if (data.readInt() != 0) {

                        componentName4 = ComponentName.CREATOR.createFromParcel(data);

                    } else {

                        componentName4 = null;

                    }
                    if (data.readInt() != 0) {

                        componentName5 = ComponentName.CREATOR.createFromParcel(data);

                    } else {

                        componentName5 = null;

                    }
                    IBinder _arg08 = data.readStrongBinder();
                    if (data.readInt() != 0) {
                        intent = Intent.CREATOR.createFromParcel(data);
                    } else {
                        intent = null;
                    }
                    // The string and the three ints are read inline after the Intent, left to
                    // right, as the proxy wrote them.
                    onActivityCreated(componentName4, componentName5, _arg08, intent, data.readString(), data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;

                case 21:

                    ComponentName componentName6;

                    data.enforceInterface("com.qihoo.safe.clonemaster.core.am.IActivityManager");

                    // The pid comes before the marked component on the wire, so it is read into a
                    // local first.
                    int _arg09 = data.readInt();

                    if (data.readInt() != 0) {

                        componentName6 = ComponentName.CREATOR.createFromParcel(data);

                    } else {

                        componentName6 = null;

                    }

                    onActivityResumed(_arg09, componentName6, data.readStrongBinder());

                    reply.writeNoException();

                    return true;

                case 22:

                    ComponentName componentName7;

                    data.enforceInterface("com.qihoo.safe.clonemaster.core.am.IActivityManager");

                    // Case 22 repeats case 21's sequence of pid, marked component and binder, with
                    // onActivityPaused as the target.
                    int _arg010 = data.readInt();

                    if (data.readInt() != 0) {

                        componentName7 = ComponentName.CREATOR.createFromParcel(data);

                    } else {

                        componentName7 = null;

                    }

                    onActivityPaused(_arg010, componentName7, data.readStrongBinder());

                    reply.writeNoException();

                    return true;

                case 23:

                    data.enforceInterface("com.qihoo.safe.clonemaster.core.am.IActivityManager");

                    // The int and the binder are read inline in argument order, and the boolean
                    // result goes back as 1 or 0.
                    boolean _result15 = onActivityDestroyed(data.readInt(), data.readStrongBinder());

                    reply.writeNoException();

                    reply.writeInt(_result15 ? 1 : 0);

                    return true;

                case 24:

                    data.enforceInterface("com.qihoo.safe.clonemaster.core.am.IActivityManager");

                    // Turns the proxy's 1 or 0 back into a boolean through i.
                    if (data.readInt() != 0) {

                        i = 1;

                    }

                    setActiveProcess(i != 0);

                    reply.writeNoException();

                    return true;

                case 25:
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    // Nothing is read beyond the token, and the boolean result is sent as 1 or 0.
                    boolean _result16 = hasActiveProcess();
                    reply.writeNoException();
                    reply.writeInt(_result16 ? 1 : 0);
                    return true;
                case 26:
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    // The same conversion as case 24, applied for enableNotDisturbMode.
                    if (data.readInt() != 0) {
                        i = 1;
                    }
                    enableNotDisturbMode(i != 0);
                    reply.writeNoException();
                    return true;
                case 27:
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    boolean _result17 = isNotDisturbModeEnabled();
                    reply.writeNoException();
                    reply.writeInt(_result17 ? 1 : 0);
                    return true;
                case 28:
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    // The pid and then the binder are read inline, and the result goes back behind
                    // a marker.
                    ComponentName _result18 = getActivityForToken( data.readInt(), data.readStrongBinder());
                    reply.writeNoException();
                    if (_result18 != null) {
                        reply.writeInt(1);
                        _result18.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;

                case 29:
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    // The String result needs no marker, because writeString encodes null.
                    String _result19 = getPackageForToken( data.readInt(), data.readStrongBinder());
                    reply.writeNoException();
                    reply.writeString(_result19);
                    return true;

                case 30:
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    String _result20 = getCallingPackage( data.readInt(), data.readStrongBinder());
                    reply.writeNoException();
                    reply.writeString(_result20);
                    return true;

                case 31:
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    // One int in and a nullable string out, with no marker.
                    String _result21 = getProcessPackage(data.readInt());
                    reply.writeNoException();
                    reply.writeString(_result21);
                    return true;
                case 32:
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    ComponentName _result22 = getCallingActivity( data.readInt(), data.readStrongBinder());
                    reply.writeNoException();
                    if (_result22 != null) {
                        reply.writeInt(1);
                        _result22.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case 33:
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    // One binder in and a boolean as 1 or 0 out.
                    boolean _result23 = isPluginServiceToken(data.readStrongBinder());
                    reply.writeNoException();
                    reply.writeInt(_result23 ? 1 : 0);
                    return true;
                case 34:
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    // The PendingIntentData result is written with flag 1, behind a marker.
                    PendingIntentData _result24 = getPendingIntent(data.readStrongBinder());
                    reply.writeNoException();
                    if (_result24 != null) {
                        reply.writeInt(1);
                        _result24.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case 35:
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    // Read order is caller binder, type string, then the Intent array, matching
                    // the proxy's addPendingIntent.
                    addPendingIntent(data.readStrongBinder(), data.readString(), data.createTypedArray(Intent.CREATOR));
                    reply.writeNoException();
                    return true;
                case 36:
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    // removePendingIntent returns nothing, so the reply carries only the
                    // no-exception header.
                    removePendingIntent(data.readStrongBinder());
                    reply.writeNoException();
                    return true;
                case 37:
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    // The int from getVUidByPid goes back unchanged, and the proxy returns it as
                    // is.
                    int _result25 = getVUidByPid( data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result25);
                    return true;
                case 38:
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    boolean _result26 = killBackgroundProcesses(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result26 ? 1 : 0);
                    return true;
                case 39:
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    boolean _result27 = killApplication(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result27 ? 1 : 0);
                    return true;
                case 40:
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    // The string and then the int are read inline in that order.
                    boolean _result28 = killApplicationProcess(data.readString(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result28 ? 1 : 0);
                    return true;
                case 41:
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    // Codes 41 and 42 both read nothing but the token and reply with one int.
                    int _result29 = getHostPid();
                    reply.writeNoException();
                    reply.writeInt(_result29);
                    return true;
                case 42:
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    int _result30 = getHostUid();
                    reply.writeNoException();
                    reply.writeInt(_result30);
                    return true;
                case 43:
                    BroadcastFinishRequest configInfo;
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    if (data.readInt() != 0) {
                        configInfo = BroadcastFinishRequest.CREATOR.createFromParcel(data);
                    } else {
                        configInfo = null;
                    }
                    broadcastFinish(configInfo);
                    reply.writeNoException();
                    return true;
                case 44:
                    ComponentName componentName9;
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    if (data.readInt() != 0) {
                        componentName9 = ComponentName.CREATOR.createFromParcel(data);
                    } else {
                        componentName9 = null;
                    }
                    // A marked ComponentName comes in and a marked PendingIntent goes out. Each is
                    // decoded only when its marker is nonzero.
                    PendingIntent _result31 = getRunningServiceControlPanel(componentName9);
                    reply.writeNoException();
                    if (_result31 != null) {
                        reply.writeInt(1);
                        _result31.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case 45:
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    // ActivityCallback.Stub.asInterface turns the received binder back into an
                    // ActivityCallback before registerListener runs.
                    boolean _result32 = registerListener(ActivityCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(_result32 ? 1 : 0);
                    return true;
                case 46:
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    boolean _result33 = unregisterListener(ActivityCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(_result33 ? 1 : 0);
                    return true;
                case 47:
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    // The string is read into a local first because the boolean int follows it and
                    // must be read second.
                    String _arg015 = data.readString();
                    if (data.readInt() != 0) {
                        i = 1;
                    }
                    setPackageFlag(_arg015, i != 0);
                    reply.writeNoException();
                    return true;
                case 48:
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    List<ProcessRecord> _result34 = getAllProcesses();
                    reply.writeNoException();
                    // writeTypedList sends -1 for a null list, or else the size followed by each
                    // element behind its own marker. That is the layout createTypedArrayList in
                    // the proxy expects.
                    reply.writeTypedList(_result34);
                    return true;
                case 49:
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    // getProcess replies with one marked ProcessRecord, unlike the list that case
                    // 48 sends.
                    ProcessRecord _result35 = getProcess(data.readInt());
                    reply.writeNoException();
                    if (_result35 != null) {
                        reply.writeInt(1);
                        _result35.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case 50:
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    // writeStringArray sends -1 for null, which the proxy's createStringArray
                    // turns back into null.
                    String[] _result36 = getLogCache(data.readInt());
                    reply.writeNoException();
                    reply.writeStringArray(_result36);
                    return true;
                case 51:
                    data.enforceInterface("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    // Reads string, int, int and then binder, the order in which
                    // checkPermissionForPackage's proxy wrote them.
                    int _result37 = checkPermissionForPackage( data.readString(), data.readInt(), data.readInt(), data.readStrongBinder());
                    reply.writeNoException();
                    reply.writeInt(_result37);
                    return true;
                // Answers a descriptor query without calling enforceInterface or reading any data.
                case INTERFACE_TRANSACTION:
                    // INTERFACE_TRANSACTION：返回接口描述符
                    reply.writeString("com.qihoo.safe.clonemaster.core.am.IActivityManager");
                    return true;
                default:
                    // Codes outside 1 to 51 and INTERFACE_TRANSACTION go to Binder's own handling.
                    // That covers the system-defined codes, such as DUMP_TRANSACTION, and returns
                    // false for unknown ones.
                    return super.onTransact(code, data, reply, flags);

            }

        }

    }
}
