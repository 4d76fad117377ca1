/*
 * Turns an input-method-manager binder into its internal IInputMethodManager interface; the Stub
 * class is resolved by name on each call and asInterface receives the binder.
 */
package com.qihoo.safe.clonemaster.core.servicestubs;

import android.os.IBinder;

import com.qihoo.safe.clonemaster.core.reflect.MethodInvoker;

import java.lang.reflect.InvocationTargetException;

public class InputMethodManagerStub {
    public static Object asInterface(IBinder obj) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return MethodInvoker.invokeStatic(Class.forName("com.android.internal.view.IInputMethodManager$Stub"), "asInterface", new Object[]{obj});
    }
}
