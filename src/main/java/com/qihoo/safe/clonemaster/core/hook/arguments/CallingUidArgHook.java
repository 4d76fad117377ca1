/*
 * Rewrites the last Integer argument of a proxied call to the host uid when it matches this
 * process's uid or the binder calling uid. It then forwards the possibly modified array to the
 * superclass invocation.
 */
package com.qihoo.safe.clonemaster.core.hook.arguments;

import android.content.Context;
import android.os.Binder;
import android.os.Process;

import com.qihoo.safe.clonemaster.core.activity.ProcessRegistry;
import com.qihoo.safe.clonemaster.core.hook.MethodHook;

import java.lang.reflect.Method;

/**
 * A hook which can replace the last Integer arg that same with current uid or calling uid
 */
public class CallingUidArgHook extends MethodHook {


    public CallingUidArgHook(Context context) {
        super(context);
    }

    @Override
    protected Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        int argIndex = indexOfArgType(args, Integer.class);
        if (argIndex != -1) {
            int value = (Integer) args[argIndex];
            // Both the local process uid and the binder caller's uid count as a match; any other
            // value is forwarded unchanged.
            if (value == Process.myUid() || value == Binder.getCallingUid()) {
                args[argIndex] = ProcessRegistry.INSTANCE.getHostUid();
            }
        }
        return super.invoke(proxy, method, args);
    }

    private <T> boolean hasNoArgs(T[] args) {
        return (args == null || args.length == 0);
    }

    private int indexOfArgType(Object[] args, Class<?> type)
    {
        if (hasNoArgs(args)) {
            return -1;
        }
        // Scans from the end, so for args (7, "a", 10010, 5) index 3 is returned and the earlier
        // Integers are never examined.
        for (int i = args.length; i > 0; i--) {
            Object value = args[i-1];
            if (value == null) {
                continue;
            }
            if (value.getClass() == type) {
                return i - 1;
            }
        }
        return -1;
    }
}
