package com.qihoo.safe.clonemaster.core.servicestubs;

import android.os.IBinder;

import com.qihoo.safe.clonemaster.core.reflect.MethodInvoker;

import java.lang.reflect.InvocationTargetException;

public class JobSchedulerStub {
    public static Object asInterface(IBinder obj) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // The job scheduler's hidden interface (SDK 21+), loaded by name like the other stubs.
        return MethodInvoker.invokeStatic(Class.forName("android.app.job.IJobScheduler$Stub"), "asInterface", new Object[]{obj});
    }
}
