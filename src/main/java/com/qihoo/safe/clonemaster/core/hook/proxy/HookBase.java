package com.qihoo.safe.clonemaster.core.hook.proxy;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;

/**
 * An Instrumentation that hands every call it gets on to the process's original one, target.
 * Subclasses override the calls they watch.
 */
public abstract class HookBase extends Instrumentation {
    protected Instrumentation target;

    /** Sets the original Instrumentation that calls go on to. */
    public void attach(Instrumentation target) {
        this.target = target;
    }

    @Override
    public Context getContext() {
        return target.getContext();
    }

    @Override
    public Context getTargetContext() {
        return target.getTargetContext();
    }

    @Override
    public Application newApplication(ClassLoader cl, String className, Context context)
            throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        return target.newApplication(cl, className, context);
    }

    @Override
    public Activity newActivity(ClassLoader cl, String className, Intent intent)
            throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        return target.newActivity(cl, className, intent);
    }

    @Override
    public void callApplicationOnCreate(Application app) {
        target.callApplicationOnCreate(app);
    }

    @Override
    public void callActivityOnCreate(Activity activity, Bundle icicle) {
        target.callActivityOnCreate(activity, icicle);
    }

    @Override
    public void callActivityOnCreate(Activity activity, Bundle icicle, PersistableBundle persistentState) {
        target.callActivityOnCreate(activity, icicle, persistentState);
    }

    @Override
    public void callActivityOnDestroy(Activity activity) {
        target.callActivityOnDestroy(activity);
    }

    @Override
    public void callActivityOnRestoreInstanceState(Activity activity, Bundle savedInstanceState) {
        target.callActivityOnRestoreInstanceState(activity, savedInstanceState);
    }

    @Override
    public void callActivityOnPostCreate(Activity activity, Bundle savedInstanceState) {
        target.callActivityOnPostCreate(activity, savedInstanceState);
    }

    @Override
    public void callActivityOnNewIntent(Activity activity, Intent intent) {
        target.callActivityOnNewIntent(activity, intent);
    }

    @Override
    public void callActivityOnStart(Activity activity) {
        target.callActivityOnStart(activity);
    }

    @Override
    public void callActivityOnRestart(Activity activity) {
        target.callActivityOnRestart(activity);
    }

    @Override
    public void callActivityOnResume(Activity activity) {
        target.callActivityOnResume(activity);
    }

    @Override
    public void callActivityOnStop(Activity activity) {
        target.callActivityOnStop(activity);
    }

    @Override
    public void callActivityOnSaveInstanceState(Activity activity, Bundle outState) {
        target.callActivityOnSaveInstanceState(activity, outState);
    }

    @Override
    public void callActivityOnPause(Activity activity) {
        target.callActivityOnPause(activity);
    }

    @Override
    public void callActivityOnUserLeaving(Activity activity) {
        target.callActivityOnUserLeaving(activity);
    }

    @Override
    public boolean onException(Object obj, Throwable e) {
        return target.onException(obj, e);
    }
}
