/*
 * Keeps, for each package, the host receivers registered for a clone's static receivers.
 * registerReceivers first unregisters any earlier set. For each static receiver it then registers
 * one StaticReceiver under the explicit-component action and under a redirected copy of each of
 * its filters, so one object can hold several registrations. Arriving broadcasts are dropped until
 * setReady(true) and for disabled components; the rest go to ActivityCoordinator. The receivers
 * map is locked on itself, the disabled set on this object.
 */
package com.qihoo.safe.clonemaster.core.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.os.Build;

import com.qihoo.safe.clonemaster.core.broadcast.BroadcastRedirector;
import com.qihoo.safe.clonemaster.core.broadcast.Logger;
import com.qihoo.safe.clonemaster.core.broadcast.PackageUtils;
import com.qihoo.safe.clonemaster.core.install.PackageManagerHelper;
import com.qihoo.safe.clonemaster.core.install.PluginPackageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registers, in the engine's server process, one host receiver per static receiver of a clone, on the
 * redirected actions of its filters (and on explicit broadcasts to it), and hands what arrives to
 * ActivityCoordinator once the engine is ready.
 */
public class ReceiverManager {
    private static final String TAG = ReceiverManager.class.getSimpleName();
    private static final ReceiverManager INSTANCE = new ReceiverManager();

    /**
     * Package name to its registered receivers. A key exists once registerReceivers has run, even
     * if the list is empty, so hasReceivers is then true for a package with no receivers.
     */
    private final Map<String, List<BroadcastReceiver>> receivers = new HashMap<String, List<BroadcastReceiver>>();
    private final Set<ComponentName> disabledReceivers = new HashSet<ComponentName>();
    private volatile boolean ready;

    public static ReceiverManager getInstance() {
        return INSTANCE;
    }

    public void registerReceivers(String packageName) {
        // Unregistering first means a second call, such as after an update, replaces the
        // registrations instead of doubling them.
        unregisterReceivers(packageName);
        Context context = PackageManagerHelper.getInstance().getHostContext();
        List<BroadcastReceiver> registered = new ArrayList<BroadcastReceiver>();
        for (ActivityInfo info : PluginPackageManager.getInstance().getReceivers(packageName, 0)) {
            StaticReceiver receiver = new StaticReceiver(info);
            IntentFilter explicit = new IntentFilter("__CloneMaster__.com.qihoo.safe.clonemaster.core.ACTION_COMPONENT_INTENT");
            register(context, receiver, explicit);
            for (IntentFilter filter : PluginPackageManager.getInstance().getIntentFilters(info)) {
                // The copy is what gets redirected and registered; the filter object from
                // getIntentFilters is never passed on.
                IntentFilter redirected = new IntentFilter(filter);
                BroadcastRedirector.redirectIntentFilter(redirected);
                register(context, receiver, redirected);
            }
            registered.add(receiver);
        }
        // Only the put is locked. The registrations with the context above happen outside the
        // lock.
        synchronized (receivers) {
            receivers.put(packageName, registered);
        }
        Logger.debug(TAG, "registerReceivers: %s, %d", packageName, registered.size());
    }

    public void unregisterReceivers(String packageName) {
        List<BroadcastReceiver> registered;
        synchronized (receivers) {
            // The entry is removed under the lock and unregistered outside it. If two calls race,
            // only one of them gets a non-null list, so each receiver is unregistered once.
            registered = receivers.remove(packageName);
        }
        if (registered != null) {
            Context context = PackageManagerHelper.getInstance().getHostContext();
            for (BroadcastReceiver receiver : registered) {
                // One unregisterReceiver call drops every filter that receiver was registered
                // with.
                context.unregisterReceiver(receiver);
            }
        }
    }

    boolean hasReceivers(String packageName) {
        synchronized (receivers) {
            return receivers.containsKey(packageName);
        }
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public synchronized void enableReceiver(ComponentName component) {
        disabledReceivers.remove(component);
    }

    public synchronized void disableReceiver(ComponentName component) {
        disabledReceivers.add(component);
    }

    private synchronized boolean isDisabled(ComponentName component) {
        return disabledReceivers.contains(component);
    }

    private void register(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 the exported flag is passed so broadcasts from other apps still arrive;
        // older versions take no flag.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /** The host's stand-in for one static receiver of a clone. */
    private class StaticReceiver extends BroadcastReceiver {
        private final ActivityInfo info;

        StaticReceiver(ActivityInfo info) {
            this.info = info;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The disabled set is checked on every broadcast, so enableReceiver and
            // disableReceiver take effect without re-registering. Broadcasts arriving before ready
            // are dropped, not queued.
            if (!ready || isDisabled(PackageUtils.toComponentName((ComponentInfo) info))) {
                Logger.debug(TAG, "receiver not ready or disabled: %s, %s", info.name, intent);
                return;
            }
            // isOrderedBroadcast must be read before goAsync. goAsync takes the pending result out
            // of the receiver, after which this would report false.
            boolean ordered = isOrderedBroadcast();
            // goAsync keeps the broadcast open after onReceive returns, until whoever holds the
            // PendingResult finishes it.
            ActivityCoordinator.getInstance().dispatch(info, intent, goAsync(), ordered);
        }
    }
}
