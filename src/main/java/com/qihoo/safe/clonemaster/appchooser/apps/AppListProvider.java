/*
 * Exposes the loader's cached list of installed apps as an AppRepo and tells one weakly held
 * listener when packages are added, removed or changed, or when apps on external storage become
 * available or unavailable. Adding a listener registers a receiver for those broadcasts on the
 * context given at construction; removing it unregisters the receiver and clears the reference.
 * Each broadcast posts the notification to the loader's worker thread, so onChanged runs there and
 * not on the main thread.
 */
package com.qihoo.safe.clonemaster.appchooser.apps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.qihoo.safe.clonemaster.appchooser.AppInfo;
import com.qihoo.safe.clonemaster.appchooser.AppRepo;

import java.lang.ref.WeakReference;
import java.util.List;

public class AppListProvider implements AppRepo {
    private static final String TAG = AppListProvider.class.getSimpleName();

    /**
     * Held weakly so this provider does not keep the listener alive; once the listener is
     * collected, notifications stop. It starts as an empty reference, so get() returns null.
     */
    private WeakReference<Listener> listenerRef = new WeakReference<>(null);
    private PackageReceiver receiver = new PackageReceiver();

    private Context context;

    public AppListProvider(Context context) {
        this.context = context;
    }

    @Override
    public List<AppInfo> getApps() {
        return InstalledAppsLoader.getInstance().getApps();
    }

    @Override
    public void addListener(Listener listener) {
        // Registers only when no live listener is held. A second addListener replaces the listener
        // without registering again, and the registered flag stops a double registration if the
        // old listener was collected.
        if (listenerRef.get() == null) {
            receiver.register(context);
        }
        listenerRef = new WeakReference<>(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        // Clears whichever listener is held, whatever argument is passed, since only one is kept.
        // Repeated calls are no-ops thanks to the registered flag.
        receiver.unregister(context);
        listenerRef = new WeakReference<>(null);
    }

    private class PackageReceiver extends BroadcastReceiver {
        /**
         * Tracks whether both filters are registered, so register and unregister can each be
         * called repeatedly.
         */
        private boolean registered;

        public void register(Context context) {
            if (!registered) {
                IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
                filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
                filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
                // Package broadcasts carry the package as a package: URI, so without this data
                // scheme the filter would match none of them.
                filter.addDataScheme("package");
                context.registerReceiver(PackageReceiver.this, filter);

                // External-applications broadcasts carry no package URI, so they need a second
                // filter without a data scheme. Both registrations use this one receiver, and a
                // single unregisterReceiver call removes both.
                IntentFilter externalFilter = new IntentFilter();
                externalFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
                externalFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
                context.registerReceiver(PackageReceiver.this, externalFilter);
                registered = true;
            }
        }

        public void unregister(Context context) {
            if (registered) {
                context.unregisterReceiver(PackageReceiver.this);
                registered = false;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every event only notifies; the listener is expected to fetch the list again. For a
            // package event the loader's own receiver, registered at the app's start, has already
            // queued its reload on the loader's thread: the notice is queued behind it, so the
            // fetch sees the change.
            InstalledAppsLoader.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    // Read at run time on the worker thread, so a listener removed or collected in
                    // the meantime is not called.
                    Listener listener = listenerRef.get();
                    if (listener != null) {
                        listener.onChanged();
                    }
                }
            });
        }
    }
}
