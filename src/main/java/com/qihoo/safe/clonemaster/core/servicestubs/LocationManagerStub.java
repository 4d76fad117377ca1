/*
 * Converts a location-service binder into its ILocationManager interface object by loading the
 * hidden Stub reflectively and invoking its static asInterface with that binder.
 */
package com.qihoo.safe.clonemaster.core.servicestubs;

import android.os.IBinder;

import com.qihoo.safe.clonemaster.core.reflect.MethodInvoker;

import java.lang.reflect.InvocationTargetException;

public class LocationManagerStub {
    public static Object asInterface(IBinder obj) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return MethodInvoker.invokeStatic(Class.forName("android.location.ILocationManager$Stub"), "asInterface", new Object[]{obj});
    }
}
