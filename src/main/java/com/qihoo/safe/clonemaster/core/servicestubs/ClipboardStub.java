/*
 * Converts a clipboard-service binder into its hidden IClipboard interface through a reflective
 * static asInterface call on the Stub class, which is loaded anew on every invocation.
 */
package com.qihoo.safe.clonemaster.core.servicestubs;

import android.os.IBinder;

import com.qihoo.safe.clonemaster.core.reflect.MethodInvoker;

import java.lang.reflect.InvocationTargetException;

public class ClipboardStub {
    public static Object asInterface(IBinder obj) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return MethodInvoker.invokeStatic(Class.forName("android.content.IClipboard$Stub"), "asInterface", new Object[]{obj});
    }
}
