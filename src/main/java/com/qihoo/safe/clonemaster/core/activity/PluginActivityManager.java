/*
 * Serves the activity-manager binder interface for clone apps running in stub processes, answering
 * calls from those processes and from the host. Starting a service, activity, provider or receiver
 * first resolves the component through PluginPackageManager. startProcessLocked then reuses a live
 * process record or launches a stub process through a content-provider call, attaches its IClient
 * and stores the record in processRecords. Service records, pending-intent data and activity
 * callbacks live in shared stores, and most entry points touch them under the single lock. Death
 * links, a one-minute attach timer, crash broadcasts, statusChecker and the not-disturb flag
 * decide when processes are killed, recycled or refused a start.
 */
package com.qihoo.safe.clonemaster.core.activity;

import android.app.ActivityManager;
import android.app.IServiceConnection;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import com.qihoo.safe.clonemaster.core.bootstrap.IClient;
import com.qihoo.safe.clonemaster.core.broadcast.AutoLock;
import com.qihoo.safe.clonemaster.core.broadcast.BroadcastRedirector;
import com.qihoo.safe.clonemaster.core.broadcast.InstalledPackageManager;
import com.qihoo.safe.clonemaster.core.broadcast.Logger;
import com.qihoo.safe.clonemaster.core.broadcast.PackageUtils;
import com.qihoo.safe.clonemaster.core.broadcast.StubProcessNames;
import com.qihoo.safe.clonemaster.core.broadcast.ResourceCache;
import com.qihoo.safe.clonemaster.core.servicestubs.ServiceLifecycleHelper;
import com.qihoo.safe.clonemaster.core.core.ActivityThreadHolder;
import com.qihoo.safe.clonemaster.core.core.ProcessHelper;
import com.qihoo.safe.clonemaster.core.model.FlagHolder;
import com.qihoo.safe.clonemaster.core.gms.GmsBackgroundService;
import com.qihoo.safe.clonemaster.core.gms.GmsChecker;
import com.qihoo.safe.clonemaster.core.hook.natives.IOHook;
import com.qihoo.safe.clonemaster.core.install.IntentClassLoaders;
import com.qihoo.safe.clonemaster.core.install.PluginPackageManager;
import com.qihoo.safe.clonemaster.core.job.JobSchedulerService;
import com.qihoo.safe.clonemaster.core.stub.PendingIntentStubActivity;
import com.qihoo.safe.clonemaster.core.stub.PendingIntentStubReceiver;
import com.qihoo.safe.clonemaster.core.stub.PendingIntentStubService;

import org.greenrobot.eventbus.EventBus;

import reflection.android.app.ApplicationThreadStub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;

/**
 * 插件的 activity manager 服务：管理插件进程、服务、activity 和 pending intent
 */
public class PluginActivityManager extends IActivityManager.Stub {

	private static final String TAG = PluginActivityManager.class.getSimpleName();

	/**
	 * Maps a package name to the process names the recycle paths skip; isProtectedProcess checks a
	 * process against this table, so the listed GMS and gsf processes survive
	 * recycleAllProcessIfNecessary and recycleProcess even when idle.
	 */
	private static final Map<String, String[]> protectedProcessPackages = new HashMap<String, String[]>();
	static {
		protectedProcessPackages.put(
				"com.google.android.gms",
				new String[] { "com.google.android.gms", "com.google.android.gms.persistent" });
		protectedProcessPackages.put("com.google.android.gsf", new String[] { "com.google.process.gapps" });
	}

	/**
	 * Guards process, service and crash state; most binder entry points hold it for their whole
	 * body. processKilledCondition is made from it so killProcessByClient can wait for its kill
	 * thread.
	 */
	private final AutoLock lock = new AutoLock(TAG, 500L, null);

	/**
	 * Signalled by the kill thread in killProcessByClient after the kill attempt; the caller waits
	 * on it for at most 5 seconds.
	 */
	private final Condition processKilledCondition = lock.newCondition();

	/**
	 * Created at class load, but context, handler and processManager stay null until init runs, so
	 * init must be called before any other method.
	 */
	private static final PluginActivityManager INSTANCE = new PluginActivityManager();

	private Context context;
 
	/**
	 * Number of crashes of crashPackage/crashProcess, each within 10 seconds of the one before;
	 * initExistedProcess refuses the process once it reaches 2.
	 */
	private int crashCount;
	/**
	 * Handles activity launching, activity records and tasks; set in init.
	 */
	private ProcessList processManager;
	/**
	 * 进程record
	 */
	private final RecordStore processRecords = new RecordStore();
	/**
	 * pendingintent record
	 */
	private final PendingIntentRecords pendingIntentRecords = new PendingIntentRecords();
	/**
	 * activitycallback record
	 */
	private final ActivityCallbackList activityTracker = new ActivityCallbackList();

	private Handler handler;
	/**
	 * Read from pref_ams under not_disturb_mode, default true. When set, an idle state disables
	 * new process starts and kills all unprotected processes. Its inverse is passed to the
	 * client's killProcess.
	 */
	private boolean notDisturbMode;
	/**
	 * Package, process and wall-clock time of the most recent crash, written by handlePluginCrash
	 * and read by initExistedProcess.
	 */
	private String crashPackage, crashProcess;
	private long lastCrashTime;

	/**
	 * Raised by one on each allocateProcessId search and reset to 1 when the search wraps; the
	 * next search starts one above it.
	 */
	private int lastProcessId = 0;
	/**
	 * Cleared by statusChecker when nothing is active in not-disturb mode, and set again by any
	 * setActiveProcess(true). While it is false, startProcessLocked lets only the GMS core process
	 * start.
	 */
	private boolean startingEnabled = true;
	/**
	 * Active flag reported by the host's own main process through setActiveProcess;
	 * hasActiveProcess counts it alongside the clone records.
	 */
	private boolean mainProcessActive;

	/**
	 * Posted on the main looper 5 seconds after the latest setActiveProcess call. When neither the
	 * host nor any clone process is active, it may disable new starts and then recycles processes.
	 * In not-disturb mode every unprotected process is killed; otherwise only processes with no
	 * activity and no service are killed.
	 */
	private Runnable statusChecker = new Runnable() {

		@Override
		public void run() {
			boolean hasActiveProcess = processRecords.hasActiveRecord();
			boolean isReady = hasActiveProcess();
			Logger.debug(TAG, "handle activity status: %b, %b", isReady, notDisturbMode);
			// isReady also counts the host main process, so recycling runs only when the host and
			// every clone process are inactive.
			if (!isReady) {
				if (startingEnabled && notDisturbMode) {
					Logger.debug(TAG, "disable starting process");
					startingEnabled = false;
				}

				recycleAllProcessIfNecessary(notDisturbMode);
			}

			// Compared with the value read before recycling; only a change posts a FlagHolder
			// event, and it carries the new value.
			boolean hasActiveNow = processRecords.hasActiveRecord();
			if (hasActiveNow != hasActiveProcess) {
				EventBus.getDefault().post(new FlagHolder(hasActiveNow));
			}
		}

	};

	/**
	 * Returns the single instance shared by the binder interface and the host code.
	 */
	public static PluginActivityManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Sets the context, process list, main-looper handler and persisted not-disturb flag that the
	 * rest of the class reads, then registers the crash receiver. Must run once before other
	 * calls.
	 */
	public void init(Context context) {
		this.context = context;

		processManager = new ProcessList(this.context);
		ResourceCache.init(this.context);

		handler = new Handler(Looper.getMainLooper());
		SharedPreferences sp = this.context.getSharedPreferences("pref_ams", Context.MODE_PRIVATE);
		notDisturbMode = sp.getBoolean("not_disturb_mode", true);
		ActivityCoordinator.init(this);

		// 添加插件的崩溃监听 
		BroadcastReceiver receiver = new BroadcastReceiver() {

			// Receives crash reports that carry the package and process as extras and passes them
			// to handlePluginCrash, which counts repeats and stops the package's services.
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if ("com.qihoo.safe.clonemaster.core.ACTION_CRASH".equals(action)) {
					String packageName = intent.getStringExtra("com.qihoo.safe.clonemaster.core.EXTRA_PACKAGE");
					String processName = intent.getStringExtra("com.qihoo.safe.clonemaster.core.EXTRA_PROCESS_NAME");
					// 添加崩溃的处理
					handlePluginCrash(packageName, processName);
				}
			}

		};

		IntentFilter crashFilter = new IntentFilter("com.qihoo.safe.clonemaster.core.ACTION_CRASH");
		// From API 33 the receiver is registered as not exported; earlier versions rely on a
		// permission argument instead.
		if (Build.VERSION.SDK_INT >= 33) {
			this.context.registerReceiver(receiver, crashFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			// Only this app's processes hold the permission, so no other app reaches the receiver.
			this.context.registerReceiver(receiver, crashFilter,
					"com.qihoo.safe.clonemaster.core.permission.CRASH", null);
		}
	}

	/**
	 * Resolves the authority to a clone provider, checks that the caller may use it, then starts
	 * or reuses the provider's process and asks that process's client for the binder. Returns null
	 * when the authority is not a clone provider, the caller is refused, the process cannot start
	 * or has a dead client, or the remote call throws.
	 */
	@Override
	public IBinder acquireProviderClient(String authority, int userId) {
		IBinder result = null;
		ProviderInfo providerInfo = PluginPackageManager.getInstance().getProviderInfoByAuthority(authority, 0);
		if (providerInfo == null) {
			Logger.debug(TAG, "acquireProviderClient but not plugin: %s", authority, userId);
		} else {
			int callingUid = Binder.getCallingUid();
			int callingPid = Binder.getCallingPid();

			// A caller is allowed when it has the provider app's uid, runs in the host's own
			// process, or the provider is exported.
			boolean authorized = callingUid == providerInfo.applicationInfo.uid
					|| callingPid == Process.myPid() || providerInfo.exported;
			if (!authorized) {
				Logger.debug(TAG, "acquireProviderClient but is not exported: %s, %d, %d, %d",
						authority, userId, callingUid, providerInfo.applicationInfo.uid);
			} else {
				Logger.debug(TAG, "start acquireProviderClient: %s, %d, %d, %d", providerInfo, userId,
						callingUid, providerInfo.applicationInfo.uid);
				ProcessRecord clientRecord = startProcess(providerInfo.applicationInfo,
						providerInfo.processName, userId);
				if (clientRecord != null && clientRecord.client != null
						&& clientRecord.client.asBinder().isBinderAlive()) {
					try {
						Logger.debug(TAG, "acquireProviderClient start process: %s, %s", authority,
								clientRecord);
						result = clientRecord.client.getServiceBinder(authority);
					} catch (Exception ex) {
						Logger.error(TAG, "acquireProviderClient exception", ex);
					}
				} else {
					Logger.error(TAG, "acquireProviderClient but start process failed: %s",
							providerInfo.processName);
				}
				Logger.debug(TAG, "finish acquireProviderClient: %s", providerInfo);
			}
		}
		return result;
	}

	/**
	 * Called from a clone process once its client is attached. It cancels the one-minute kill
	 * timer that linkClientDeath armed, matched by the caller's pid. A caller with no record or no
	 * pending timer is ignored.
	 */
	@Override
	public void onClientAttached() {
		int callingPid = Binder.getCallingPid();
		ProcessRecord clientRecord = processRecords.findByPid(callingPid);
		Logger.debug(TAG, "onClientAttached: %s", clientRecord);
		if (clientRecord != null && clientRecord.attachTimeout != null) {
			handler.removeCallbacks(clientRecord.attachTimeout);
			clientRecord.attachTimeout = null;
		}
	}

	/**
	 * Resolves the intent to a clone service and returns its component, or null when nothing
	 * resolves or its process cannot start. The extras class loader is set before the intent goes
	 * to the service process.
	 */
	@Override
	public ComponentName startService(IBinder token, Intent service, String resolvedType, int userId) {
		lock.lock();
		try {
			ServiceInfo serviceInfo = PluginPackageManager.getInstance().getServiceInfo(service, 0);
			if (serviceInfo == null) {
				Logger.debug(TAG, "startService and no service info: %s", service);
				return null;
			}

			Logger.debug(TAG, "startService: %s, %s, %s, %d", token, service, resolvedType, userId);
			setClassLoader(service, serviceInfo.packageName);
			return startServiceCommon(service, serviceInfo, true, userId);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Returns the stopServiceCommon result: -1 when no service resolves, 0 when it was not
	 * stopped, 1 when a stop was scheduled. Remaining connections prevent the stop.
	 */
	@Override
	public int stopService(IBinder token, Intent service, String resolvedType, int userId) {
		lock.lock();
		try {
			return stopServiceCommon(service, resolvedType, userId, false);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Same as stopService, but passes true as the last argument, so stopServiceCommon stops the
	 * service even while connections remain.
	 */
	@Override
	public int forceStopService(Intent service, int userId) {
		lock.lock();
		try {
			return stopServiceCommon(service, null, userId, true);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * The token is the ServiceRecord itself, as handed to the service process. A non-negative
	 * startId must equal the latest start id, so after starts 1 and 2 a request carrying 1 returns
	 * false. Any remaining connection also keeps the service running.
	 */
	@Override
	public boolean stopServiceToken(ComponentName activityComponent, IBinder token, int startId, int flags) {
		lock.lock();
		try {
			ServiceRecord serviceRecord = (ServiceRecord) token;
			if (serviceRecord == null) {
				Logger.error(TAG, "stopServiceToken but no records, %s, %d, %d", activityComponent,
						startId, flags);
				return false;
			}

			if (startId >= 0 && serviceRecord.lastStartId != startId) {
				Logger.error(TAG, "stopServiceToken but start id not matched: %s, %s, %d (%d), %d", token,
						activityComponent, startId, serviceRecord.lastStartId, flags);
				return false;
			}

			int clientCount = serviceRecord.getConnectionCount();
			if (clientCount > 0) {
				Logger.debug(TAG, "stopServiceToken but has client, token=%s, %s, %d (%d), %d, %d",
						token, activityComponent, startId, serviceRecord.lastStartId, flags, clientCount);
				return false;
			}

			Logger.debug(TAG, "stopServiceToken: %s, %s, %d (%d), %d, %d", token, activityComponent,
					startId, serviceRecord.lastStartId, flags, clientCount);
			scheduleStopService(serviceRecord);
			// Below API 21 the record is removed right away. Newer versions keep it, marked
			// stopping, until serviceDoneExecuting reports the stop.
			if (Build.VERSION.SDK_INT < 21) {
				serviceRecord = findServiceRecord(flags, serviceRecord.serviceInfo);
				processRecords.removeEntry(serviceRecord);
			}
			return true;
		} finally {
			lock.unlock();
		}

	}

	/**
	 * A non-zero id or a notification means entering the foreground: the package's first service
	 * record whose class name matches is also indexed under the token. Otherwise the token's entry
	 * is removed from that index. Only records change here; nothing is shown or hidden.
	 */
	@Override
	public void setServiceForeground(ComponentName activityComponent, IBinder token, int id,
			Notification notification, boolean removeNotification, int flags) {
		lock.lock();
		try {
			boolean foreground = id != 0 || notification != null;
			if (foreground) {
				ServiceRecord serviceRecord = null;
				List<ServiceRecord> serviceRecords = processRecords.getEntriesForPackage(activityComponent
						.getPackageName());
				for (ServiceRecord record : serviceRecords) {
					if (record.serviceInfo.name.equals(activityComponent.getClassName())) {
						serviceRecord = record;
						processRecords.putByBinder(token, serviceRecord);
						break;
					}
				}

				if (serviceRecord != null) {
					Logger.debug(TAG, "setServiceForeground (start): %s, %s, %d, %s, %b, %d",
							activityComponent, token, id, notification, removeNotification, flags);
				} else {
					Logger.error(TAG, "setServiceForeground (start) but no record: %s, %s, %d, %s, %b, %d",
							activityComponent, token, id, notification, removeNotification, flags);
				}
			} else {
				ServiceRecord serviceRecord = processRecords.removeByBinder(token);
				if (serviceRecord != null) {
					Logger.debug(TAG, "setServiceForeground (stop): %s, %s, %d, %b, %d", activityComponent,
							token, id, removeNotification, flags);
				} else {
					Logger.error(TAG, "setServiceForeground (stop) but no service: %s, %s, %d, %b, %d",
							activityComponent, token, id, removeNotification, flags);
				}
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Returns -1 when no clone service resolves, 0 when the service is absent without
	 * BIND_AUTO_CREATE or the bind fails, and 1 on success. A missing or stopping record is
	 * replaced by a fresh start of the service. The caller is then either connected at once to an
	 * already published binder, after a rebind if unbindFinished asked for one, or the service
	 * process is asked to bind.
	 */
	@Override
	public int bindService(Intent service, String resolvedType, IServiceConnection conn, int flags, int userId) {
		lock.lock();
		try {
			ServiceInfo serviceInfo = PluginPackageManager.getInstance().getServiceInfo(service, flags);
			if (serviceInfo == null) {
				Logger.debug(TAG, "bindService and no service info: %s, %s, %d, %d, %s", service,
						resolvedType, flags, userId, conn);
				return -1;
			}

			Logger.debug(TAG, "bindService: %s, %s, %s, %d, %d", service, resolvedType, conn, flags,
					userId);
			setClassLoader(service, serviceInfo.packageName);

			ComponentName pitcherComponent = new ComponentName(serviceInfo.packageName,
					serviceInfo.name);
			// From API 21 the intent's component is set to the resolved clone service before it is
			// passed to the service process.
			if (Build.VERSION.SDK_INT >= 21) {
				service.setComponent(pitcherComponent);
			}
			ServiceRecord serviceRecord = findServiceRecord(userId, serviceInfo);
			// A record marked stopping counts as absent, so it is dropped and the service is
			// created again rather than bound while it is being torn down.
			if (serviceRecord == null || serviceRecord.stopping) {
				if ((flags & Context.BIND_AUTO_CREATE) == 0) {
					Logger.warn(TAG, "bindService but not auto crate: %s", service);
					return 0;
				}

				if (serviceRecord != null) {
					Logger.debug(TAG, "bindService and auto crate (clear stopping record): %s, %s",
							service, serviceRecord);
					processRecords.removeEntry(serviceRecord);
				} else {
					Logger.debug(TAG, "bindService and auto crate: %s", service);
				}

				startServiceCommon(service, serviceInfo, false, userId);
				serviceRecord = findServiceRecord(userId, serviceInfo);
			}

			if (serviceRecord != null) {
				ServiceRecord.IntentBindRecord intentRecord = serviceRecord.getIntentBindRecord(service);
				try {
					// Without a live published binder the caller is not connected here;
					// publishService connects every recorded connection once the service publishes
					// its binder.
					if (intentRecord == null || intentRecord.service == null
							|| !intentRecord.service.isBinderAlive()) {
						Logger.debug(TAG, "bindService (to bind): %s, %s", serviceRecord, service);
						ServiceLifecycleHelper.scheduleBindService(serviceRecord.processRecord.appThread,
								serviceRecord, service, false, 0);
					} else {
						if (intentRecord.doRebind) {
							Logger.debug(TAG, "bindService (rebinding): %s, %s", serviceRecord, service);
							ServiceLifecycleHelper.scheduleBindService(serviceRecord.processRecord.appThread,
									serviceRecord, service, true, 0);
						} else {
							Logger.debug(TAG, "bindService (existed): %s, %s", serviceRecord, service);
						}

						connectService(conn, pitcherComponent, intentRecord);
					}

					// The connection is recorded on every successful path, so publishService,
					// unbindService and findConnectionRecord can find it later.
					serviceRecord.lastActivityTime = SystemClock.uptimeMillis();
					serviceRecord.addBinding(service, conn);
					Logger.debug(TAG, "bindService: %s, %s", serviceRecord, service);
				} catch (Exception e) {
					Logger.error(TAG, "bindService exception", e);
					return 0;
				}
			} else {
				Logger.warn(TAG, "bindService but no record: %s", service);
				return 0;
			}

			return 1;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Finds the service that holds the connection, removes the connection from each intent binding
	 * that has it, and asks the service process to unbind that intent. If the service was never
	 * started through startService (lastStartId not above zero) and no connections remain, it is
	 * stopped as well.
	 */
	@Override
	public boolean unbindService(IServiceConnection conn, int userId) {
		lock.lock();
		try {
			ServiceRecord serviceRecord = findConnectionRecord(conn);
			if (serviceRecord == null) {
				Logger.error(TAG, "unbindService but no record, %s, %d", conn, userId);
				return false;
			}

			for (ServiceRecord.IntentBindRecord intentRecord : serviceRecord.bindings.values()) {
				if (intentRecord.hasConnection(conn)) {
					Logger.debug(TAG, "unbindService: %s, %s", serviceRecord, conn, conn.asBinder());
					intentRecord.removeConnection(conn);
					try {
						ServiceLifecycleHelper.scheduleUnbindService(serviceRecord.processRecord.appThread,
								serviceRecord, intentRecord.intent);
					} catch (Exception ex) {
						Logger.error(TAG, "unbindService exception", ex);
					}
				}
			}

			int clientCount = serviceRecord.getConnectionCount();
			if (serviceRecord.lastStartId <= 0 && clientCount <= 0) {
				Logger.debug(TAG, "unbindService and stop service: %s, %s, %s, %d", serviceRecord,
						serviceRecord.serviceInfo.packageName, serviceRecord.serviceInfo.name, clientCount);
				scheduleStopService(serviceRecord);
				if (Build.VERSION.SDK_INT < 21) {
					processRecords.removeEntry(serviceRecord);
				}
			}

			return true;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Stores the rebind flag on the intent's binding, so a later bindService for the same intent
	 * to a live binder schedules a rebind first.
	 */
	@Override
	public void unbindFinished(IBinder token, Intent intent, boolean rebind, int flags) {
		lock.lock();
		try {
			ServiceRecord serviceRecord = (ServiceRecord) token;
			if (serviceRecord != null) {
				ServiceRecord.IntentBindRecord intentRecord = serviceRecord.getIntentBindRecord(intent);
				if (intentRecord != null) {
					Logger.debug(TAG, "unbindFinished: %s, %s, %b, %d, %s", token, intent, rebind, flags,
							intentRecord);
					intentRecord.doRebind = rebind;
				} else {
					Logger.warn(TAG, "unbindFinished but no bind record: %s, %s, %b, %d", token, intent,
							rebind, flags);
				}
			} else {
				Logger.warn(TAG, "unbindFinished but no service record: %s, %b, %d", intent, rebind, flags);
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * The startId argument selects the case: 1 is a finished start and is only logged, and 2 is a
	 * finished stop. For a stop, the record is looked up again by the id argument and the service
	 * info, and it is removed only if it is still marked stopping, so a record revived by a bind
	 * in between is kept.
	 */
	@Override
	public void serviceDoneExecuting(IBinder token, int startId, int type, int flags, int id) {
		lock.lock();
		try {
			ServiceRecord serviceRecord = (ServiceRecord) token;
			if (serviceRecord == null) {
				Logger.error(TAG, "serviceDoneExecuting but no record: %d, %d, %d, %d", startId, type,
						flags, id);
				return;
			}

			if (1 == startId) { // ACTION_START
				Logger.debug(TAG, "serviceDoneExecuting (start): %s, %d, %d, %d, %d", token, startId,
						type, flags, id);
			} else if (2 == startId) { // ACTION_STOP
				ServiceRecord realRecord = findServiceRecord(id, serviceRecord.serviceInfo);
				if (realRecord != null) {
					if (realRecord.stopping) {
						Logger.debug(TAG, "serviceDoneExecuting (stop): %s, %d, %d, %d, %s", token,
								startId, type, flags, realRecord);
						processRecords.removeEntry(realRecord);
					} else {
						Logger.debug(TAG, "serviceDoneExecuting (not stopping): %s, %d, %d, %d, %s", token,
								startId, type, flags, realRecord);
					}
				} else {
					Logger.debug(TAG, "serviceDoneExecuting (no record): %s, %d, %d, %d", token, startId,
							type, flags);
				}
			} else {
				Logger.debug(TAG, "serviceDoneExecuting: %s, %d, %d, %d", token, startId, type, flags);
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Returns the binder already published for this intent without starting anything; null when
	 * the service, its record or the binding is missing.
	 */
	@Override
	public IBinder peekService(Intent intent, String resolvedType, int userId) {
		lock.lock();
		try {
			ServiceInfo serviceInfo = PluginPackageManager.getInstance().getServiceInfo(intent, 0);
			if (serviceInfo == null) {
				return null;
			}

			ServiceRecord serviceRecord = findServiceRecord(userId, serviceInfo);
			if (serviceRecord == null) {
				return null;
			}

			ServiceRecord.IntentBindRecord record = serviceRecord.getIntentBindRecord(intent);
			if (record == null) {
				return null;
			}

			return record.service;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Stores the binder on the intent's binding and connects every connection already recorded
	 * there, which completes binds that arrived before the service was ready.
	 */
	@Override
	public void publishService(IBinder token, Intent intent, IBinder service, int flags) {
		lock.lock();
		try {
			ServiceRecord serviceRecord = (ServiceRecord) token;
			if (serviceRecord != null) {
				ServiceRecord.IntentBindRecord intentRecord = serviceRecord.getIntentBindRecord(intent);
				if (intentRecord == null) {
					Logger.warn(TAG, "publishService but no bound records: %s, %s, %s, %d", token, intent,
							service, flags);
				} else {
					Logger.debug(TAG, "publishService: %s, %s, %s, %d", token, intent, service, flags);
					intentRecord.service = service;
					for (ServiceRecord.ConnectionRecord connRecord : intentRecord.connectionRecords) {
						ComponentName pitcherComponent = PackageUtils
								.toComponentName(serviceRecord.serviceInfo);
						connectService(connRecord.connection, pitcherComponent, intentRecord);
					}
				}
			} else {
				Logger.warn(TAG, "publishService but no token: %s, %s, %d", intent, service, flags);
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Builds a RunningServiceInfo for each service record whose process userId equals callerUid.
	 * clientCount is the binding count, and started is true when lastStartId > 0. The process name
	 * and client package are filled only when a process record exists for the service's pid.
	 */
	@Override
	public ServiceInfoList getServices(int ownerUid, int ownerPID, int callerUid) {
		lock.lock();
		try {
			List<ActivityManager.RunningServiceInfo> services = new ArrayList<ActivityManager.RunningServiceInfo>();
			for (ServiceRecord serviceRecord : processRecords.getEntries()) {
				if (serviceRecord.processRecord.userId == callerUid) {
					ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
					info.uid = serviceRecord.processRecord.uid;
					info.pid = serviceRecord.processRecord.pid;
					ProcessRecord processRecord = processRecords
							.findByPid(serviceRecord.processRecord.pid);
					if (processRecord != null) {
						info.process = processRecord.processName;
						info.clientPackage = serviceRecord.serviceInfo.packageName;
					}
					info.activeSince = serviceRecord.createTime;
					info.lastActivityTime = serviceRecord.lastActivityTime;
					info.clientCount = serviceRecord.getBindingCount();
					info.service = PackageUtils.toComponentName(serviceRecord.serviceInfo);
					info.started = serviceRecord.lastStartId > 0;
					services.add(info);
				}
			}

			return new ServiceInfoList<ActivityManager.RunningServiceInfo>(services);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Returns -1 when no clone activity resolves; otherwise it returns the process list's launch
	 * result. A MAIN/LAUNCHER intent also stamps the package's last launch time with wall-clock
	 * milliseconds.
	 */
	@Override
	public int startActivity(Intent intent, IBinder callerToken, Bundle options,
			String resolvedType, int requestCode, int userId) {
		lock.lock();
		try {
			if (userId < 0) {
				Logger.error(TAG, "startActivity but START_NOT_CURRENT_USER_ACTIVITY (%d)", userId);
				// Should be START_NOT_CURRENT_USER_ACTIVITY, but it's hidden.
				return -8;
			}

			ActivityInfo activityInfo = PluginPackageManager.getInstance().resolveActivityInfo(intent, 0);
			if (activityInfo == null) {
				Logger.error(TAG, "startActivity but START_INTENT_NOT_RESOLVED");
				return -1;
			}

			setClassLoader(intent, activityInfo.packageName);
			Logger.debug(TAG, "startActivity: %s, %s, %s, %s, %d", intent, activityInfo, callerToken,
					resolvedType, requestCode);
			int result = processManager.launchActivity(userId, intent, activityInfo, callerToken,
					options, resolvedType, requestCode);

			if (Intent.ACTION_MAIN.equals(intent.getAction())
					&& intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
				Logger.debug(TAG, "startActivity with launch intent: %s", intent);
				InstalledPackageManager installedPackageManager = InstalledPackageManager
						.getInstance(context);
				installedPackageManager.updateLastLaunchTime(activityInfo.packageName,
						System.currentTimeMillis());
			}
			return result;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Resolves every intent before launching any, so one unresolved intent returns -1 and nothing
	 * is launched.
	 */
	@Override
	public int startActivities(Intent[] intents, String[] resolvedTypes, IBinder callerToken,
			Bundle options, int userId) {
		lock.lock();
		try {
			ActivityInfo[] activityInfos = new ActivityInfo[intents.length];
			for (int i = 0; i < intents.length; ++i) {
				ActivityInfo info = PluginPackageManager.getInstance().resolveActivityInfo(intents[i], userId);
				if (info == null) {
					return -1;
				}

				activityInfos[i] = info;
			}

			return processManager.launchActivities(userId, intents, activityInfos, resolvedTypes,
					callerToken, options);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Asks the process list to finish the activity under the lock, then only logs whether a
	 * running instance was found.
	 */
	public void finishActivityIfRunning(ComponentName activityComponent) {
		lock.lock();
		boolean processFound;
		try {
			processFound = processManager.finishActivity(activityComponent);
		} finally {
			lock.unlock();
		}

		if (processFound) {
			Logger.debug(TAG, "finishActivityIfRunning: %s", activityComponent);
		} else {
			Logger.debug(TAG, "finishActivityIfRunning (not running): %s", activityComponent);
		}
	}

	/**
	 * Stops the first service record that matches both package and class. Unlike the binder entry
	 * points, it does not take the lock; below API 21 the record is removed at once.
	 */
	public void stopServiceIfRunning(ComponentName serviceComponent) {
		ServiceRecord serviceRecord = null;
		for (ServiceRecord record : processRecords.getEntries()) {
			if (record.serviceInfo.packageName.equals(serviceComponent.getPackageName())
					&& record.serviceInfo.name.equals(serviceComponent.getClassName())) {
				serviceRecord = record;
				break;
			}
		}

		if (serviceRecord != null) {
			Logger.debug(TAG, "stopServiceIfRunning: %s", serviceRecord);
			scheduleStopService(serviceRecord);
			if (Build.VERSION.SDK_INT < 21) {
				processRecords.removeEntry(serviceRecord);
			}
		} else {
			Logger.debug(TAG, "stopServiceIfRunning (not running): %s", serviceComponent);
		}
	}

	@Override
	public TaskInfo getTask(int id) {
		return processManager.getTaskInfo(id);
	}

	/**
	 * The creating process is identified by the caller's pid. A caller without a process record is
	 * only logged, and neither the process list nor the listeners hear of it.
	 */
	@Override
	public void onActivityCreated(ComponentName activity, ComponentName caller, IBinder token,
			Intent intent, String resolvedType, int requestCode, int resultCode, int preloadId) {
		int callingPid = Binder.getCallingPid();
		ProcessRecord processRecord = processRecords.findByPid(callingPid);
		if (processRecord != null) {
			Logger.debug(TAG, "onActivityCreated, %s, %s, %s, %s, %s, %d, %d, %d", activity, caller, token,
					intent, resolvedType, requestCode, resultCode, preloadId);
			processManager.recordActivityCreated(processRecord, activity, caller, token, intent,
					resolvedType, requestCode, resultCode, preloadId);
			activityTracker.onActivityCreated(activity, ActivityThreadHolder.getDefault());
		} else {
			Logger.warn(TAG, "onActivityCreated but no record, %s, %s, %s, %s, %s, %d, %d, %d",
					activity, caller, token, intent, resolvedType, requestCode, resultCode, preloadId);
		}
	}

	/**
	 * Records the resume in the process list by pid and token, then notifies the registered
	 * listeners.
	 */
	@Override
	public void onActivityResumed(int pid, ComponentName activityComponent, IBinder token) {
		Logger.debug(TAG, "onActivityResumed, %d, %s", pid, token);
		processManager.recordActivityResumed(pid, token);
		activityTracker.onActivityResumed(activityComponent, pid);
	}

	/**
	 * Only notifies listeners; the process list is not updated on pause.
	 */
	@Override
	public void onActivityPaused(int pid, ComponentName activityComponent, IBinder token) {
		Logger.debug(TAG, "onActivityPaused, %d, %s", pid, token);
		activityTracker.onActivityPaused(activityComponent, pid);
	}

	/**
	 * Returns true only if the process list held an activity for this pid and token; listeners are
	 * then told its recorded component.
	 */
	@Override
	public boolean onActivityDestroyed(int pid, IBinder token) {
		boolean result;
		ActivityRecord activityRecord = processManager.recordActivityDestroyed(pid, token);
		if (activityRecord != null) {
			activityTracker.onActivityDestroyed(activityRecord.component, pid);
			Logger.debug(TAG, "onActivityDestroyed, %d, %s", pid, token);
			result = true;
		} else {
			Logger.warn(TAG, "onActivityDestroyed but no record, %d, %s", pid, token);
			result = false;
		}
		return result;
	}

	/**
	 * Marks the calling clone process, or the host main process, active or inactive; calls from
	 * any other process return before the scheduling below. Any active report re-enables starting.
	 * statusChecker is re-posted 5 seconds out, so a burst of reports yields one check after the
	 * last report.
	 */
	@Override
	public void setActiveProcess(boolean active) {
		int callingPid = Binder.getCallingPid();
		ProcessRecord processRecord = processRecords.findByPid(callingPid);
		if (processRecord != null) {
			processRecord.active = active;
			Logger.debug(TAG, "setActiveProcess (plugin): %s", processRecord);
		} else {
			String processName = ProcessHelper.getOriginProcessNameByPid(callingPid);
			boolean isMainProcess = context.getPackageName().equals(processName);
			if (!isMainProcess) {
				Logger.warn(TAG, "setActiveProcess (unknown): %d, %s, %b", callingPid, processName, active);
				return;
			}

			mainProcessActive = active;
			Logger.debug(TAG, "setActiveProcess (main process): %d, %b", callingPid, active);
		}

		if (!startingEnabled && active) {
			Logger.debug(TAG, "enable starting process");
			startingEnabled = true;
		}
		handler.removeCallbacks(statusChecker);
		handler.postDelayed(statusChecker, 5000);
	}

	@Override
	public boolean hasActiveProcess() {
		return mainProcessActive || processRecords.hasActiveRecord();
	}

	/**
	 * Persists the flag and applies it at once through handleNotDisturbMode; process recycling
	 * waits for the next statusChecker run.
	 */
	@Override
	public void enableNotDisturbMode(boolean enabled) {
		Logger.debug(TAG, "enableNotDisturbMode: %b", enabled);
		notDisturbMode = enabled;
		SharedPreferences sp = context.getSharedPreferences("pref_ams", Context.MODE_PRIVATE);
		sp.edit().putBoolean("not_disturb_mode", notDisturbMode).apply();
		handleNotDisturbMode();
	}

	@Override
	public boolean isNotDisturbModeEnabled() {
		return notDisturbMode;
	}

	@Override
	public ComponentName getActivityForToken(int pid, IBinder token) {
		return processManager.getActivityComponent(pid, token);
	}

	@Override
	public String getPackageForToken(int pid, IBinder token) {
		return processManager.getActivityPackage(pid, token);
	}

	@Override
	public String getCallingPackage(int pid, IBinder token) {
		return processManager.getActivityCaller(pid, token);
	}

	/**
	 * Asks the process's live client for its package; null when there is no record, the binder is
	 * dead or the remote call fails.
	 */
	@Override
	public String getProcessPackage(int pid) {
		ProcessRecord clientRecord = processRecords.findByPid(pid);
		if (clientRecord != null && clientRecord.client != null
				&& clientRecord.client.asBinder().isBinderAlive()) {
			try {
				return clientRecord.client.getPackageName();
			} catch (RemoteException e) {
				Logger.error(TAG, "getProcessPackage exception", e);
			}
		}
		return null;
	}

	@Override
	public ComponentName getCallingActivity(int pid, IBinder token) {
		return processManager.getActivityOwner(pid, token);
	}

	/**
	 * Service tokens handed to clone processes are ServiceRecord instances, so a type check is
	 * enough to recognise them.
	 */
	@Override
	public boolean isPluginServiceToken(IBinder token) {
		return token instanceof ServiceRecord;
	}

	/**
	 * Starts or reuses a process for a clone package through startProcess; null when the package
	 * has no clone application info.
	 */
	@Override
	public ProcessRecord initProcess(String pluginPackage, String pluginProcess, int vpid) {
		ApplicationInfo applicationInfo = PluginPackageManager.getInstance().getApplicationInfo(
				pluginPackage, 0);
		ProcessRecord processRecord;
		if (applicationInfo == null) {
			Logger.error(TAG, "initProcess but no application is found: %s, %s", pluginPackage,
					pluginProcess);
			processRecord = null;
		} else {
			Logger.debug(TAG, "initProcess: %s, %s", pluginPackage, pluginProcess);
			processRecord = startProcess(applicationInfo, pluginProcess, vpid);
		}
		return processRecord;

	}

	/**
	 * Registers a stub process that is already running, using the virtual id parsed from the
	 * caller's process name. It is refused after 2 or more crashes of the same package and
	 * process, the latest under 10 seconds ago. For crashes at t and t+3s, a call at t+5s returns
	 * null, while a call at t+14s proceeds.
	 */
	@Override
	public ProcessRecord initExistedProcess(String pluginPackage, String pluginProcess, int vcid) {
		int pid = Binder.getCallingPid();
		lock.lock();
		try {
			if (TextUtils.equals(crashPackage, pluginPackage) && TextUtils.equals(crashProcess, pluginProcess)
					&& System.currentTimeMillis() - lastCrashTime < 10000 && crashCount >= 2) {
				Logger.debug(TAG, "initExistedProcess but is repeating crash process: %s, %s, %d, %d",
						crashPackage, crashProcess, crashCount, pid);
				return null;
			}
		} finally {
			lock.unlock();
		}

		ApplicationInfo targetInfo = PluginPackageManager.getInstance().getApplicationInfo(pluginPackage,
				0);
		ProcessRecord processRecord;
		if (targetInfo == null) {
			Logger.error(TAG, "initExistedProcess but no application is found: %s, %s, %d", pluginPackage,
					pluginProcess, pid);
			processRecord = null;
		} else {
			String callingProcess = ProcessHelper.getOriginProcessNameByPid(pid);
			// A negative value means the caller's name is not a stub process name, so no record is
			// made.
			int vpid = StubProcessNames.getVirtualId(callingProcess);
			if (vpid >= 0) {
				Logger.debug(TAG, "initExistedProcess: %s, %s, %d, %d", pluginPackage, pluginProcess, vpid,
						pid);
				processRecord = startProcessLocked(targetInfo, pluginProcess, vpid, vcid);
			} else {
				Logger.debug(TAG, "initExistedProcess but invalid vpid: %s, %s, %d, %d", pluginPackage,
						pluginProcess, vpid, pid);
				processRecord = null;
			}
		}
		return processRecord;
	}

	/**
	 * Returns the data stored for the token, or null when none was added.
	 */
	@Override
	public PendingIntentData getPendingIntent(IBinder token) {
		PendingIntentData pendingIntent = pendingIntentRecords.getRecord(token);
		if (pendingIntent == null) {
			Logger.debug(TAG, "getPendingIntent but no data, %s", token);
		} else {
			Logger.debug(TAG, "getPendingIntent, %s, %s", token, pendingIntent.packageName);
		}
		return pendingIntent;
	}

	/**
	 * Always calls putRecord with the new package and intents; a different package already stored
	 * under the token is only logged as a conflict first.
	 */
	@Override
	public void addPendingIntent(IBinder token, String packageName, Intent[] intents) {
		PendingIntentData data = pendingIntentRecords.getRecord(token);
		if (data == null || packageName.equals(data.packageName)) {
			Logger.debug(TAG, "addPendingIntent, %s, %s, %s", token, packageName,
					Arrays.toString(data == null ? null : data.intents));
		} else {
			Logger.error(TAG, "addPendingIntent but conflict, %s, %s, %s, %s", token, packageName,
					data.packageName, Arrays.toString(data.intents));
		}

		pendingIntentRecords.putRecord(token, packageName, intents);
	}

	@Override
	public void removePendingIntent(IBinder token) {
		Logger.debug(TAG, "removePendingIntent, binder=" + token);
		pendingIntentRecords.removeRecord(token);

	}

	/**
	 * Returns the clone uid of the process at this pid, or -1 when the pid has no process record.
	 */
	@Override
	public int getVUidByPid(int i) {
		ProcessRecord loadedApkRecord = processRecords.findByPid(i);
		return loadedApkRecord != null ? loadedApkRecord.uid : -1;
	}

	/**
	 * Only logs and reports false; no process is touched.
	 */
	@Override
	public boolean killBackgroundProcesses(String packageName) {
		Logger.debug(TAG, "killBackgroundProcesses: %s", packageName);
		return false;
	}

	/**
	 * Refuses the host's own package. Otherwise it drops the package's pending intents, cancels
	 * its jobs from API 21, and kills each of its processes one by one under the lock; each kill
	 * may wait up to 5 seconds.
	 */
	@Override
	public boolean killApplication(String packageName) {
		if (context.getPackageName().equals(packageName)) {
			Logger.error(TAG, "killApplication but is host");
			return false;
		} else {
			lock.lock();
			try {
				Logger.debug(TAG, "killApplication: %s", packageName);
				pendingIntentRecords.removeRecordsForPackage(packageName);
				if (Build.VERSION.SDK_INT >= 21) {
					JobSchedulerService.getInstance().cancelPackageJobs(packageName);
				}

				Set<ProcessRecord> processes = processRecords.findByPackage(packageName);
				for (ProcessRecord processRecord : processes) {
					Logger.debug(TAG, "killApplication: %s", processRecord);
					killProcessByClient(processRecord);
				}
			} finally {
				lock.unlock();
			}

			return true;
		}
	}

	/**
	 * Kills the single record that getRecord returns for the pid and package name; false when
	 * there is none.
	 */
	@Override
	public boolean killApplicationProcess(String packageName, int pid) {
		lock.lock();
		try {
			ProcessRecord processRecord = processRecords.getRecord(pid, packageName);
			if (processRecord != null) {
				Logger.debug(TAG, "killApplicationProcess: %s, %d", packageName, pid);
				killProcessByClient(processRecord);
				return true;
			} else {
				Logger.warn(TAG, "killApplicationProcess but no process: %s, %d", packageName, pid);
				return false;
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	public int getHostPid() {

		return Process.myPid();
	}

	@Override
	public int getHostUid() {
		return IOHook.getOriginalUid();
	}

	@Override
	public void broadcastFinish(BroadcastFinishRequest pendingResult) {
		ActivityCoordinator.getInstance().finishBroadcast(pendingResult);
	}

	/**
	 * Returns the first non-null client PendingIntent found on any connection of a service
	 * matching the component; null when none exists.
	 */
	@Override
	public PendingIntent getRunningServiceControlPanel(ComponentName componentName) {
		for (ServiceRecord serviceRecord : processRecords.getEntries()) {
			if (serviceRecord.serviceInfo.packageName.equals(componentName.getPackageName())
					&& serviceRecord.serviceInfo.name.equals(componentName.getClassName())) {
				for (ServiceRecord.IntentBindRecord intentBindRecord : serviceRecord.bindings.values()) {
					for (ServiceRecord.ConnectionRecord connectionRecord : intentBindRecord.connectionRecords) {
						if (connectionRecord.clientIntent != null) {
							return connectionRecord.clientIntent;
						}
					}
				}
			}
		}

		return null;
	}

	@Override
	public boolean registerListener(ActivityCallback component) {
		return activityTracker.register(component);
	}

	@Override
	public boolean unregisterListener(ActivityCallback component) {
		return activityTracker.unregister(component);
	}

	@Override
	public void setPackageFlag(String packageName, boolean disabled) {
		if (disabled) {
			ActivityCoordinator.getInstance().enablePackage(packageName);
		} else {
			ActivityCoordinator.getInstance().disablePackage(packageName);
		}
	}

	/**
	 * Returns a new list, so callers can iterate it while the store changes.
	 */
	@Override
	public List<ProcessRecord> getAllProcesses() {
		return new ArrayList<ProcessRecord>(processRecords.getRecords());
	}

	@Override
	public ProcessRecord getProcess(int pid) {
		return processRecords.findByPid(pid);
	}

	/**
	 * pid 0 means the host's own recent logs. For other pids, logs come only from an active clone
	 * process with a live client; otherwise, or on a remote failure, the result is null.
	 */
	@Override
	public String[] getLogCache(int pid) {
		if (pid == 0) {
			return Logger.getRecentLogs();
		} else {
			ProcessRecord processRecord = processRecords.findByPid(pid);
			if (processRecord != null && processRecord.client != null
					&& processRecord.client.asBinder().isBinderAlive() && processRecord.active) {
				try {
					return processRecord.client.getRecentLogs();
				} catch (RemoteException e) {
					Logger.error(TAG, "get client log cache exception: %d", pid);
					return null;
				}
			} else {
				return null;
			}
		}
	}

	/**
	 * Returns -1 (denied) for a null permission and 0 (granted) for the host pid, root, the host's
	 * uid or the system uid. Every other uid is checked by the clone package manager.
	 */
	@Override
	public int checkPermissionForPackage(String permission, int pid, int uid, IBinder callerToken) {
		int result;
		if (permission == null) {
			result = -1;
		} else if (pid == getHostPid() || uid == 0 || uid == getHostUid() || uid == Process.SYSTEM_UID) {
			result = 0;
		} else {
			result = PluginPackageManager.getInstance().checkUidPermission(permission, uid);
		}

		return result;
	}

	/**
	 * Delivers a broadcast to one statically declared clone receiver. Internal actions are
	 * delivered as they are. Other broadcasts carry the real intent, user id and optional target
	 * package as extras, and are dropped when the intent is missing, the user id is negative or
	 * the package differs. An optional component extra limits delivery further in
	 * handleUserBroadcast.
	 */
	boolean handleStaticBroadcast(ActivityInfo receiverInfo, Intent broadcastIntent,
			BroadcastFinishRequest finishRequest, long finishTime) {
		 
		Intent targetIntent;
		if (!BroadcastRedirector.isInternalAction(broadcastIntent.getAction())) {
			targetIntent = broadcastIntent
					.getParcelableExtra("com.qihoo.safe.clonemaster.core.EXTRA_TARGET_INTENT");
			if (targetIntent == null) {
				Logger.error(TAG, "handleStaticBroadcast but no real intent: %s, %s", receiverInfo,
						broadcastIntent);
				return false;
			}
			int userId = broadcastIntent.getIntExtra("com.qihoo.safe.clonemaster.core.EXTRA_USER_ID",
					ActivityThreadHolder.getDefault());
			if (userId < 0) {
				Logger.warn(TAG, "Sent a broadcast without userId " + targetIntent);
				return false;
			} 
			// A broadcast a clone addressed to a package reaches that package's receivers alone.
			String targetPackage = broadcastIntent.getStringExtra("com.qihoo.safe.clonemaster.core.EXTRA_PACKAGE");
			if (targetPackage != null && !targetPackage.equals(receiverInfo.packageName)) {
				return false;
			}
		} else {
			targetIntent = broadcastIntent;
		}
		ComponentName targetComponent = broadcastIntent
				.getParcelableExtra("com.qihoo.safe.clonemaster.core.EXTRA_COMPONENT");

		// The receiver package's clone uid is passed on; handleBroadcast uses it with the process
		// name to look up a running process.
		int uid = PluginPackageManager.getInstance().getPluginUid(receiverInfo.packageName);
		return handleUserBroadcast(uid, receiverInfo, targetComponent, targetIntent, finishRequest,
				finishTime);
	}

	public boolean isMainProcessActive() {
		return mainProcessActive;
	}

	/** Starts a process of an installed clone, such as the GMS ones at the engine's boot. */
	public ProcessRecord startPackageProcess(String packageName, String processName, int userId) {
		ApplicationInfo applicationInfo = PluginPackageManager.getInstance().getApplicationInfo(packageName, 0);
		return applicationInfo == null ? null : startProcess(applicationInfo, processName, userId);
	}

	/**
	 * A vpid of -1 makes startProcessLocked allocate a fresh virtual id when a new process is
	 * needed.
	 */
	ProcessRecord startProcess(ApplicationInfo applicationInfo, String processName, int userId) {
		return startProcessLocked(applicationInfo, processName, -1, userId);
	}

	/**
	 * Process records are keyed by clone uid and process name, so the package name is first turned
	 * into its uid.
	 */
	ProcessRecord findProcessRecord(String packageName, String processName) {
		int uid = PluginPackageManager.getInstance().getPluginUid(packageName);
		return processRecords.getRecord(uid, processName);
	}

	/**
	 * Returns the live record for this uid and process name, adding the package to it if new;
	 * otherwise it launches a stub process. A negative vpid asks allocateProcessId for one, and -1
	 * from it returns null. While starting is disabled only the GMS core process may launch. Any
	 * exception returns null.
	 */
	private ProcessRecord startProcessLocked(ApplicationInfo applicationInfo, String processName, int vpid,
			int userId) {
		lock.lock();
		try {
			ProcessRecord processRecord = processRecords.getRecord(applicationInfo.uid, processName);
			// A record whose client binder has died counts as missing, and a new process is
			// started in its place.
			if (processRecord == null || !processRecord.client.asBinder().isBinderAlive()) {
				if (!startingEnabled) {
					if ("com.google.android.gms".equals(applicationInfo.packageName)
							&& "com.google.android.gms".equals(processName)) {
						Logger.debug(TAG, "startProcessLocked (cannot start but is GMS): %s, %s, %d",
								applicationInfo.packageName, processName, userId);
					} else {
						Logger.debug(TAG, "startProcessLocked but cannot start process now: %s, %s, %d",
								applicationInfo.packageName, processName, userId);
						return null;
					}
				}

				Logger.debug(TAG, "startProcessLocked (need start process): %s, %s, %d, %d, %d",
						applicationInfo.packageName, processName, applicationInfo.uid, userId, vpid);

				// When fewer than 3 stub slots remain, idle processes are recycled first. With a
				// limit of 20 and 18 records, 2 remain and recycling runs. The start goes ahead
				// either way and fails only if no id is free.
				int processUsed = processRecords.size();
				long processRemaining = StubProcessNames.maxProcessCount - processUsed;
				long reserveCount = 3;
				Logger.debug(TAG, "process usage: %d / %d (%d)", processUsed,
						StubProcessNames.maxProcessCount, reserveCount);
				if (processRemaining < reserveCount) {
					recycleAllProcessIfNecessary(false);
				}

				if (vpid < 0) {
					vpid = allocateProcessId(applicationInfo.packageName, processName);
				}

				if (vpid >= 0) {
					return performStartProcessLocked(applicationInfo.uid, vpid, applicationInfo,
							processName);
				} else {
					return null;
				}
			} else {
				// A live process may host several packages that share its uid and process name; a
				// new one is added both to the record and to the client.
				if (processRecord.packages.contains(applicationInfo.packageName)) {
					Logger.debug(TAG, "startProcessLocked (already): %s", processRecord);
					return processRecord;
				} else {
					Logger.debug(TAG, "startProcessLocked (already but new package): %s", processRecord);
					processRecord.packages.add(applicationInfo.packageName);
					processRecord.client.addPackage(applicationInfo.packageName);
					return processRecord;
				}
			}
		} catch (Exception e) {
			Logger.warn(TAG, "startProcessLocked Exception", e);
			return null;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Asks the stub for vpid to initialise by calling init_process on its provider URI, passing
	 * the new record, the application info and the providers that run in this process. The reply
	 * gives the pid and client binder, which attachClient checks. The lock is held across this
	 * blocking call.
	 */
	private ProcessRecord performStartProcessLocked(int uid, int vpid, ApplicationInfo applicationInfo,
			String processName) {
		lock.lock();
		try {
			ProcessRecord processRecord = new ProcessRecord(applicationInfo.packageName, processName, uid,
					vpid);

			Bundle data = new Bundle();
			data.putParcelable("com.qihoo.safe.clonemaster.core.EXTRA_PROCESS_RECORD", processRecord);
			data.putParcelable("com.qihoo.safe.clonemaster.core.EXTRA_TARGET_INFO", applicationInfo);

			List<ProviderInfo> providerInfos = PluginPackageManager.getInstance().queryProviders(
					processName, uid, 0);
			// putParcelableArrayList needs an ArrayList, so the query result is copied into one.
			ArrayList<ProviderInfo> providers = new ArrayList<ProviderInfo>();
			for (ProviderInfo info : providerInfos) {
				providers.add(info);
			}

			data.putParcelableArrayList("com.qihoo.safe.clonemaster.core.EXTRA_PROVIDERS",
					providers);
			Uri uri = StubProcessNames.buildProviderUri(context, vpid, applicationInfo.packageName);
			Logger.debug(TAG, "performStartProcessLocked: %s, %s, %s, %s", uri, applicationInfo,
					processRecord, providerInfos);

			Bundle result = context.getContentResolver().call(uri, "init_process",
					null, data);
			if (result != null) {
				processRecord.pid = result.getInt("com.qihoo.safe.clonemaster.core.EXTRA_PID");
				Logger.debug(TAG, "start process: %s -> %d (P%02d), %d, %s", processName,
						processRecord.pid, vpid, uid, uri);
				IBinder clientBinder = result.getBinder("com.qihoo.safe.clonemaster.core.EXTRA_CLIENT");
				attachClient(processRecord.pid, clientBinder, processRecord);
				// Without a client the new process was killed and is not recorded.
				return processRecord.client != null ? processRecord : null;
			} else {
				Logger.error(TAG, "performStartProcessLocked but no response received");
				return null;
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Kills the new process when its binder is not an IClient or no application thread can be
	 * obtained. Otherwise it stores the client and thread, adds the record to the store, then
	 * links death and starts the attach handshake. The record is stored before attach(), so
	 * onClientAttached can find it by pid.
	 */
	private void attachClient(int pid, IBinder clientBinder, ProcessRecord processRecord) {
		IClient client = IClient.Stub.asInterface(clientBinder);
		if (client == null) {
			Logger.error(TAG, "attachClient client is null");
			Process.killProcess(pid);
		} else {
			IInterface thread = null;
			try {
				thread = ApplicationThreadStub.asInterface.call(client.getApplicationThread());
			} catch (Exception e) {
				// 取不到 application thread 时按 null 处理
			}
			if (thread == null) {
				Logger.error(TAG, "attachClient thread is null");
				Process.killProcess(pid);
			} else {
				processRecord.client = client;
				processRecord.appThread = thread;
				Logger.debug(TAG, "attachClient add process record: %s", processRecord);
				processRecords.addRecord(processRecord);
				linkClientDeath(client, processRecord);
			}
		}
	}

	/**
	 * Registers a death recipient that unlinks itself and runs onProcessDead, then arms a
	 * 60-second kill timer before calling client.attach(). Arming first means a quick
	 * onClientAttached finds the timer set and cancels it. A failed attach cancels the timer and
	 * kills the process at once.
	 */
	private void linkClientDeath(IClient client, final ProcessRecord processRecord) {
		final IBinder clientBinder = client.asBinder();
		try {
			clientBinder.linkToDeath(new IBinder.DeathRecipient() {

				@Override
				public void binderDied() {
					clientBinder.unlinkToDeath(this, 0);
					onProcessDead(processRecord);
				}
			}, 0);
		} catch (Exception e) {
			Logger.error(TAG, "linkToDeath exception", e);
		}

		try {
			processRecord.attachTimeout = new Runnable() {

				@Override
				public void run() {
					Logger.error(TAG, "client attachClient timeout: %s", processRecord);
					Process.killProcess(processRecord.pid);
				}
			};
			handler.postDelayed(processRecord.attachTimeout, 60000); // 1min

			client.attach();
		} catch (RemoteException e) {
			Logger.error(TAG, "client attachClient exception: " + processRecord, e);
			handler.removeCallbacks(processRecord.attachTimeout);
			processRecord.attachTimeout = null;
			Process.killProcess(processRecord.pid);
		}
	}

	/**
	 * Returns -1 when no clone service resolves, and 0 when no record exists or connections remain
	 * while fromStart is false. Otherwise it schedules the stop and returns 1.
	 */
	private int stopServiceCommon(Intent service, String resolvedType, int userId, boolean fromStart) {
		int result;
		ServiceInfo serviceInfo = PluginPackageManager.getInstance().getServiceInfo(service, 0);
		if (serviceInfo == null) {
			Logger.debug(TAG, "stopService and no service info: %s, %s, %d, %b", service, resolvedType,
					userId, fromStart);
			result = -1;
		} else {
			ServiceRecord serviceRecord = findServiceRecord(userId, serviceInfo);
			if (serviceRecord != null) {
				int clientCount = serviceRecord.getConnectionCount();
				if (clientCount <= 0 || fromStart) {
					Logger.debug(TAG, "stopService: %s, %s, %s, %d, %d, %d, %b", serviceRecord, service,
							resolvedType, userId, serviceRecord.lastStartId, clientCount, fromStart);
					scheduleStopService(serviceRecord);
					if (Build.VERSION.SDK_INT < 21) {
						processRecords.removeEntry(serviceRecord);
					}
					result = 1;
				} else {
					Logger.debug(TAG, "stopService, but has client: %s, %s, %s, %d, %d, %d", serviceRecord,
							service, resolvedType, userId, serviceRecord.lastStartId, clientCount);
					result = 0;
				}
			} else {
				Logger.error(TAG, "stopService but no records: %s, %s, %d, %b", service, resolvedType,
						userId, fromStart);
				result = 0;
			}
		}

		return result;
	}

	/**
	 * Runs when a client binder dies. It stops and drops the process's service records, removes
	 * the process record, stops the host GMS background service for virtual id 0, and informs the
	 * process list. Outside the lock it then broadcasts PROCESS_DEAD with the record.
	 */
	private void onProcessDead(ProcessRecord processRecord) {
		lock.lock();
		try {
			Logger.debug(TAG, "onProcessDead: %s", processRecord);
			stopServiceOfProcess(processRecord);
			processRecords.removeRecord(processRecord.uid, processRecord.processName);
			if (processRecord.virtualId == 0) {
				Logger.debug(TAG, "stop host GMS service");
				Intent stopIntent = new Intent(context, GmsChecker.resolveServiceClass(GmsBackgroundService.class));
				context.stopService(stopIntent);
			}

			processManager.onProcessDied(processRecord);
		} finally {
			lock.unlock();
		}

		Intent intent = new Intent("com.qihoo.safe.clonemaster.core.PROCESS_DEAD");
		intent.putExtra("com.qihoo.safe.clonemaster.core.EXTRA_PROCESS_RECORD", processRecord);
		context.sendBroadcast(intent);
	}

	/**
	 * Searches from lastProcessId+1 up to maxProcessCount-1 for an id no record uses, then wraps
	 * and searches 1 up to the previous value, exclusive. With lastProcessId 5, limit 8 and ids 6
	 * and 7 taken, the second pass checks 1 to 4 and returns the first free one. Returns -1 when
	 * both passes fail.
	 */
	private int allocateProcessId(String packageName, String processName) {
		// The GMS core process always uses id 0.
		if ("com.google.android.gms".equals(packageName)
				&& "com.google.android.gms".equals(processName)) {
			return 0;
		}

		int startId = lastProcessId;
		int vpid;
		for (vpid = ++lastProcessId; vpid < StubProcessNames.maxProcessCount; vpid++) {
			boolean used = false;
			for (ProcessRecord processRecord : processRecords.getRecords()) {
				if (processRecord.virtualId == vpid) {
					used = true;
					break;
				}
			}
			if (!used) {
				return vpid;
			}
		}

		// Wrap around and search the ids below the previous one.
		lastProcessId = 0;
		for (vpid = ++lastProcessId; vpid < startId; vpid++) {
			boolean used = false;
			for (ProcessRecord processRecord : processRecords.getRecords()) {
				if (processRecord.virtualId == vpid) {
					used = true;
					break;
				}
			}
			if (!used) {
				return vpid;
			}
		}
		return -1;
	}

	/**
	 * Ensures the service's process runs. The first time, it creates a ServiceRecord and asks the
	 * process to create the service. For an explicit start it increments lastStartId and schedules
	 * the start arguments with that id; binds pass false and only create the service. Returns the
	 * component, or null when the process cannot start.
	 */
	private ComponentName startServiceCommon(Intent service, ServiceInfo serviceInfo, boolean fromStart,
			int userId) {

		ProcessRecord processRecord = startProcess(serviceInfo.applicationInfo, serviceInfo.processName,
				userId);
		ComponentName component;
		if (processRecord == null) {
			String msg = "startServiceCommon but unable to start new Process for : "
					+ PackageUtils.toComponentName(serviceInfo);
			Logger.error(TAG, msg);
			component = null;
		} else {
			IInterface thread = processRecord.appThread;
			Logger.debug(TAG, "startServiceCommon: %s, %b, %s, %s", service, fromStart, serviceInfo.name,
					processRecord);

			ServiceRecord serviceRecord = findServiceRecord(userId, serviceInfo);
			if (serviceRecord == null) {
				Logger.debug(TAG, "startServiceCommon and create new service record");
				serviceRecord = new ServiceRecord();
				serviceRecord.createTime = SystemClock.elapsedRealtime();
				serviceRecord.processRecord = processRecord;
				serviceRecord.serviceInfo = serviceInfo;

				try {
					ServiceLifecycleHelper.scheduleCreateService(thread, serviceRecord,
							serviceRecord.serviceInfo, 0);
				} catch (Exception e) {
					Logger.error(TAG, "startServiceCommon exception", e);
				}
				// The record is stored even if the create call threw, so later lookups and stops
				// still find it.
				processRecords.addEntry(serviceRecord);
			}

			serviceRecord.lastActivityTime = SystemClock.uptimeMillis();

			if (fromStart) {
				serviceRecord.lastStartId++;
				Logger.debug(TAG, "startServiceCommon (fromStartService): %s, lastStartId=%d",
						serviceInfo.name, serviceRecord.lastStartId);

				// The flag passed on is true only for apps that target below API 5 (ECLAIR).
				boolean trace = serviceInfo.applicationInfo != null
						&& serviceInfo.applicationInfo.targetSdkVersion < Build.VERSION_CODES.ECLAIR;
				try {
					ServiceLifecycleHelper.scheduleServiceArgs(thread, serviceRecord, trace,
							serviceRecord.lastStartId, 0, service);
				} catch (Exception e) {
					Logger.error(TAG, "scheduleServiceArgs exception", e);
				}
			}
			component = PackageUtils.toComponentName(serviceInfo);
		}
		return component;
	}

	/**
	 * Linear scan returning the first record whose process has this user id and whose service info
	 * matches; null when none does.
	 */
	private ServiceRecord findServiceRecord(int userId, ServiceInfo serviceInfo) {
		for (ServiceRecord record : processRecords.getEntries()) {
			if (record.processRecord.userId == userId
					&& PackageUtils.componentInfosEqual(serviceInfo, record.serviceInfo)) {
				return record;
			}
		}
		return null;
	}

	/**
	 * Returns the first service record that holds the connection in any of its bindings.
	 */
	private ServiceRecord findConnectionRecord(IServiceConnection conn) {
		for (ServiceRecord record : processRecords.getEntries()) {
			if (record.hasConnection(conn)) {
				return record;
			}
		}

		return null;
	}

	/**
	 * Hands the published binder to the connection, first wrapping it in a ServiceDelegate for the
	 * component when it declares the delegate descriptor. Failures are logged, not rethrown, so
	 * publishService still connects the remaining connections.
	 */
	private void connectService(IServiceConnection conn, ComponentName name, ServiceRecord.IntentBindRecord intentRecord) {
		try {
			if (ServiceDelegate.isDelegateDescriptor(intentRecord.service.getInterfaceDescriptor())) {
				ServiceDelegate delegate = new ServiceDelegate(name, intentRecord.service);
				Logger.debug(TAG, "connectService (delegate): %s -> %s, %s, %s, %s", intentRecord.service,
						delegate, conn, name, intentRecord.intent);
				conn.connected(name, delegate, false);
			} else {
				Logger.debug(TAG, "connectService: %s, %s, %s, %s", intentRecord.service, conn, name,
						intentRecord.intent);
				conn.connected(name, intentRecord.service, false);
			}
		} catch (Exception e) {
			Logger.error(TAG, "connectService exception", e);
		}
	}

	/**
	 * When a component extra was given, only the receiver with exactly that component gets the
	 * broadcast; otherwise delivery goes straight on.
	 */
	private boolean handleUserBroadcast(int uid, ActivityInfo targetInfo, ComponentName targetComponent,
			Intent targetIntent, BroadcastFinishRequest finishRequest, long finishTime) {

		if (targetComponent != null
				&& !PackageUtils.toComponentName((ComponentInfo) targetInfo).equals(targetComponent)) {
			Logger.warn(TAG, "handleUserBroadcast but invalid component: %s, %s",
					PackageUtils.toComponentName((ComponentInfo) targetInfo), targetComponent);
			return false;
		} else {
			return handleBroadcast(uid, targetInfo, targetIntent, finishRequest, finishTime);
		}
	}

	/**
	 * Looks up a running process by the first argument and the receiver's process name, or starts
	 * one for the default user. It schedules the receiver only when the process has a thread and a
	 * live client, and returns false otherwise.
	 */
	private boolean handleBroadcast(int pid, ActivityInfo targetInfo, Intent targetIntent,
			BroadcastFinishRequest finishRequest, long finishTime) {
		ProcessRecord receiverProcess = processRecords.getRecord(pid, targetInfo.processName);
		if (receiverProcess == null) {
			receiverProcess = startProcess(targetInfo.applicationInfo, targetInfo.processName,
					ActivityThreadHolder.getDefault());
		}

		return receiverProcess != null && receiverProcess.appThread != null
				&& receiverProcess.client != null && receiverProcess.client.asBinder().isBinderAlive()
				&& scheduleReceiver(receiverProcess.client, pid, targetInfo, targetIntent, finishRequest,
						finishTime);
	}

	/**
	 * Tells the coordinator about the pending receiver and its finish request before the remote
	 * call. true means the call was sent, not that the receiver has finished.
	 */
	private boolean scheduleReceiver(IClient client, int pid, ActivityInfo targetInfo, Intent targetIntent,
			BroadcastFinishRequest finishRequest, long finishTime) {

		ComponentName component = PackageUtils.toComponentName((ComponentInfo) targetInfo);
		ActivityCoordinator.getInstance().notifyReceiver(pid, targetInfo, finishRequest);
		try {
			Logger.debug(TAG, "scheduleReceiver [%s, %s]: %s", targetInfo.packageName,
					targetInfo.processName, targetIntent);
			client.scheduleReceiver(targetInfo.processName, component, targetIntent, finishRequest,
					finishTime);
			return true;
		} catch (Throwable e) {
			Logger.error(TAG, "scheduleReceiver exception", e);
			return false;
		}

	}

	/**
	 * Stops the process's services, then kills it from a new thread: through the client's
	 * killProcess when its binder is alive, otherwise or on failure with Process.killProcess. The
	 * caller waits up to 5 seconds on processKilledCondition and force-kills if killDone is still
	 * false. The record is removed later by onProcessDead.
	 */
	private void killProcessByClient(final ProcessRecord processRecord) {
		stopServiceOfProcess(processRecord);

		// Reset before the thread starts, so the wait below reflects this kill rather than an
		// earlier one.
		processRecord.killDone = false;
		new Thread() {

			@Override
			public void run() {
				if (processRecord.virtualId == 0) {
					Logger.debug(TAG, "killProcessByClient stop host GMS service");
					Intent stopIntent = new Intent(context, GmsChecker.resolveServiceClass(GmsBackgroundService.class));
					context.stopService(stopIntent);
				}

				if (processRecord.client != null && processRecord.client.asBinder().isBinderAlive()) {
					Logger.debug(TAG, "killProcessByClient by client: %s (%d)", processRecord.processName,
							processRecord.pid);
					try {
						// The client receives the inverse of the not-disturb flag.
						boolean enabled = !notDisturbMode;
						processRecord.client.killProcess(enabled);
					} catch (Exception e) {
						Logger.error(TAG, "killProcessByClient exception, kill it directly: "
								+ processRecord.processName + ", " + processRecord.pid, e);
						Process.killProcess(processRecord.pid);
					}
				} else {
					Logger.debug(TAG, "killProcessByClient directly: %s (%d)", processRecord.processName,
							processRecord.pid);
					Process.killProcess(processRecord.pid);
				}

				processRecord.killDone = true;
				Logger.debug(TAG, "killProcessByClient done: %s (%d)", processRecord.processName,
						processRecord.pid);

				lock.lock();
				try {
					processKilledCondition.signalAll();
				} finally {
					lock.unlock();
				}
			}

		}.start();

		lock.lock();
		try {
			// The kill may already be done (and signalled) before this wait starts.
			if (!processRecord.killDone) {
				processKilledCondition.await(5000, TimeUnit.MILLISECONDS);
			}
		} catch (InterruptedException e) {
			Logger.error(TAG, "killProcessByClient wait kill process exception: "
					+ processRecord.processName + ", " + processRecord.pid, e);
		} finally {
			lock.unlock();
		}

		// Reached after a timeout or an interrupted wait; a direct kill is used as the fallback.
		if (!processRecord.killDone) {
			Logger.warn(TAG, "killProcessByClient timeout, force kill: %s (%d)",
					processRecord.processName, processRecord.pid);
			Process.killProcess(processRecord.pid);
		}
	}

	/**
	 * The coordinator and the three pending-intent stub components receive true when not-disturb
	 * mode is off or anything is active. They receive false only when the mode is on and
	 * everything is idle.
	 */
	private void handleNotDisturbMode() {
		boolean disabled = !notDisturbMode;
		disabled |= hasActiveProcess();
		Logger.debug(TAG, "handleNotDisturbMode: %b, %b", notDisturbMode, disabled);

		ActivityCoordinator coordinator = ActivityCoordinator.getInstance();
		coordinator.setNotDisturb(disabled);
		PendingIntentStubActivity.setEnabled(disabled);
		PendingIntentStubService.setEnabled(disabled);
		PendingIntentStubReceiver.setEnabled(disabled);
	}

	/**
	 * With true, kills every process that is not protected for any of its packages. With false, it
	 * leaves the choice to recycleProcess, which kills only processes with no activity and no
	 * service.
	 */
	private void recycleAllProcessIfNecessary(boolean shouldRecycle) {
		Logger.debug(TAG, "recycleAllProcessIfNecessary, force=%b", shouldRecycle);

		Set<ProcessRecord> processes = processRecords.getRecords();
		if (shouldRecycle) {
			for (ProcessRecord processRecord : processes) {
				boolean isProtected = false;
				for (String pkg : processRecord.packages) {
					if (isProtectedProcess(pkg, processRecord.processName)) {
						isProtected = true;
						Logger.debug(TAG, "recycleAllProcessIfNecessary but is protected: %s",
								processRecord);
						break;
					}
				}

				if (!isProtected) {
					killProcessByClient(processRecord);
				}
			}
		} else {
			for (ProcessRecord processRecord : processes) {
				recycleProcess(processRecord.pid);
			}
		}
	}

	/**
	 * Marks the record stopping before asking the process to stop the service, so bindService
	 * treats it as gone and serviceDoneExecuting can remove it. A remote failure is only logged,
	 * and the mark stays.
	 */
	private void scheduleStopService(ServiceRecord serviceRecord) {
		serviceRecord.stopping = true;
		try {
			ServiceLifecycleHelper.scheduleStopService(serviceRecord.processRecord.appThread,
					serviceRecord);
		} catch (RemoteException e) {
			Logger.error(TAG, "scheduleStopService exception: " + serviceRecord, e);
		}
	}

	/**
	 * Does nothing for a null or empty package. Otherwise it drops the package's pending intents,
	 * cancels its jobs from API 21, and stops all services in every process that runs a service of
	 * the package.
	 */
	private void stopPackageService(String packageName) {
		if (!TextUtils.isEmpty(packageName)) {
			Logger.debug(TAG, "stopPackageService: %s", packageName);
			pendingIntentRecords.removeRecordsForPackage(packageName);
			if (Build.VERSION.SDK_INT >= 21) {
				JobSchedulerService.getInstance().cancelPackageJobs(packageName);
			}

			List<ServiceRecord> serviceRecords = processRecords.getEntries();
			for (ServiceRecord serviceRecord : serviceRecords) {
				if (packageName.equals(serviceRecord.serviceInfo.packageName)) {
					stopServiceOfProcess(serviceRecord.processRecord);
				}
			}
		}
	}

	/**
	 * Stops and removes every service record whose process pid equals this one; records are
	 * matched by pid, and the scan runs once for each package in the process.
	 */
	private void stopServiceOfProcess(ProcessRecord processRecord) {
		for (String pkg : processRecord.packages) {
			List<ServiceRecord> serviceRecords = processRecords.getEntries();
			for (ServiceRecord serviceRecord : serviceRecords) {
				if (serviceRecord.processRecord.pid == processRecord.pid) {
					Logger.debug(TAG, "stopServiceOfProcess [%s, %s], stop service: %s", pkg,
							processRecord.processName, serviceRecord.serviceInfo);
					scheduleStopService(serviceRecord);
					processRecords.removeEntry(serviceRecord);
				}
			}
		}
	}

	/**
	 * True only when the package has an entry in protectedProcessPackages and the process name
	 * equals one of its names.
	 */
	private boolean isProtectedProcess(String packageName, String processName) {
		String[] protectedProcess = protectedProcessPackages.get(packageName);
		if (protectedProcess != null) {
			for (String protectedProcessName : protectedProcess) {
				if (protectedProcessName.equals(processName)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Kills the process at this pid only when it is not protected, is not among the process list's
	 * active processes and hosts no service record; otherwise it only logs.
	 */
	private void recycleProcess(int pid) {
		ProcessRecord processRecord = processRecords.findByPid(pid);
		if (processRecord == null) {
			Logger.warn(TAG, "recycleProcess but no record: %d", pid);
			return;
		}

		boolean isProtected = false;
		for (String pkg : processRecord.packages) {
			if (isProtectedProcess(pkg, processRecord.processName)) {
				isProtected = true;
				break;
			}
		}

		if (isProtected) {
			Logger.debug(TAG, "recycleProcess but is protected: %s", processRecord);
			return;
		}

		List<ProcessRecord> processes = processManager.getActiveProcesses();
		boolean isRunningProcess = false;
		for (ProcessRecord process : processes) {
			if (process.pid == pid) {
				isRunningProcess = true;
				break;
			}
		}

		boolean isServiceProcess = false;
		List<ServiceRecord> serviceRecords = processRecords.getEntries();
		for (ServiceRecord serviceRecord : serviceRecords) {
			if (serviceRecord.processRecord.pid == pid) {
				isServiceProcess = true;
				break;
			}
		}

		if (!isRunningProcess && !isServiceProcess) {
			Logger.debug(TAG, "recycleProcess: %s", processRecord);
			killProcessByClient(processRecord);
		} else {
			Logger.debug(TAG, "recycleProcess but still working: %b, %b, %s", isRunningProcess,
					isServiceProcess, processRecord);
		}
	}

	/**
	 * Chooses the class loader for the intent's extras. A caller outside any clone process gets
	 * the target package's loader; a clone caller gets the loader of the package its client
	 * reports, or the record's first package if that call fails. With a dead client nothing is
	 * set.
	 */
	private void setClassLoader(Intent intent, String packageName) {
		int pid = Binder.getCallingPid();
		ProcessRecord processRecord = processRecords.findByPid(pid);
		if (processRecord == null) {
			Logger.debug(TAG, "setClassLoader of target activity: %s, %s", intent, packageName);
			intent.setExtrasClassLoader(IntentClassLoaders.getClassLoader(packageName));
		} else if (processRecord.client != null && processRecord.client.asBinder().isBinderAlive()) {
			Logger.debug(TAG, "setClassLoader of calling process: %s, %s, %s", intent, packageName,
					processRecord);
			try {
				String pkg = processRecord.client.getPackageName();
				intent.setExtrasClassLoader(IntentClassLoaders.getClassLoader(pkg));
			} catch (RemoteException e) {
				// 取不到调用进程的包名时使用其第一个包
				Iterator<String> it = processRecord.packages.iterator();
				if (it.hasNext()) {
					intent.setExtrasClassLoader(IntentClassLoaders.getClassLoader(it.next()));
				}
			}
		} else {
			Logger.debug(TAG, "setClassLoader of calling process but client not alive: %s, %s, %s",
					intent, packageName, processRecord);
		}
	}

	/**
	 * Counts repeated crashes of one package and process. The count restarts at 1 when the package
	 * or process differs, or more than 10 seconds passed since the last crash: crashes at 0s, 4s
	 * and 9s give counts 1, 2 and 3. The package's services are then stopped outside the lock.
	 */
	private void handlePluginCrash(String packageName, String processName) {
		lock.lock();
		try {
			long now = System.currentTimeMillis();
			if (!TextUtils.equals(packageName, crashPackage) || !TextUtils.equals(processName, crashProcess)
					|| now - lastCrashTime > 10000) {
				crashCount = 0;
			}

			crashCount++;
			crashPackage = packageName;
			crashProcess = processName;
			lastCrashTime = now;

			Logger.debug(TAG, "handlePluginCrash: %s, %s, %d", crashPackage, crashProcess, crashCount);
		} finally {
			lock.unlock();
		}

		stopPackageService(crashPackage);
	}

}
