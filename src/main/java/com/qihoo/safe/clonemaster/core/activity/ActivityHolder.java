package com.qihoo.safe.clonemaster.core.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;

/**
 * 持有一个 activity 及其 {@link ActivityInfo}.
 */
public class ActivityHolder {
    /**
     * The activity.
     */
    public Activity activity;

    /**
     * The activity info of the activity.
     */
    public ActivityInfo activityInfo;

}
