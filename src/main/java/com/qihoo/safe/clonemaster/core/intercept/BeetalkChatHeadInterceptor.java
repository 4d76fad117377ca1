/*
 * Clears the Intent in a service-arguments object's "args" field when the Intent targets the
 * Beetalk chat-head service by action, package and short class name. The method always returns
 * false, so its only effect is nulling the field in place, and the caller sees that through the
 * same args object.
 */
package com.qihoo.safe.clonemaster.core.intercept;

import android.content.ComponentName;
import android.content.Intent;

import com.qihoo.safe.clonemaster.core.broadcast.Logger;
import com.qihoo.safe.clonemaster.core.reflect.ReflectUtils;

class BeetalkChatHeadInterceptor extends Interceptor {
    private static final String logTag = BeetalkChatHeadInterceptor.class.getSimpleName();

    @Override
    public boolean filterServiceArgs(Object args) {
        try {
            Object field = ReflectUtils.getField(args, "args");
            if (field != null) {
                Intent intent = (Intent) field;
                String action = intent.getAction();
                ComponentName componentName = intent.getComponent();
                // getShortClassName drops the package prefix, so ".chathead.ChatHeadService"
                // matches the class com.beetalk.chathead.ChatHeadService.
                if ("com.beetalk.chathead.service".equals(action)
                        && "com.beetalk".equals(componentName.getPackageName())
                        && ".chathead.ChatHeadService".equals(componentName.getShortClassName())) {
                    Logger.debug(logTag, "set intent to null");
                    ReflectUtils.setField(args, "args", null);
                }
            }
        } catch (IllegalAccessException e) {
            Logger.error(logTag, "handle SERVICE_ARGS exception", e);
        }
        return false;
    }

}
