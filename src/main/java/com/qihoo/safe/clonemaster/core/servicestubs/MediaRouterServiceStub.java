/*
 * Converts a media-router binder into its IMediaRouterService interface by reflectively invoking
 * the Stub class's static asInterface and returning the untyped result to the caller.
 */
package com.qihoo.safe.clonemaster.core.servicestubs;

import android.os.IBinder;

import com.qihoo.safe.clonemaster.core.reflect.MethodInvoker;

import java.lang.reflect.InvocationTargetException;

public class MediaRouterServiceStub {
    public static Object asInterface(IBinder obj) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return MethodInvoker.invokeStatic(Class.forName("android.media.IMediaRouterService$Stub"), "asInterface", new Object[]{obj});
    }
}
