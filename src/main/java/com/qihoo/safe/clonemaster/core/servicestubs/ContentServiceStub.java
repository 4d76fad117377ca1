/*
 * Converts a content-service binder into its IContentService interface object, loading the hidden
 * Stub class by name and passing the binder to its static asInterface.
 */
package com.qihoo.safe.clonemaster.core.servicestubs;

import android.os.IBinder;

import com.qihoo.safe.clonemaster.core.reflect.MethodInvoker;

import java.lang.reflect.InvocationTargetException;

public class ContentServiceStub {
    public static Object asInterface(IBinder obj) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return MethodInvoker.invokeStatic(Class.forName("android.content.IContentService$Stub"), "asInterface", new Object[]{obj});
    }
}
