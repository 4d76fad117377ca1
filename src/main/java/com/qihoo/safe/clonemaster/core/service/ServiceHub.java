/*
 * Gives each process typed access to the core services by fetching their binders from
 * CoreServiceProvider and caching them by name. getBinder returns a live cached binder; otherwise,
 * under one lock, it asks the provider through call("get_binder", name) and stores the result.
 * Outside the server process it also links each fetched binder to one shared death recipient. When
 * any linked binder dies, the process is torn down once: through the plugin process manager in a
 * plugin process, and by killProcess otherwise. init prefetches the default services and, from
 * Lollipop on, the job scheduler.
 */
package com.qihoo.safe.clonemaster.core.service;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;

import com.qihoo.safe.clonemaster.core.account.IAccountService;
import com.qihoo.safe.clonemaster.core.activity.IActivityManager;
import com.qihoo.safe.clonemaster.core.broadcast.Logger;
import com.qihoo.safe.clonemaster.core.bootstrap.PluginProcessManager;
import com.qihoo.safe.clonemaster.core.core.ProcessHelper;
import com.qihoo.safe.clonemaster.core.inject.IEventInjectorService;
import com.qihoo.safe.clonemaster.core.install.IPluginManager;
import com.qihoo.safe.clonemaster.core.job.IJobScheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceHub {
	private static final String TAG = ServiceHub.class.getSimpleName();

	/**
	 * Fetched up front by init. "activity" is not listed here, so it is first fetched when
	 * getActivityManager is called.
	 */
	private static final String[] defaultServices = {
		"package_service",/*PackageManagerService*/
		"account",/*AccountService*/
		"event_injector_service",/*EventInjectorService*/
	};

	private static String[] optionalServices;

	static {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			optionalServices = new String[] {
				"jobscheduler",/*JobScheduler*/
			};
		} else {
			optionalServices = new String[] {};
		}
	}

	private static ServiceHub instance = new ServiceHub();

	private final Object lock = new Object();

	// 缓存Binder
	private Map<String, IBinder> binderCache = new HashMap<>();

	// 监听Binder死亡时的回调
	private IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
		// Ensures the kill runs at most once even if several linked binders die. The method is
		// synchronized so concurrent death notices see the flag.
		private boolean killed;
		@Override
		public synchronized void binderDied() {
			if (!killed) {
				Logger.debug(TAG, "binderDied, kill process");
				killed = true;
				if (ProcessHelper.isPluginProcess()) {
					PluginProcessManager.getInstance().killProcessForCrash();
				} else {
					Process.killProcess(Process.myPid());
				}
			}
		}
	};

	public static void init(Context context) {
		Logger.debug(TAG, "init, context=" + context);
		// The provider's call() returns null for this empty method name, and the result is
		// ignored.
		if (ProcessHelper.isMainProcess() || ProcessHelper.isServerProcess()) {
			// 调用一次Provider，确保它已被创建并完成初始化
			context.getContentResolver().call(CoreServiceProvider.CONTENT_URI, "", null, null);
		}
		List<String> list = new ArrayList<>();
		Collections.addAll(list, defaultServices);
		// This repeats the static block's check; below Lollipop optionalServices is already empty.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Collections.addAll(list, optionalServices);
		}
		for (String serviceName : list) {
			// Return values are dropped. A failed fetch is logged in getBinder, and since nothing
			// is cached for it, it is retried on the next lookup.
			instance.getBinder(context, serviceName);
		}
	}

	public static ServiceHub getInstance() {
		return instance;
	}

	public IPluginManager getPluginManager(Context context) {
		IPluginManager service = null;
		IBinder binder = getBinder(context, "package_service");
		if (binder == null) {
			Logger.error(TAG, "getPluginManagerService but no binder is returned");
		} else if (binder.isBinderAlive()){
			service = IPluginManager.Stub.asInterface(binder);
		} else {
			Logger.error(TAG, "get binder but binder is not alive");
		}
		return service;
	}

	public IAccountService getAccountManager(Context context) {
		IAccountService service;
		IBinder binder = getBinder(context, "account");
		if (binder == null) {
			Logger.error(TAG, "getAccountManagerService but no binder is returned");
			service = null;
		} else {
			service = IAccountService.AccountServiceStub.asInterface(binder);
		}
		return service;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public IJobScheduler getJobScheduler(Context context) {
		IJobScheduler service;
		IBinder binder = getBinder(context, "jobscheduler");
		if (binder == null) {
			Logger.error(TAG, "getJobSchedulerService but no binder is returned");
			service = null;
		} else {
			service = IJobScheduler.JobSchedulerStub.asInterface(binder);
		}
		return service;
	}

	public IActivityManager getActivityManager(Context context) {
		IActivityManager service;
		IBinder binder = getBinder(context, "activity");
		if (binder == null) {
			Logger.error(TAG, "getActivityManagerService but no binder is returned");
			service = null;
		} else {
			service = IActivityManager.Stub.asInterface(binder);
		}
		return service;
	}

	public IEventInjectorService getEventInjector(Context context) {
		IEventInjectorService service;
		IBinder binder = getBinder(context, "event_injector_service");
		if (binder == null) {
			Logger.error(TAG, "getEventInjectorService but no binder is returned");
			service = null;
		} else {
			service = IEventInjectorService.IEventInjectorServiceStub.asInterface(binder);
		}
		return service;
	}

	// 从缓存中获取IBinder，或者使用ContentProvider获取IBinder
	private IBinder getBinder(Context context, String name) {
		IBinder binder;
		synchronized (lock) {
			binder = binderCache.get(name);
			// A dead cached binder is fetched again, just like one that was never fetched.
			if (binder == null || !binder.isBinderAlive()) {
				// remove() both drops a dead entry and tells the two cases apart for the log
				// message.
				if (binderCache.remove(name) == null) {
					Logger.debug(TAG, "binder is not get yet: %s", name);
				} else {
					Logger.debug(TAG, "binder is not alive: %s", name);
				}
				// This cross-process call is made while holding the lock, so concurrent lookups
				// for any name wait until it returns.
				Bundle bundle = context.getContentResolver().call(CoreServiceProvider.CONTENT_URI, "get_binder", name, null);
				if (bundle != null) {
					binder = bundle.getBinder("binder");
					if (binder != null) {
						binderCache.put(name, binder);
						// In the server process no death link is made, so a dead binder there is
						// simply fetched again on the next lookup instead of killing the process.
						if (!ProcessHelper.isServerProcess()) {
							try {
								binder.linkToDeath(deathRecipient, 0);
							} catch (RemoteException exception) {
								Logger.error(TAG, "linkToDeath exception", exception);
							}
						}
						Logger.debug(TAG, "init binder of [%s]", binder);
					} else {
						Logger.error(TAG, "get binder from bundle failed, name=%s", name);
					}
				} else {
					Logger.error(TAG, "get binder failed, name=%s", name);
					binder = null;
				}
			}
			// If the fetch failed, this is null.
			return binder;
		}
	}
}
