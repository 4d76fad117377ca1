/*
 * Helper service that CoreService starts. If CoreService has been created, this service goes
 * foreground with the same notification id and sends message 1 to CoreService's handler one second
 * later, which makes CoreService take over that id and stop this service. Any error in that step
 * is ignored.
 */
package com.qihoo.safe.clonemaster.core.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

public class ForegroundService extends Service {

	@Override
	public void onCreate() {
		super.onCreate();
		if(CoreService.getAppContext() != null) {
			try {
				Notification notification = new Notification();
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
					notification.priority = Notification.PRIORITY_MIN;
				}
				startForeground(410385, notification);
				((CoreService)CoreService.getAppContext()).getHandler().sendEmptyMessageDelayed(1, 1000);
			}catch (Throwable e) {
			}
		}
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
