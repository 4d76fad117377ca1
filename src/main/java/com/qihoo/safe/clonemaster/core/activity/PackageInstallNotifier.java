package com.qihoo.safe.clonemaster.core.activity;

import com.qihoo.safe.clonemaster.core.broadcast.Logger;

/**
 * Told by the installer when a clone is installed or updated: a package whose static receivers are
 * registered gets them again from its new version.
 */
public class PackageInstallNotifier {
    private static final String TAG = PackageInstallNotifier.class.getSimpleName();
    private static final PackageInstallNotifier INSTANCE = new PackageInstallNotifier();

    public static PackageInstallNotifier getInstance() {
        return INSTANCE;
    }

    public void onPackageInstalled(String packageName) {
        ReceiverManager receiverManager = ReceiverManager.getInstance();
        if (receiverManager.hasReceivers(packageName)) {
            Logger.debug(TAG, "re-register receivers of %s", packageName);
            receiverManager.registerReceivers(packageName);
        }
    }
}
