/*
 * Notification listener service for Lollipop and up that only logs each posted and removed status
 * bar notification and takes no other action.
 */
package com.qihoo.safe.clonemaster.core.service;

import android.annotation.TargetApi;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.qihoo.safe.clonemaster.core.broadcast.Logger;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NotificationListener extends NotificationListenerService {
	private static String TAG = NotificationListener.class.getSimpleName();

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {

		Logger.debug(TAG, "onNotificationPosted: %s", sbn);
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {

		Logger.debug(TAG, "onNotificationRemoved: %s", sbn);
	}
}
