/*
 * Converts a backup-manager binder into an interface object by reflectively calling the
 * IBackupManager Stub's static asInterface; lookup and invocation failures propagate as the
 * declared checked exceptions.
 */
package com.qihoo.safe.clonemaster.core.servicestubs;

import android.os.IBinder;

import com.qihoo.safe.clonemaster.core.reflect.MethodInvoker;

import java.lang.reflect.InvocationTargetException;

public class BackupManagerStub {
    public static Object asInterface(IBinder obj) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return MethodInvoker.invokeStatic(Class.forName("android.app.backup.IBackupManager$Stub"), "asInterface", new Object[]{obj});
    }
}
