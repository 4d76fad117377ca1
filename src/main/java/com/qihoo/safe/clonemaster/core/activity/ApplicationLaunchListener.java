package com.qihoo.safe.clonemaster.core.activity;

import android.os.RemoteException;

/**
 * Told once when a clone's first activity has resumed after a launch.
 */
public interface ApplicationLaunchListener {
    void onAppLaunched(String packageName, int userId) throws RemoteException;
}
