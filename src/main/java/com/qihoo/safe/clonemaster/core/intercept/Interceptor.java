package com.qihoo.safe.clonemaster.core.intercept;

import android.content.res.Configuration;

/**
 * No-op defaults: filters return false, so nothing is filtered, and policies return 1. Subclasses
 * override only what they need.
 */
public class Interceptor {
    public boolean filterServiceArgs(Object args) {
        return false;
    }

    public boolean filterConfigChange(Configuration configuration) {
        return false;
    }

    public boolean filterProvider(String authority) {
        return false;
    }

    // 1 is the default policy: no interceptor overrides it
    public int getReadPolicy(String path) {
        return 1;
    }

    public int getWritePolicy(String path) {
        return 1;
    }

    public int getDeletePolicy(String path) {
        return 1;
    }

    public void onIoHookStart() {
    }

    // the IO hook's callbacks: a stat or access check reads, an open may write
    public int checkFstatat(String path) {
        return getReadPolicy(path);
    }

    public int checkFaccessat(String path) {
        return getReadPolicy(path);
    }

    public int checkOpenat(String path) {
        return getWritePolicy(path);
    }
}
