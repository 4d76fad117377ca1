/*
 * Converts a raw alarm-service IBinder into a typed interface object by loading the hidden
 * IAlarmManager Stub class reflectively and calling its static asInterface on it.
 */
package com.qihoo.safe.clonemaster.core.servicestubs;

import android.os.IBinder;

import com.qihoo.safe.clonemaster.core.reflect.MethodInvoker;

import java.lang.reflect.InvocationTargetException;

public class AlarmManagerStub {
    public static Object asInterface(IBinder obj) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return MethodInvoker.invokeStatic(Class.forName("android.app.IAlarmManager$Stub"), "asInterface", new Object[]{obj});
    }
}
