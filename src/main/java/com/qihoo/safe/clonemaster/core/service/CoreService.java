/*
 * Keeps a sticky service running in the foreground, which cannot be bound, and publishes the
 * running instance as a static context. On creation it stores itself and starts ForegroundService.
 * That service goes foreground, then about a second later sends message 1 back through
 * getHandler(). On that message this service calls startForeground with the same notification id
 * and stops ForegroundService.
 */
package com.qihoo.safe.clonemaster.core.service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.qihoo.safe.clonemaster.core.broadcast.Logger;

public class CoreService extends Service {
	private static final String TAG = CoreService.class.getSimpleName();
	/**
	 * Set in onCreate and null before it. ForegroundService checks it for null before casting it
	 * back to CoreService.
	 */
	private static Context sContext;

	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 1) {
				Notification notification = new Notification();
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
					notification.priority = Notification.PRIORITY_MIN;
				}
				// The id matches the one ForegroundService used, so this service takes over that
				// same notification id.
				startForeground(410385, notification);
				Intent intent = new Intent(CoreService.this, ForegroundService.class);
				stopService(intent);
			}
		}
	};

	public static Context getAppContext() {
		return sContext;
	}

	public Handler getHandler() {
		return handler;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Logger.debug(TAG, "onCreate");
		sContext = this;
		// ForegroundService goes foreground first and then hands its notification id over.
		startService(new Intent(this, ForegroundService.class));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.debug(TAG, "onDestroy");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.debug(TAG, "onStartCommand, intent=%s, flags=%d, startId=%d", intent, flags, startId);
		// START_STICKY asks the system to recreate the service after its process is killed.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("cannot bind to CoreService");
	}
}
