package com.qihoo.safe.clonemaster.core.activity;

import android.content.ComponentName;
import android.os.IBinder;

/**
 * A Google service binder handed to a clone in the same process: the clone's own copy of the AIDL
 * interface gets a proxy to it instead of the service's object from another class loader.
 */
class ServiceDelegate extends AidlBinderProxy {
    private final ComponentName component;

    ServiceDelegate(ComponentName component, IBinder service) {
        super(ServiceDelegate.class.getClassLoader(), service);
        this.component = component;
    }

    static boolean isDelegateDescriptor(String descriptor) {
        return descriptor != null && descriptor.startsWith("com.google.android.gms.");
    }

    @Override
    public String toString() {
        return "ServiceDelegate{" + component + '}';
    }
}
