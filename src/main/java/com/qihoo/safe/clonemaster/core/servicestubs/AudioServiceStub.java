/*
 * Converts an audio-service binder to its hidden interface by reflective lookup of IAudioService
 * Stub and a static asInterface call, whose result is returned untyped as Object.
 */
package com.qihoo.safe.clonemaster.core.servicestubs;

import android.os.IBinder;

import com.qihoo.safe.clonemaster.core.reflect.MethodInvoker;

import java.lang.reflect.InvocationTargetException;

public class AudioServiceStub {
    public static Object asInterface(IBinder obj) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return MethodInvoker.invokeStatic(Class.forName("android.media.IAudioService$Stub"), "asInterface", new Object[]{obj});
    }
}
