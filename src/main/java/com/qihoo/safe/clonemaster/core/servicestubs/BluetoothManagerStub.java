/*
 * Turns a Bluetooth-manager binder into its interface proxy by resolving IBluetoothManager Stub by
 * name and invoking asInterface statically with the binder as its sole argument.
 */
package com.qihoo.safe.clonemaster.core.servicestubs;

import android.os.IBinder;

import com.qihoo.safe.clonemaster.core.reflect.MethodInvoker;

import java.lang.reflect.InvocationTargetException;

public class BluetoothManagerStub {
    public static Object asInterface(IBinder obj) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return MethodInvoker.invokeStatic(Class.forName("android.bluetooth.IBluetoothManager$Stub"), "asInterface", new Object[]{obj});
    }
}
