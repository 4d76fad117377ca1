/*
 * Converts a device-policy binder into its IDevicePolicyManager interface by calling the hidden
 * Stub class's static asInterface through reflection and returning the result untyped.
 */
package com.qihoo.safe.clonemaster.core.servicestubs;

import android.os.IBinder;

import com.qihoo.safe.clonemaster.core.reflect.MethodInvoker;

import java.lang.reflect.InvocationTargetException;

public class DevicePolicyManagerStub {
    public static Object asInterface(IBinder obj) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return MethodInvoker.invokeStatic(Class.forName("android.app.admin.IDevicePolicyManager$Stub"), "asInterface", new Object[]{obj});
    }
}
