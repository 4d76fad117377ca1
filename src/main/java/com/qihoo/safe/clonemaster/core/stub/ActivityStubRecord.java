/*
 * Carries a target activity launch through intent extras. writeExtras stores five fields under
 * fixed keys, and the Intent constructor reads the same keys back. A record written into a proxy
 * intent therefore round-trips on the receiving side.
 */
package com.qihoo.safe.clonemaster.core.stub;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.qihoo.safe.clonemaster.core.core.ActivityThreadHolder;

public class ActivityStubRecord {

    public Intent intent;

    public ActivityInfo info;
    public ComponentName caller;
    public int userId;
    public int requestCode = -1;


    /**
     * Missing extras leave intent, info and caller null. A missing user id becomes
     * ActivityThreadHolder.getDefault(), and a missing request code becomes -1.
     */
    public ActivityStubRecord(Intent intent) {
        this.intent = intent.getParcelableExtra("com.qihoo.safe.clonemaster.core.EXTRA_TARGET_INTENT");
        this.info = intent.getParcelableExtra("com.qihoo.safe.clonemaster.core.EXTRA_TARGET_INFO");
        this.caller = intent.getParcelableExtra("com.qihoo.safe.clonemaster.core.EXTRA_CALLER");
        this.userId = intent.getIntExtra("com.qihoo.safe.clonemaster.core.EXTRA_USER_ID", ActivityThreadHolder.getDefault());
        this.requestCode = intent.getIntExtra("com.qihoo.safe.clonemaster.core.EXTRA_REQUEST_CODE", -1);
    }


    /**
     * requestCode is not a parameter here, so it keeps its initializer value of -1 unless it is
     * set afterwards.
     */
    public ActivityStubRecord(Intent intent, ActivityInfo info, ComponentName caller, int userId) {
        this.intent = intent;
        this.info = info;
        this.caller = caller;
        this.userId = userId;
    }


    public void writeExtras(Intent proxyIntent) {
        proxyIntent.putExtra("com.qihoo.safe.clonemaster.core.EXTRA_TARGET_INTENT", intent);
        proxyIntent.putExtra("com.qihoo.safe.clonemaster.core.EXTRA_TARGET_INFO", info);
        proxyIntent.putExtra("com.qihoo.safe.clonemaster.core.EXTRA_CALLER", caller);
        proxyIntent.putExtra("com.qihoo.safe.clonemaster.core.EXTRA_USER_ID", userId);
        proxyIntent.putExtra("com.qihoo.safe.clonemaster.core.EXTRA_REQUEST_CODE", requestCode);
    }


    @Override
    public String toString() {
        return "ActivityStubRecord{" +
                "intent=" + intent +
                ", info=" + info +
                ", caller=" + caller +
                ", userId=" + userId +
                ", requestCode=" + requestCode +
                '}';
    }
}
