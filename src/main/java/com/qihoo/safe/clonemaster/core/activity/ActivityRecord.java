/*
 * Holds what is kept for one activity: its task, component, caller, token, user, process, launch
 * mode, flags, affinity and a marked flag. The constructor sets every field except marked, which
 * starts false.
 */
package com.qihoo.safe.clonemaster.core.activity;

import android.content.ComponentName;
import android.os.IBinder;

/**
 * 记录一个 activity 的详细信息，包括所属 {@link TaskRecord} 和进程.
 */
class ActivityRecord {
    /**
     * 所属的 {@link TaskRecord}
     */
    TaskRecord task;

    /**
     * activity 的组件
     */
    ComponentName component;

    /**
     * 调用方组件
     */
    ComponentName caller;

    /**
     * 标识这个 activity 的 token
     */
    IBinder token;

    /**
     * 用户标识符
     */
    int userId;

    /**
     * 所在的进程记录
     */
    ProcessRecord process;

    /**
     * 启动模式
     */
    int launchMode;

    /**
     * 启动标志
     */
    int flags;

    /**
     * 标记位
     */
    boolean marked;

    /**
     * task affinity
     */
    String affinity;

    /**
     * Create an activity 记录 setting 基于给定值.
     */
    ActivityRecord(TaskRecord task, ComponentName component,
                   ComponentName caller, IBinder token, int userId,
                   ProcessRecord process, int launchMode, int flags,
                   String affinity) {
        // Fields are stored exactly as passed, and none is checked for null here.
        this.task = task;
        this.component = component;
        this.caller = caller;
        this.token = token;
        this.userId = userId;
        this.process = process;
        this.launchMode = launchMode;
        this.flags = flags;
        this.affinity = affinity;
    }

    /**
     * 复写toString ，显示各字段的值.
     */
    @Override
    public String toString() {
        // Reads task.taskId directly, so task must be non-null when the record is printed; any
        // other field may be null and prints as null.
        return "ActivityRecord{"
                + "task=" + task.taskId
                + ", component=" + component
                + ", caller=" + caller
                + ", token=" + token
                + ", userId=" + userId
                + ", process=" + process
                + ", launchMode=" + launchMode
                + ", flags=" + flags
                + ", marked=" + marked
                + ", affinity='" + affinity + '\''
                + '}';
    }
}
