/*
 * Converts a context-hub binder into its IContextHubService interface via reflection; on platforms
 * lacking that Stub class the call throws ClassNotFoundException instead of returning.
 */
package com.qihoo.safe.clonemaster.core.servicestubs;

import android.os.IBinder;

import com.qihoo.safe.clonemaster.core.reflect.MethodInvoker;

import java.lang.reflect.InvocationTargetException;

public class ContextHubServiceStub {
    public static Object asInterface(IBinder obj) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return MethodInvoker.invokeStatic(Class.forName("android.hardware.location.IContextHubService$Stub"), "asInterface", new Object[]{obj});
    }
}
