/*
 * Converts a graphics-stats binder into its hidden IGraphicsStats interface through a static
 * asInterface call made by reflection on the Stub class, returning the untyped result.
 */
package com.qihoo.safe.clonemaster.core.servicestubs;

import android.os.IBinder;

import com.qihoo.safe.clonemaster.core.reflect.MethodInvoker;

import java.lang.reflect.InvocationTargetException;

public class GraphicsStatsStub {
    public static Object asInterface(IBinder obj) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return MethodInvoker.invokeStatic(Class.forName("android.view.IGraphicsStats$Stub"), "asInterface", new Object[]{obj});
    }
}
