/*
 * Adjusts or flags Google Play services service intents, and when the IO hook starts it marks the
 * paths from GmsChecker as not to be deleted. filterServiceArgs reads the Intent from the "args"
 * field by reflection. An action containing AccountStatusCheckerInitializeIntent that has no
 * extras gets an empty Bundle added in place. Any action starting with com.google.android.chimera
 * makes the method return true.
 */
package com.qihoo.safe.clonemaster.core.intercept;

import android.content.Intent;
import android.os.Bundle;

import com.qihoo.safe.clonemaster.core.activity.ProcessRecord;
import com.qihoo.safe.clonemaster.core.activity.ProcessRegistry;
import com.qihoo.safe.clonemaster.core.broadcast.Logger;
import com.qihoo.safe.clonemaster.core.gms.GmsChecker;
import com.qihoo.safe.clonemaster.core.hook.natives.IOHook;
import com.qihoo.safe.clonemaster.core.reflect.ReflectUtils;

class GmsServiceInterceptor extends Interceptor {
    private static final String logTag = GmsServiceInterceptor.class.getSimpleName();

    @Override
    public boolean filterServiceArgs(Object args) {
        try {
            Object field = ReflectUtils.getField(args, "args");
            if (field != null) {
                Intent intent = (Intent) field;
                String action = intent.getAction();
                if (action != null) {
                    // An action that passes both tests and has no extras is only patched, and the
                    // method returns false. If such an action has extras, it falls through to the
                    // chimera test.
                    if (action.contains("AccountStatusCheckerInitializeIntent") && intent.getExtras() == null) {
                        Logger.debug(logTag, "fix service args with no extras");
                        intent.putExtras(new Bundle());
                    } else if (action.startsWith("com.google.android.chimera")) {
                        Logger.debug(logTag, "ignore chimera intent: %s", action);
                        return true;
                    }
                }
            }
        } catch (IllegalAccessException e) {
            Logger.error(logTag, "handle SERVICE_ARGS exception", e);
        }
        return false;
    }

    @Override
    public void onIoHookStart() {
        ProcessRecord processRecord = ProcessRegistry.INSTANCE.getProcess(android.os.Process.myPid());
        // A missing process record skips the loop, and so does any virtualId other than 0.
        if (processRecord != null && processRecord.virtualId == 0) {
            Logger.debug(logTag, "onStartIOHook set not delete path");
            String[] gmsPaths = GmsChecker.getPaths();
            for (String path : gmsPaths) {
                IOHook.notDelete(path);
            }
        }
    }
}
