/*
 * Returns true only for the exact authority com.cma.launcher.lite.settings, so the registry's OR
 * flags that provider; every other authority, null included, gives false.
 */
package com.qihoo.safe.clonemaster.core.intercept;

import com.qihoo.safe.clonemaster.core.broadcast.Logger;

class CmaLauncherProviderInterceptor extends Interceptor {
    private static final String logTag = CmaLauncherProviderInterceptor.class.getSimpleName();

    @Override
    public boolean filterProvider(String authority) {
        if ("com.cma.launcher.lite.settings".equals(authority)) {
            Logger.debug(logTag, "post install provider: %s", authority);
            return true;
        }
        return false;
    }
}
