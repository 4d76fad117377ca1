/*
 * Tracks the clones' activities. launchActivity asks PluginActivityManager to start the clone's
 * process, then starts that process's stub activity, with the real intent and info written into
 * its extras. The stub processes report back through recordActivityCreated, recordActivityResumed
 * and recordActivityDestroyed. These keep two maps in step: tasks by task id, each holding its
 * activities in order, and activities by token. The map methods are synchronized on this object,
 * and onProcessDied clears everything a dead process left behind.
 */
package com.qihoo.safe.clonemaster.core.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;

import com.qihoo.safe.clonemaster.core.broadcast.Logger;
import com.qihoo.safe.clonemaster.core.core.ActivityThreadHolder;
import com.qihoo.safe.clonemaster.core.stub.ActivityStub;
import com.qihoo.safe.clonemaster.core.stub.ActivityStubRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mirror.framework.app.ActivityClientRef;
import mirror.framework.app.ActivityThreadRef;
import mirror.framework.app.InstrumentationRef;

/**
 * The clones' activity stacks: launches a clone's activity through the stub activity, and keeps its
 * tasks and activities (by token) as the stub processes report them created, resumed and destroyed.
 */
class ProcessList {
    private static final String TAG = ProcessList.class.getSimpleName();
    /** ActivityManager.START_CANCELED: the clone's process could not be started. */
    private static final int START_CANCELED = -96;

    private final Context context;
    /**
     * Task id to task. A task is added with the first activity created under its id and dropped by
     * remove() once its last activity leaves.
     */
    private final Map<Integer, TaskRecord> tasks = new HashMap<Integer, TaskRecord>();
    /**
     * Activity token to record. Each record here also sits in its task's activity list, and
     * remove() takes it out of both.
     */
    private final Map<IBinder, ActivityRecord> activities = new HashMap<IBinder, ActivityRecord>();

    ProcessList(Context context) {
        this.context = context;
    }

    /**
     * Starts the clone's process, then the stub activity of that process, which carries intent and
     * info to it; started for a result, the stub's result goes to the caller's activity (its token).
     */
    int launchActivity(int userId, Intent intent, ActivityInfo info, IBinder callerToken, Bundle options,
                       String resolvedType, int requestCode) {
        // A null process means the slot could not be started. That is reported as START_CANCELED
        // before any stub intent is built.
        ProcessRecord process = PluginActivityManager.getInstance().startProcess(info.applicationInfo, info.processName, userId);
        if (process == null) {
            Logger.error(TAG, "launchActivity but no process: %s", info.processName);
            return START_CANCELED;
        }
        // The caller is looked up only to hand its component to the stub record. An unknown token
        // gives a null caller, not an error.
        ActivityRecord caller = callerToken == null ? null : getRecord(callerToken);
        ActivityStubRecord stubRecord = new ActivityStubRecord(intent, info,
                caller == null ? null : caller.component, userId);
        stubRecord.requestCode = requestCode;
        Intent stubIntent = new Intent();
        // Picks the stub class for the process's slot: virtualId 3 gives ActivityStub$P03, so the
        // activity starts in that stub process.
        stubIntent.setClassName(context, String.format(Locale.US, "%s$P%02d", ActivityStub.class.getName(), process.virtualId));
        // The launch counts as for-result only with a caller token and a requestCode of 0 or more.
        // Otherwise FLAG_ACTIVITY_NEW_TASK is added to the clone intent's own flags, because the
        // stub is then started from a plain context rather than from an activity.
        boolean forResult = callerToken != null && requestCode >= 0;
        stubIntent.addFlags(intent.getFlags() | (forResult ? 0 : Intent.FLAG_ACTIVITY_NEW_TASK));
        stubRecord.writeExtras(stubIntent);
        Logger.debug(TAG, "launchActivity: %s, %s, %s", info.name, caller, resolvedType);
        try {
            // For a result, the start goes through the activity thread's Instrumentation with the
            // caller's token. That way the stub's result is delivered to the calling activity,
            // which Context.startActivity has no way to name.
            if (forResult) {
                Object thread = ActivityThreadHolder.getActivityThread();
                InstrumentationRef.execStartActivity.call(ActivityThreadRef.getInstrumentation.call(thread), context,
                        ActivityThreadRef.getApplicationThread.call(thread), callerToken, null, stubIntent, requestCode, options);
            } else {
                context.startActivity(stubIntent, options);
            }
            // 0 means the start call returned normally; any exception it throws is logged and
            // returned as -1.
            return 0;
        } catch (Exception e) {
            Logger.error(TAG, "launchActivity exception", e);
            return -1;
        }
    }

    int launchActivities(int userId, Intent[] intents, ActivityInfo[] infos, String[] resolvedTypes,
                         IBinder callerToken, Bundle options) {
        int result = 0;
        // Each intent is started in turn with requestCode -1, so none is for a result, and the
        // loop stops at the first negative result and returns it. An empty array returns 0. infos
        // and resolvedTypes are indexed alongside intents, so they need at least as many entries.
        for (int i = 0; i < intents.length && result >= 0; i++) {
            result = launchActivity(userId, intents[i], infos[i], callerToken, options,
                    resolvedTypes == null ? null : resolvedTypes[i], -1);
        }
        return result;
    }

    /** Finishes every running activity of that component; false when none runs. */
    synchronized boolean finishActivity(ComponentName component) {
        boolean found = false;
        for (ActivityRecord record : activities.values()) {
            if (record.component.equals(component)) {
                found = true;
                // marked records that a finish was requested. The record stays in both maps until
                // the stub reports the activity destroyed or its process dies.
                record.marked = true;
                ActivityClientRef.finishActivity.call(ActivityClientRef.getInstance.call(), record.token, 0, null, 0);
            }
        }
        return found;
    }

    synchronized TaskInfo getTaskInfo(int taskId) {
        TaskRecord task = tasks.get(taskId);
        // A task without a root is reported as absent, the same as an unknown task id.
        return task == null || task.taskRoot == null ? null : task.toRecentTaskInfo();
    }

    synchronized void recordActivityCreated(ProcessRecord process, ComponentName component, ComponentName caller,
                                            IBinder token, Intent intent, String affinity, int taskId,
                                            int launchMode, int flags) {
        // The first activity created under a task id creates the task from that activity's user,
        // affinity and intent; later activities only join it.
        TaskRecord task = tasks.get(taskId);
        if (task == null) {
            task = new TaskRecord(taskId, process.userId, affinity, intent);
            tasks.put(taskId, task);
        }
        ActivityRecord record = new ActivityRecord(task, component, caller, token, process.userId, process,
                launchMode, flags, affinity);
        task.activities.add(record);
        activities.put(token, record);
    }

    /** The resumed activity becomes the top of its task. */
    synchronized void recordActivityResumed(int userId, IBinder token) {
        ActivityRecord record = getRecord(token);
        if (record != null && record.userId == userId) {
            // Removing and re-adding moves the record to the end of its task's list. The end
            // therefore holds whichever activity was resumed or created most recently.
            record.task.activities.remove(record);
            record.task.activities.add(record);
        }
    }

    synchronized ActivityRecord recordActivityDestroyed(int userId, IBinder token) {
        ActivityRecord record = getRecord(token);
        // The user id must match the record's, so a report for another user cannot drop this
        // record; such a report gets null.
        if (record == null || record.userId != userId) {
            return null;
        }
        remove(record);
        return record;
    }

    synchronized ComponentName getActivityComponent(int userId, IBinder token) {
        ActivityRecord record = getRecord(token);
        return record != null && record.userId == userId ? record.component : null;
    }

    synchronized String getActivityPackage(int userId, IBinder token) {
        ComponentName component = getActivityComponent(userId, token);
        return component == null ? null : component.getPackageName();
    }

    /**
     * The package of the component that started this activity, as recorded at creation. It is null
     * for an unknown token, a different user, or an activity with no recorded caller.
     */
    synchronized String getActivityCaller(int userId, IBinder token) {
        ComponentName caller = getActivityOwner(userId, token);
        return caller == null ? null : caller.getPackageName();
    }

    synchronized ComponentName getActivityOwner(int userId, IBinder token) {
        ActivityRecord record = getRecord(token);
        return record != null && record.userId == userId ? record.caller : null;
    }

    /** Drops the activities of a dead process, and the tasks left empty. */
    synchronized void onProcessDied(ProcessRecord process) {
        // Iterates a copy because remove() changes the activities map. Records are matched to the
        // dead process by pid, not by object identity.
        for (ActivityRecord record : new ArrayList<ActivityRecord>(activities.values())) {
            if (record.process.pid == process.pid) {
                remove(record);
            }
        }
    }

    /** The processes that run at least one activity. */
    synchronized List<ProcessRecord> getActiveProcesses() {
        List<ProcessRecord> processes = new ArrayList<ProcessRecord>();
        for (ActivityRecord record : activities.values()) {
            // ProcessRecord does not override equals, so contains matches the same object. Each
            // process appears once, in first-seen order.
            if (!processes.contains(record.process)) {
                processes.add(record.process);
            }
        }
        return processes;
    }

    private ActivityRecord getRecord(IBinder token) {
        return activities.get(token);
    }

    /**
     * Keeps both maps in step. A task goes away with its last activity, so a later activity under
     * the same id starts a fresh task.
     */
    private void remove(ActivityRecord record) {
        activities.remove(record.token);
        record.task.activities.remove(record);
        if (record.task.activities.isEmpty()) {
            tasks.remove(record.task.taskId);
        }
    }
}
