/*
 * Content provider that initializes the plugin core in its process and hands out service binders
 * by name through call(). onCreate sets up the activity and package managers, the account, job
 * scheduler (Lollipop and up) and event injector services, then starts CoreService.
 * call("get_binder", name) wraps the matching binder in a Bundle under the key "binder". The
 * query, insert, update, delete and getType methods do no work and return null or 0.
 */
package com.qihoo.safe.clonemaster.core.service;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.qihoo.safe.clonemaster.core.account.AccountService;
import com.qihoo.safe.clonemaster.core.activity.PluginActivityManager;
import com.qihoo.safe.clonemaster.core.broadcast.Logger;
import com.qihoo.safe.clonemaster.core.inject.EventInjectorStub;
import com.qihoo.safe.clonemaster.core.install.PluginPackageManager;
import com.qihoo.safe.clonemaster.core.job.JobSchedulerService;

public class CoreServiceProvider extends ContentProvider {
	private static final String TAG = CoreServiceProvider.class.getSimpleName();

	public static final Uri CONTENT_URI = Uri.parse("content://com.qihoo.safe.clonemaster.core.service.CoreServiceProvider");

	/**
	 * Both stubs are static and are set only in onCreate, so a "package_service" or "activity"
	 * request before that yields a null bundle.
	 */
	private static PluginActivityManager activityStub;

	private static PluginPackageManager packageStub;

	private boolean initialized;

	@Override
	public boolean onCreate() {
		Context context = getContext();
		Logger.debug(TAG, "onCreate: %s, %b", context, initialized);
		if (context == null) {
			throw new RuntimeException("no context");
		}
		if (!initialized) {
			Logger.debug(TAG, "start initialization");
			// Guards against running the init sequence twice on the same provider instance.
			initialized = true;

			// 初始化插件ActivityManager
			activityStub = PluginActivityManager.getInstance();
			activityStub.init(context);

			// 初始化插件PackageManager
			packageStub = PluginPackageManager.getInstance();
			packageStub.init(context);
			
			// 启动AccountService
			AccountService.init(context);

			// 启动JobSchedulerService
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				JobSchedulerService.init(context);
			}

			EventInjectorStub.init(context);

			// 启动核心服务
			Intent intent = new Intent(context, CoreService.class);
			// A failure to start CoreService is only logged and does not fail provider creation,
			// so binders can still be handed out.
			try {
				context.startService(intent);
			} catch (Exception e) {
				Logger.error(TAG, "start service exception: " + intent, e);
			}
			Logger.debug(TAG, "finish initialization");
		}
		return true;
	}

	@Override
	public Cursor query(@NonNull Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(@NonNull Uri uri) {
		return null;
	}

	@Override
	public Uri insert(@NonNull Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(@NonNull Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

	@Override
	public Bundle call(@NonNull String method, String arg, Bundle extras) {
		Bundle bundle;
		// Any method other than "get_binder" returns null, including the empty name
		// ServiceHub.init uses only to create the provider.
		switch (method) {
		case "get_binder":
			bundle = createBinderBundle(arg);
			break;

		default:
			bundle = null;
			break;
		}
		return bundle;
	}

	@SuppressLint("NewApi")
	private Bundle createBinderBundle(String name) {
		Bundle bundle = null;
		Binder binder = null;
		if ("package_service".equals(name)) {
			binder = packageStub;
		} else if ("account".equals(name)) {
			binder = AccountService.getBinder();
		} else if ("jobscheduler".equals(name)) {
			// Below Lollipop the job scheduler is never initialized, so no binder is returned for
			// it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				binder = JobSchedulerService.getBinder();
			}
		} else if ("activity".equals(name)) {
			binder = activityStub;
		} else if ("event_injector_service".equals(name)) {
			binder = EventInjectorStub.getInstance();
		}
		// Unknown names and services not yet set up give a null bundle rather than an empty one,
		// and ServiceHub treats that as a failed fetch.
		if (binder != null) {
			bundle = new Bundle();
			bundle.putBinder("binder", binder);
		}
		Logger.info(TAG, "handleGetBinder, name=" + name + ", binder=" + binder);
		return bundle;
	}
}
