/*
 * Gives an app-widget service binder its hidden interface type; the Stub class is found by name on
 * each call, so a missing class surfaces as ClassNotFoundException to the caller.
 */
package com.qihoo.safe.clonemaster.core.servicestubs;

import android.os.IBinder;

import com.qihoo.safe.clonemaster.core.reflect.MethodInvoker;

import java.lang.reflect.InvocationTargetException;

public class AppWidgetServiceStub {
    public static Object asInterface(IBinder obj) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return MethodInvoker.invokeStatic(Class.forName("com.android.internal.appwidget.IAppWidgetService$Stub"), "asInterface", new Object[]{obj});
    }
}
