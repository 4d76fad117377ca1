/*
 * Converts a DropBox service binder into its internal IDropBoxManagerService interface by
 * reflectively invoking the Stub's static asInterface, with lookup failures thrown as checked
 * reflection exceptions.
 */
package com.qihoo.safe.clonemaster.core.servicestubs;

import android.os.IBinder;

import com.qihoo.safe.clonemaster.core.reflect.MethodInvoker;

import java.lang.reflect.InvocationTargetException;

public class DropBoxManagerServiceStub {
    public static Object asInterface(IBinder obj) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return MethodInvoker.invokeStatic(Class.forName("com.android.internal.os.IDropBoxManagerService$Stub"), "asInterface", new Object[]{obj});
    }
}
