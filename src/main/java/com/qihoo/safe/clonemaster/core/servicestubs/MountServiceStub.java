/*
 * Converts a storage-service binder into its interface proxy, choosing the Stub by API level:
 * IStorageManager from API 26, IMountService below. For example, SDK 25 loads IMountService.
 */
package com.qihoo.safe.clonemaster.core.servicestubs;

import android.os.IBinder;

import com.qihoo.safe.clonemaster.core.reflect.MethodInvoker;

import java.lang.reflect.InvocationTargetException;

public class MountServiceStub {
    public static Object asInterface(IBinder obj) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return MethodInvoker.invokeStatic(Class.forName(android.os.Build.VERSION.SDK_INT >= 26 ? "android.os.storage.IStorageManager$Stub" : "android.os.storage.IMountService$Stub"), "asInterface", new Object[]{obj});
    }
}
