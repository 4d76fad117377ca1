/*
 * Turns a display-manager binder into its IDisplayManager interface proxy; the Stub class is
 * located by name and asInterface is invoked statically with the binder.
 */
package com.qihoo.safe.clonemaster.core.servicestubs;

import android.os.IBinder;

import com.qihoo.safe.clonemaster.core.reflect.MethodInvoker;

import java.lang.reflect.InvocationTargetException;

public class DisplayManagerStub {
    public static Object asInterface(IBinder obj) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return MethodInvoker.invokeStatic(Class.forName("android.hardware.display.IDisplayManager$Stub"), "asInterface", new Object[]{obj});
    }
}
