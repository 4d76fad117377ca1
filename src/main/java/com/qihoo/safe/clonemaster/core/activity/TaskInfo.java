/*
 * A plain parcelable record of a task id and three values. It is written and read in one fixed
 * order: id, base intent, base activity, top activity.
 */
package com.qihoo.safe.clonemaster.core.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the hooks show of a clone's task in place of the stub: its root intent, bottom and top
 * activities.
 */
public class TaskInfo implements Parcelable {
    public int taskId;
    public Intent baseIntent;
    public ComponentName baseActivity;
    public ComponentName topActivity;

    public TaskInfo(int taskId, Intent baseIntent, ComponentName baseActivity, ComponentName topActivity) {
        this.taskId = taskId;
        this.baseIntent = baseIntent;
        this.baseActivity = baseActivity;
        this.topActivity = topActivity;
    }

    protected TaskInfo(Parcel in) {
        taskId = in.readInt();
        // readParcelable with each class's loader matches writeParcelable below. Any of the three
        // may be null, since writeParcelable writes a null marker and readParcelable returns null
        // for it.
        baseIntent = in.readParcelable(Intent.class.getClassLoader());
        baseActivity = in.readParcelable(ComponentName.class.getClassLoader());
        topActivity = in.readParcelable(ComponentName.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(taskId);
        dest.writeParcelable(baseIntent, flags);
        dest.writeParcelable(baseActivity, flags);
        dest.writeParcelable(topActivity, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TaskInfo> CREATOR = new Creator<TaskInfo>() {
        @Override
        public TaskInfo createFromParcel(Parcel in) {
            return new TaskInfo(in);
        }

        @Override
        public TaskInfo[] newArray(int size) {
            return new TaskInfo[size];
        }
    };
}
