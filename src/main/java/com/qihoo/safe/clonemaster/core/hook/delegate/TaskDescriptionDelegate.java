package com.qihoo.safe.clonemaster.core.hook.delegate;

import android.app.ActivityManager;

/**
 * Changes the task description (label, icon, colour) a clone's activity sets before the system
 * gets it.
 */
public interface TaskDescriptionDelegate {
    ActivityManager.TaskDescription apply(ActivityManager.TaskDescription td);
}
