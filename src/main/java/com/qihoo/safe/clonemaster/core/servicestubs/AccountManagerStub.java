package com.qihoo.safe.clonemaster.core.servicestubs;

import android.os.IBinder;

import com.qihoo.safe.clonemaster.core.reflect.MethodInvoker;

import java.lang.reflect.InvocationTargetException;

public class AccountManagerStub {
    public static Object asInterface(IBinder obj) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // The account service's hidden interface, loaded by name like the other stubs.
        return MethodInvoker.invokeStatic(Class.forName("android.accounts.IAccountManager$Stub"), "asInterface", new Object[]{obj});
    }
}
