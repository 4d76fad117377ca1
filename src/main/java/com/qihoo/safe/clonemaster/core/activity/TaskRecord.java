/*
 * Describes one task: its id, user, affinity and root intent, plus an ordered activity list whose
 * last element counts as the top. toRecentTaskInfo turns these into a TaskInfo.
 */
package com.qihoo.safe.clonemaster.core.activity;

import android.content.ComponentName;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class TaskRecord {
    /**
     * Each single call on the list is synchronized, so several threads can add or read activities.
     */
    public final List<ActivityRecord> activities = Collections.synchronizedList(new ArrayList<ActivityRecord>());
    public int taskId;
    public int userId;
    public String affinity;
    public Intent taskRoot;

    TaskRecord(int id, int userId, String affinity, Intent intent) {
        taskId = id;
        this.userId = userId;
        this.affinity = affinity;
        taskRoot = intent;
    }

    TaskInfo toRecentTaskInfo() {
        ComponentName topComponent = null;
        // Example: activities [A, B] gives topComponent B.component, and an empty list leaves it
        // null. taskRoot must be non-null because its component is read.
        if (activities.size() > 0) {
            topComponent = activities.get(activities.size() - 1).component;
        }
        return new TaskInfo(taskId, taskRoot, taskRoot.getComponent(), topComponent);
    }

    @Override
    public String toString() {
        return "TaskRecord{" +
                "taskId=" + taskId +
                ", userId=" + userId +
                ", affinity='" + affinity + '\'' +
                ", taskRoot=" + taskRoot +
                ", activities=" + activities +
                '}';
    }
}
