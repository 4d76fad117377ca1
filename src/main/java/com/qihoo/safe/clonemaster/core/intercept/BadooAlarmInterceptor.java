/*
 * Reads the Intent held in a service-arguments object's "args" field and returns true when its
 * categories include the Badoo repeating-alarm category, so the registry's OR of filter results
 * reports the call as filtered.
 */
package com.qihoo.safe.clonemaster.core.intercept;

import android.content.Intent;

import com.qihoo.safe.clonemaster.core.broadcast.Logger;
import com.qihoo.safe.clonemaster.core.reflect.ReflectUtils;

import java.util.Set;

class BadooAlarmInterceptor extends Interceptor {
    private static final String logTag = BadooAlarmInterceptor.class.getSimpleName();

    @Override
    public boolean filterServiceArgs(Object args) {
        try {
            Intent intent = (Intent) ReflectUtils.getField(args, "args");
            if (intent != null) {
                Set<String> categories = intent.getCategories();
                // getCategories returns null when no category was ever added, so this check has to
                // come before contains.
                if (categories != null) {
                    if (categories.contains("com.badoo.service.repeatingalarm")) {
                        Logger.debug(logTag, "not to handle repeatingalarm to prevent crash");
                        return true;
                    }
                }
            }
        } catch (IllegalAccessException e) {
            Logger.error(logTag, "handle SERVICE_ARGS exception", e);
        }
        return false;
    }
}
