/*
 * Turns package added, removed and installing broadcasts into a single onPackageChanged callback.
 * The first two action names are mapped through BroadcastRedirector.toCloneAction. The receiver
 * exists only between register and unregister, so a repeated register does nothing until
 * unregister is called.
 */
package com.qihoo.safe.clonemaster.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.qihoo.safe.clonemaster.core.broadcast.BroadcastRedirector;

public class PackageReceiver {
    private final PackageChangeListener listener;
    private BroadcastReceiver receiver;

    public PackageReceiver(PackageChangeListener listener) {
        this.listener = listener;
    }

    public void register(Context context) {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The intent is not inspected: each matching broadcast produces one callback.
                    if (listener != null)
                        listener.onPackageChanged();
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction(BroadcastRedirector.toCloneAction(Intent.ACTION_PACKAGE_ADDED));
            filter.addAction(BroadcastRedirector.toCloneAction(Intent.ACTION_PACKAGE_REMOVED));
            filter.addAction("__CloneMaster__.com.qihoo.safe.clonemaster.core.ACTION_PACKAGE_INSTALLING");
            // Only intents carrying a package: data URI match this filter.
            filter.addDataScheme("package");
            context.registerReceiver(receiver, filter);
        }
    }

    public void unregister(Context context) {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            // Clearing the field lets a later register create and register a new receiver.
            this.receiver = null;
        }
    }

    public interface PackageChangeListener {
        void onPackageChanged();
    }
}
