/*
 * Swaps the Integer at a configured argument position for the host uid only when it equals this
 * process's uid, then forwards to the superclass invocation.
 */
package com.qihoo.safe.clonemaster.core.hook.arguments;

import android.content.Context;
import android.os.Process;

import com.qihoo.safe.clonemaster.core.activity.ProcessRegistry;
import com.qihoo.safe.clonemaster.core.hook.MethodHook;

import java.lang.reflect.Method;

/**
 * replace the Integer args that same as current uid with host uid
 */
public class ReplaceUidMatchHook extends MethodHook {

    private int argIndex;

    public ReplaceUidMatchHook(Context context, int argIndex) {
        super(context);
        this.argIndex = argIndex;
    }

    @Override
    protected Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

        // Unboxing assumes the slot exists and holds a non-null Integer; otherwise the index, cast
        // or unboxing throws before the superclass runs.
        if ((Integer)args[argIndex] == Process.myUid()) {
            args[argIndex] = ProcessRegistry.INSTANCE.getHostUid();
        }
        return super.invoke(proxy, method, args);
    }
}
