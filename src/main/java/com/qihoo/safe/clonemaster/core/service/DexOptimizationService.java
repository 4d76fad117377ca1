/*
 * Bound service that, for a given package, builds a plugin class loader over the installed APK in
 * this process to trigger dex optimization, then reports the outcome through an
 * InstallationCallback. optimizeDex queues a DexOptTask on a single-thread executor, so packages
 * are optimized one at a time. Each task first has the handler run IOHook.startForDexOpt and waits
 * for it, then creates the loader and calls onFinished, or onError with -110. onDestroy posts a
 * kill of the whole process, so queued and running work ends with it.
 */
package com.qihoo.safe.clonemaster.core.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;

import com.qihoo.safe.clonemaster.core.broadcast.FileUtils;
import com.qihoo.safe.clonemaster.core.broadcast.Logger;
import com.qihoo.safe.clonemaster.core.core.PluginClassLoader;
import com.qihoo.safe.clonemaster.core.core.PluginEnvironment;
import com.qihoo.safe.clonemaster.core.hook.natives.IOHook;
import com.qihoo.safe.clonemaster.core.install.IDexOptimizationService;
import com.qihoo.safe.clonemaster.core.install.InstallationCallback;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DexOptimizationService extends Service {
	private static final String TAG = DexOptimizationService.class.getSimpleName();

	private Executor executor = Executors.newSingleThreadExecutor();

	private Handler handler;

	private static class DexOptTask implements Runnable {
		/**
		 * Guards hooked: the handler thread sets it and the executor thread waits on it.
		 */
		private final Object lock = new Object();
		private Handler handler;
		private Context context;
		private String packageName;
		private InstallationCallback callback;
		private boolean hooked;

		DexOptTask(Context context, String packageName, Handler handler, InstallationCallback callback) {
			this.packageName = packageName;
			this.callback = callback;
			this.context = context;
			this.handler = handler;
		}

		@Override
		public void run() {
			Logger.debug(TAG, "start dexOptimization: %s", packageName);
			
			// The hook is installed on the handler's thread (the one onCreate ran on) while this
			// executor thread blocks until that job has run.
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					try {
						IOHook.startForDexOpt(packageName);
					} finally {
						// Set in finally so the waiting thread is released even if the hook call
						// throws.
						synchronized (lock) {
							hooked = true;
							lock.notify();
						}
					}
				}
			});
			
			synchronized (lock) {
				try {
					// The loop covers spurious wakeups and a notify that fires before wait begins.
					// An interrupt ends the wait early, and optimization goes on anyway.
					while (!hooked) {
						lock.wait();
					}
				} catch (InterruptedException e) {
					Logger.error(TAG, "wait IOHook exception", e);
				}
			}

			String apkPath = PluginEnvironment.getBaseApkFile(packageName).getPath();
			String dalvikCacheDir = PluginEnvironment.getDalvikCacheDir(packageName).getPath();
			String libDir = PluginEnvironment.getPluginLibDir(packageName).getPath();
			int result;
			try {
				Logger.debug(TAG, "class loader: %s, %s, %s", apkPath, dalvikCacheDir, libDir);

				// 使用DexOptimizationService进程去创建ClassLoader，触发dex优化

				@SuppressWarnings("unused")
				PluginClassLoader classLoader = new PluginClassLoader(apkPath, dalvikCacheDir, libDir, context.getClassLoader().getParent());
				// Success means only that constructing the loader did not throw. The loader itself
				// is not kept.
				result = 1;
			} catch (Exception e) {
				Logger.error(TAG, "dexOptimization exception: " + packageName, e);
				result = -110;
			}
			try {
				if (result == 1) {
					callback.onFinished(packageName);
				} else {
					callback.onError(packageName, result);
				}
			} catch (Exception e) {
				// A failing callback, for example one whose caller process has died, is only
				// logged.
				Logger.warn(TAG, "callback result %d with exception %s", result, e.toString());
			}
			Logger.debug(TAG, "finish dexOptimization: %s", packageName);
		}
	}

	private IDexOptimizationService.Stub binderStub = new IDexOptimizationService.Stub() {
		@Override
		public int optimizeDex(String packageName, InstallationCallback callback) throws RemoteException {
			Context context = getApplicationContext();
			// System packages need no optimization and are reported finished at once. The call
			// returns before optimization ends, and the real result only arrives through the
			// callback.
			if (!FileUtils.isSystemPackage(context, packageName)) {
				executor.execute(new DexOptTask(getApplicationContext(), packageName, handler, callback));
			} else {
				callback.onFinished(packageName);
			}
			return 1;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		Logger.debug(TAG, "onCreate");
		handler = new Handler();
	}

	@Override
	public IBinder onBind(Intent intent) {
		Logger.debug(TAG, "onBind, %s", intent);
		return binderStub.asBinder();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.debug(TAG, "onDestroy");

		// 结束一切相关线程，直接杀死进程
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Posted rather than run directly, so the kill happens after onDestroy returns and
				// after any hook job already queued on the handler.
				Logger.debug(TAG, "kill service process");
				Process.killProcess(Process.myPid());
			}
		});
	}
}
