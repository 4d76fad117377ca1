/*
 * Gives reflective access to the internal IMms telephony interface: its Class object, cached after
 * the first load, and a binder wrapped through the Stub's static asInterface.
 */
package com.qihoo.safe.clonemaster.core.servicestubs;

import android.os.IBinder;

import com.qihoo.safe.clonemaster.core.reflect.MethodInvoker;

import java.lang.reflect.InvocationTargetException;

public class MmsServiceStub {
    private static Class<?> mmsClass;

    /**
     * Loads IMms on the first call and returns the static field afterwards; asInterface does not
     * use this cache and loads its Stub separately.
     */
    public static Class<?> getMmsClass() throws ClassNotFoundException {
        if (mmsClass == null) {
            mmsClass = Class.forName("com.android.internal.telephony.IMms");
        }
        return mmsClass;
    }

    public static Object asInterface(IBinder obj) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return MethodInvoker.invokeStatic(Class.forName("com.android.internal.telephony.IMms$Stub"), "asInterface", new Object[]{obj});
    }
}
