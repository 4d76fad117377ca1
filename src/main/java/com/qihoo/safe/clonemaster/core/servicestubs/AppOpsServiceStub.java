/*
 * Wraps an app-ops service binder as its internal interface: IAppOpsService Stub is looked up by
 * name at call time, and its static asInterface receives the binder.
 */
package com.qihoo.safe.clonemaster.core.servicestubs;

import android.os.IBinder;

import com.qihoo.safe.clonemaster.core.reflect.MethodInvoker;

import java.lang.reflect.InvocationTargetException;

public class AppOpsServiceStub {
    public static Object asInterface(IBinder obj) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return MethodInvoker.invokeStatic(Class.forName("com.android.internal.app.IAppOpsService$Stub"), "asInterface", new Object[]{obj});
    }
}
