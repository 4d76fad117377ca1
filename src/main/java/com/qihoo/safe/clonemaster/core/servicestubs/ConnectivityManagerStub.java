/*
 * Wraps a connectivity-service binder in its IConnectivityManager interface by reflectively
 * calling the Stub's static asInterface; callers must cast or reflect on the returned Object.
 */
package com.qihoo.safe.clonemaster.core.servicestubs;

import android.os.IBinder;

import com.qihoo.safe.clonemaster.core.reflect.MethodInvoker;

import java.lang.reflect.InvocationTargetException;

public class ConnectivityManagerStub {
    public static Object asInterface(IBinder obj) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return MethodInvoker.invokeStatic(Class.forName("android.net.IConnectivityManager$Stub"), "asInterface", new Object[]{obj});
    }
}
