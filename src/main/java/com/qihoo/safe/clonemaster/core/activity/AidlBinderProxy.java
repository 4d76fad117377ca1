/*
 * Wraps a remote IBinder so that chosen transaction codes can be handled locally and the AIDL
 * interface built on it can be intercepted. Ping, dump, shell and death-notification calls go
 * straight to the wrapped binder. transact first looks for a handler registered from
 * @MethodId-annotated public methods and reaches the wrapped binder only when no handler exists or
 * the handler throws. queryLocalInterface finds a static factory on the current call stack, builds
 * the real interface from the wrapped binder, and caches a dynamic proxy that forwards every call
 * to it.
 */
package com.qihoo.safe.clonemaster.core.activity;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.SparseArray;

import java.io.FileDescriptor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import com.qihoo.safe.clonemaster.core.broadcast.Logger;

class AidlBinderProxy implements IBinder {
    private static final String TAG = AidlBinderProxy.class.getSimpleName();
    private ClassLoader classLoader;
    private IBinder binder;

    /**
     * Maps a transaction code to the handler method that transact invokes by reflection; filled
     * once in the constructor.
     */
    private SparseArray<Method> transactHandlers = new SparseArray<>();

    /**
     * Cached result of queryLocalInterface. It stays null until a factory is found, so the stack
     * search repeats on later calls until it succeeds.
     */
    private IInterface iface;

    AidlBinderProxy(ClassLoader loader, IBinder binder) {
        classLoader = loader;
        this.binder = binder;
        // Uses getClass(), so in a subclass that subclass's annotated public methods are the ones
        // registered.
        registerTransactMethods();
    }

    @Override
    public String getInterfaceDescriptor() throws RemoteException {
        return binder.getInterfaceDescriptor();
    }

    @Override
    public boolean pingBinder() {
        return binder.pingBinder();
    }

    @Override
    public boolean isBinderAlive() {
        return binder.isBinderAlive();
    }

    @Override
    public IInterface queryLocalInterface(String descriptor) {
        if (iface == null) {
            StackTraceElement[] elements = Thread.currentThread().getStackTrace();
            if (elements == null || elements.length <= 1) {
                return null;
            }
            Class<?> stubClass = null;
            IInterface ibinder = null;
            // look through the call stack for a static method taking an IBinder and returning an aidl interface
            for (StackTraceElement stackTraceElement : elements) {
                if (stackTraceElement.isNativeMethod()) {
                    continue;
                }
                Method asInterfaceMethod;
                try {
                    Class<?> cls = classLoader.loadClass(stackTraceElement.getClassName());
                    // Matches only a method with the frame's name that takes exactly one IBinder.
                    // Frames whose class cannot be loaded, or that have no such method, throw and
                    // are skipped by the empty catch.
                    asInterfaceMethod = cls.getDeclaredMethod(stackTraceElement.getMethodName(), IBinder.class);
                    int modifiers = asInterfaceMethod.getModifiers();
                    if ((modifiers & Modifier.STATIC) != 0) {
                        asInterfaceMethod.setAccessible(true);
                        Class<?> returnType = asInterfaceMethod.getReturnType();
                        if (returnType.isInterface() && IInterface.class.isAssignableFrom(returnType)) {
                            stubClass = returnType;
                            // The factory receives the wrapped binder, not this proxy. The loop
                            // does not stop at a match, so a later, outer frame with a matching
                            // factory overwrites stubClass and ibinder.
                            ibinder = (IInterface) asInterfaceMethod.invoke(null, binder);
                        }
                    }
                } catch (Exception e) {
                }
            }
            if (stubClass != null && ibinder != null) {
                Logger.debug(TAG, "createHandler for %s(aidl: %s)", descriptor, stubClass.getSimpleName());
                InvocationHandler handler = createInvocationHandler(stubClass, ibinder);
                iface = (IInterface) Proxy.newProxyInstance(classLoader, new Class<?>[]{stubClass}, handler);
            }
        }
        return iface;
    }

    private InvocationHandler createInvocationHandler(final Class<?> stubClass, final IInterface ibinder) {
        return new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                try {
                    // Unwraps InvocationTargetException so callers see the exception the real
                    // interface threw; one without a cause is rethrown as it is.
                    return method.invoke(ibinder, args);
                } catch (InvocationTargetException e) {
                    Logger.error(TAG, "invoke exception: " + method.getName() + ", " + ((args == null) ? "null" : Arrays.toString(args)), e);
                    if (e.getCause() != null) {
                        throw e.getCause();
                    }
                    throw e;
                }
            }
        };
    }

    @Override
    public void dump(FileDescriptor fd, String[] args) throws RemoteException {
        binder.dump(fd, args);
    }

    @Override
    public void dumpAsync(FileDescriptor fd, String[] args) throws RemoteException {
        binder.dumpAsync(fd, args);
    }

    @Override
    public void shellCommand(FileDescriptor in, FileDescriptor out, FileDescriptor err, String[] args,
                             android.os.ShellCallback shellCallback, android.os.ResultReceiver resultReceiver)
            throws RemoteException {
        binder.shellCommand(in, out, err, args, shellCallback, resultReceiver);
    }

    @Override
    public boolean transact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // A handler takes (int, Parcel, Parcel, int) and returns Boolean, which becomes the
        // transact result. If the handler throws or cannot be accessed, the error is logged and
        // the call falls through to the wrapped binder, so the transaction is still delivered.
        Method transactMethod = transactHandlers.get(code);
        if (transactMethod != null) {
            try {
                return (Boolean) transactMethod.invoke(this, code, data, reply, flags);
            } catch (IllegalAccessException e) {
                Logger.error(TAG, "invokeTransactHandler IllegalAccessException", e);
            } catch (InvocationTargetException e) {
                Logger.error(TAG, "invokeTransactHandler InvocationTargetException", e);
            }
        }
        return binder.transact(code, data, reply, flags);
    }

    @Override
    public void linkToDeath(DeathRecipient recipient, int flags) throws RemoteException {
        binder.linkToDeath(recipient, flags);
    }

    @Override
    public boolean unlinkToDeath(DeathRecipient recipient, int flags) {
        return binder.unlinkToDeath(recipient, flags);
    }

    private void registerTransactMethods() {
        for (Method method : this.getClass().getMethods()) {
            // getMethods returns public methods only, including inherited ones. Bridge and
            // synthetic copies are skipped, and a later method with the same code replaces an
            // earlier one.
            if (method.isBridge() || method.isSynthetic()) {
                continue;
            }
            MethodId annotation = method.getAnnotation(MethodId.class);
            if (annotation == null) {
                continue;
            }
            transactHandlers.put(annotation.value(), method);
        }
    }
}
