/*
 * Rewrites the broadcast traffic of a cloned app so that it travels on actions carrying the
 * "__CloneMaster__." prefix, and restores the original on receipt. On the sending side,
 * redirectIntent wraps an outgoing intent into a new broadcast that carries the original as an
 * extra. On the registering side, redirectIntentFilter rewrites a filter's actions the same way,
 * and getIIntentReceiverDelegate swaps the app's receiver for a ReceiverDelegate that unwraps or
 * un-prefixes each incoming intent before forwarding it. System, launcher and internal actions
 * from the static tables pass through unchanged, and a small table maps package and user actions
 * to dedicated names. The delegates map is shared state guarded by its own monitor, and
 * unregisterAllReceiver drains it.
 */
package com.qihoo.safe.clonemaster.core.broadcast;

import android.content.ComponentName;
import android.content.IIntentReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.qihoo.safe.clonemaster.core.core.ActivityThreadHolder;
import com.qihoo.safe.clonemaster.core.reflect.MethodInvoker;
import com.qihoo.safe.clonemaster.core.reflect.ReflectUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import mirror.android.app.ServiceManagerHolder;

public class BroadcastRedirector {

    private static final String TAG = BroadcastRedirector.class.getSimpleName();

    /**
     * Keyed by the binder of the app's receiver. Weak keys let an entry go once nothing else holds
     * that binder; the delegate holds that binder, so it is held weakly too. Every access is
     * synchronized on this map, because the death callback below changes it from another thread.
     */
    private static final WeakHashMap<IBinder, WeakReference<ReceiverDelegate>> delegates = new WeakHashMap<>();
    /**
     * Any action starting with one of these counts as a system broadcast, for example
     * "android.net.wifi.STATE_CHANGE".
     */
    private static final List<String> systemActionPrefixes = new ArrayList<>();
    /**
     * Exact-match system actions; the static block adds further entries depending on the API
     * level.
     */
    private static final Set<String> systemActions = new HashSet<>();
    /**
     * Actions removed outright from a filter by redirectIntentFilter, so the receiver no longer
     * listens for them.
     */
    private static final Set<String> ignoredActions = new HashSet<>();
    /**
     * Together with system and launcher actions, these are the actions that redirectIntent returns
     * unchanged and redirectIntentFilter leaves as they are (see isInternalAction).
     */
    private static final Set<String> internalActions = new HashSet<>();
    /**
     * Values already carry the prefix, and toCloneAction adds it once more; fromCloneAction strips
     * one prefix and looks the value up again to restore the key.
     */
    private static final Map<String, String> actionMapping = new HashMap<>();
    /**
     * Launcher shortcut actions are treated as internal, so they are neither wrapped nor prefixed.
     */
    private static final List<String> launcherActions = new ArrayList<String>();

    static {
        // Prefixes match whole families, for example every Bluetooth device or connectivity
        // action, without listing each one.
        systemActionPrefixes.add("android.bluetooth.device.action.");
        systemActionPrefixes.add("android.bluetooth.a2dp.profile.action.");
        systemActionPrefixes.add("android.bluetooth.headset.profile.action.");
        systemActionPrefixes.add("android.bluetooth.adapter.action.");
        systemActionPrefixes.add("android.net.conn.");
        systemActionPrefixes.add("android.os.action.");
        systemActionPrefixes.add("android.net.wifi.");
        systemActionPrefixes.add("android.media.");

        // Actions reserved by framework
        systemActions.add("android.intent.action.PROXY_CHANGE");
        systemActions.add("android.intent.action.DOWNLOAD_COMPLETE");
        systemActions.add("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED");
        systemActions.add("android.net.nsd.STATE_CHANGED");
        systemActions.add("android.hardware.input.action.QUERY_KEYBOARD_LAYOUTS");
        systemActions.add("android.intent.action.PHONE_STATE");
        systemActions.add("android.speech.tts.TTS_QUEUE_PROCESSING_COMPLETED");
        systemActions.add("android.speech.tts.engine.TTS_DATA_INSTALLED");
        systemActions.add("android.nfc.action.ADAPTER_STATE_CHANGED");
        systemActions.add("android.hardware.action.NEW_PICTURE");
        systemActions.add("android.hardware.action.NEW_VIDEO");
        systemActions.add("android.intent.action.AIRPLANE_MODE");
        systemActions.add("android.intent.action.BATTERY_CHANGED");
        systemActions.add("android.intent.action.BATTERY_LOW");
        systemActions.add("android.intent.action.BATTERY_OKAY");
        systemActions.add("android.intent.action.CAMERA_BUTTON");
        systemActions.add("android.intent.action.CLOSE_SYSTEM_DIALOGS");
        systemActions.add("android.intent.action.CONFIGURATION_CHANGED");
        systemActions.add("android.intent.action.DATE_CHANGED");
        systemActions.add("android.intent.action.DEVICE_STORAGE_LOW");
        systemActions.add("android.intent.action.DEVICE_STORAGE_OK");
        systemActions.add("android.intent.action.DOCK_EVENT");
        systemActions.add("android.intent.action.DREAMING_STARTED");
        systemActions.add("android.intent.action.DREAMING_STOPPED");
        systemActions.add("android.intent.action.HEADSET_PLUG");
        systemActions.add("android.intent.action.INPUT_METHOD_CHANGED");
        systemActions.add("android.intent.action.LOCALE_CHANGED");
        systemActions.add("android.intent.action.MANAGE_PACKAGE_STORAGE");
        systemActions.add("android.intent.action.MEDIA_BAD_REMOVAL");
        systemActions.add("android.intent.action.MEDIA_BUTTON");
        systemActions.add("android.intent.action.MEDIA_EJECT");
        systemActions.add("android.intent.action.MEDIA_MOUNTED");
        systemActions.add("android.intent.action.MEDIA_NOFS");
        systemActions.add("android.intent.action.MEDIA_REMOVED");
        systemActions.add("android.intent.action.MEDIA_SCANNER_FINISHED");
        systemActions.add("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        systemActions.add("android.intent.action.MEDIA_SCANNER_STARTED");
        systemActions.add("android.intent.action.MEDIA_SHARED");
        systemActions.add("android.intent.action.MEDIA_UNMOUNTABLE");
        systemActions.add("android.intent.action.MEDIA_UNMOUNTED");
        systemActions.add("android.intent.action.NEW_OUTGOING_CALL");
        systemActions.add("android.intent.action.ACTION_POWER_CONNECTED");
        systemActions.add("android.intent.action.ACTION_POWER_DISCONNECTED");
        systemActions.add("android.intent.action.REBOOT");
        systemActions.add("android.intent.action.SCREEN_OFF");
        systemActions.add("android.intent.action.SCREEN_ON");
        systemActions.add("android.intent.action.ACTION_SHUTDOWN");
        systemActions.add("android.intent.action.TIMEZONE_CHANGED");
        systemActions.add("android.intent.action.TIME_SET");
        systemActions.add("android.intent.action.TIME_TICK");
        systemActions.add("android.intent.action.USER_PRESENT");

        // Checked by isInternalAction only, not by isSystemBroadcast, so isCloneAction is false
        // for these actions.
        launcherActions.add("com.android.launcher.action.INSTALL_SHORTCUT");
        launcherActions.add("com.android.launcher.action.UNINSTALL_SHORTCUT");
        launcherActions.add("android.intent.action.CREATE_SHORTCUT");

        // Actions reserved by framework in different Android versions
        if (Build.VERSION.SDK_INT >= 21) {
            systemActions.add("android.app.action.NEXT_ALARM_CLOCK_CHANGED");
        }

        if (Build.VERSION.SDK_INT >= 23) {
            systemActions.add("android.app.action.DEVICE_OWNER_CHANGED");
            systemActions.add("android.app.action.SYSTEM_UPDATE_POLICY_CHANGED");
        }

        // SMS and WAP push actions count as system actions only from API 19 on; on older levels
        // they are prefixed like any app action.
        if (Build.VERSION.SDK_INT >= 19) {
            systemActions.add("android.provider.Telephony.SMS_RECEIVED");
            systemActions.add("android.intent.action.DATA_SMS_RECEIVED");
            systemActions.add("android.provider.Telephony.WAP_PUSH_RECEIVED");
            systemActions.add("android.provider.Telephony.SMS_CB_RECEIVED");
            systemActions.add("android.provider.Telephony.SMS_SERVICE_CATEGORY_PROGRAM_DATA_RECEIVED");
            systemActions.add("android.provider.Telephony.SIM_FULL");
            systemActions.add("android.provider.Telephony.SMS_REJECTED");
            systemActions.add("android.intent.action.CONTENT_CHANGED");
        }

        // Dropped from registered intent filters
        ignoredActions.add("com.google.android.checkin.CHECKIN_COMPLETE");

        // Package and user actions remapped to prefixed ones

        actionMapping.put("android.intent.action.PACKAGE_ADDED", "__CloneMaster__.com.qihoo.safe.clonemaster.core.PACKAGE_ADDED");
        actionMapping.put("android.intent.action.PACKAGE_REMOVED", "__CloneMaster__.com.qihoo.safe.clonemaster.core.PACKAGE_REMOVED");
        actionMapping.put("android.intent.action.PACKAGE_CHANGED", "__CloneMaster__.com.qihoo.safe.clonemaster.core.ACTION_PACKAGE_CHANGED");
        actionMapping.put("android.intent.action.USER_ADDED", "__CloneMaster__.com.qihoo.safe.clonemaster.core.ACTION_USER_ADDED");
        actionMapping.put("android.intent.action.USER_REMOVED", "__CloneMaster__.com.qihoo.safe.clonemaster.core.ACTION_USER_REMOVED");


        internalActions.add("__CloneMaster__.com.qihoo.safe.clonemaster.core.ACTION_PACKAGE_INSTALLING");
        internalActions.add("com.qihoo.safe.clonemaster.core.ACTION_CRASH");
        internalActions.add("com.qihoo.safe.clonemaster.core.PROCESS_DEAD");
    }

    // Wraps the original intent into a broadcast on a prefixed action
    public static Intent redirectIntent(Intent intent) {
        String action = intent.getAction();
        // Prefixed and internal actions return the same object, so an intent that is already
        // redirected is not wrapped a second time.
        if (action != null && (action.startsWith("__CloneMaster__.") || isInternalAction(action))) {
            return intent;
        }
        ComponentName componentName = intent.getComponent();
        String pkg = intent.getPackage();
        // The original target moves into extras, and the copy loses its component and package, so
        // the broadcast is matched by action alone.
        Intent newIntent = intent.cloneFilter();
        newIntent.setComponent(null);
        newIntent.setPackage(null);
        if (intent.getComponent() != null) {
            // All explicit intents share this one fixed action, and the intended component travels
            // in EXTRA_COMPONENT.
            newIntent.setAction("__CloneMaster__.com.qihoo.safe.clonemaster.core.ACTION_COMPONENT_INTENT");
            // Every branch tags the broadcast with the same EXTRA_USER_ID value from
            // ActivityThreadHolder.getDefault.
            newIntent.putExtra("com.qihoo.safe.clonemaster.core.EXTRA_USER_ID", ActivityThreadHolder.getDefault());
            newIntent.putExtra("com.qihoo.safe.clonemaster.core.EXTRA_COMPONENT", componentName);
            // A full copy of the original, extras included, rides along;
            // ReceiverDelegate.performReceive delivers this copy instead of the wrapper.
            newIntent.putExtra("com.qihoo.safe.clonemaster.core.EXTRA_TARGET_INTENT", new Intent(intent));

        } else if (pkg != null) {
            // Package-targeted intents get the prefixed action plus EXTRA_PACKAGE, so
            // "android.intent.action.VIEW" becomes "__CloneMaster__.android.intent.action.VIEW"; a
            // null action stays null.
            newIntent.setAction(toCloneAction(action));
            newIntent.putExtra("com.qihoo.safe.clonemaster.core.EXTRA_USER_ID", ActivityThreadHolder.getDefault());
            newIntent.putExtra("com.qihoo.safe.clonemaster.core.EXTRA_PACKAGE", pkg);
            newIntent.putExtra("com.qihoo.safe.clonemaster.core.EXTRA_TARGET_INTENT", new Intent(intent));

        } else {
            // Implicit intents get only the prefixed action, with no target extra.
            newIntent.setAction(toCloneAction(action));
            newIntent.putExtra("com.qihoo.safe.clonemaster.core.EXTRA_USER_ID", ActivityThreadHolder.getDefault());
            newIntent.putExtra("com.qihoo.safe.clonemaster.core.EXTRA_TARGET_INTENT", new Intent(intent));
        }
        return newIntent;
    }

    /**
     * Rewrites a receiver's filter in place so that it matches what redirectIntent sends: ignored
     * actions are dropped, internal actions are kept, and every other action is prefixed. A null
     * filter is ignored.
     */
    public static void redirectIntentFilter(IntentFilter filter) {
        if (filter == null) {
            return;
        }
        try {
            // mActions is a List on older hosts and an ArraySet on newer ones: edit a copy, then
            // put the result back.
            Collection<String> mActions = (Collection<String>) ReflectUtils.getField(filter, "mActions");
            List<String> actions = new ArrayList<>(mActions);
            ListIterator<String> iterator = actions.listIterator();
            while (iterator.hasNext()) {
                String action = iterator.next();
                if (ignoredActions.contains(action)) {
                    iterator.remove();
                } else if (!isInternalAction(action)) {
                    String cloneAction = toCloneAction(action);
                    // toCloneAction returns null only for a null action, which is then left in
                    // place.
                    if (cloneAction != null) {
                        iterator.set(cloneAction);
                    }
                }
            }
            // Editing the filter's own collection keeps the same object, so anything already
            // holding this filter sees the rewritten actions.
            mActions.clear();
            mActions.addAll(actions);
        } catch (IllegalAccessException e) {
            Logger.warn(TAG, "redirectIntentFilter() fail to extract actions. ", e);
        }

    }

    /**
     * Checks the mapping's keys, which are platform names, not prefixed ones; null gives false.
     */
    public static boolean isCloneAction(String action) {
        return action != null && (actionMapping.containsKey(action) || isSystemBroadcast(action));
    }

    /**
     * Accepts null: HashSet.contains(null) returns false here, and isSystemBroadcast guards
     * against null.
     */
    public static boolean isInternalAction(String action) {
        return internalActions.contains(action) || isSystemBroadcast(action) || launcherActions.contains(action);
    }

    /**
     * Returns a delegate for rec, reusing one per receiver binder, and points the mIIntentReceiver
     * field of rec's dispatcher at it. Passing a delegate in, or a receiver whose mDispatcher is
     * null, yields null; reflection and linkToDeath failures propagate to the caller.
     */
    public static IIntentReceiver getIIntentReceiverDelegate(IIntentReceiver rec) throws Throwable {
        if (ReceiverDelegate.class.isInstance(rec)) {
            Logger.warn(TAG, "getIIntentReceiverDelegate: delegate interface is not expected: %s", rec);
            return null;
        }

        // The binder is both the map key and the value captured by the death callback.
        final IBinder binder = rec.asBinder();
        synchronized (delegates) {
            Object dispatcher = ReflectUtils.getField(rec, "mDispatcher");
            if (dispatcher != null) {
                // An entry whose delegate has been collected counts as missing and is replaced
                // below.
                ReceiverDelegate delegate = delegates.containsKey(binder) ? delegates.get(binder).get() : null;
                if (delegate == null) {
                    delegate = new ReceiverDelegate(rec);
                    // When the receiver's binder dies, its entry is dropped; the callback can run
                    // on another thread, which is why it takes the same lock.
                    IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
                        @Override
                        public void binderDied() {
                            binder.unlinkToDeath(this, 0);
                            synchronized (delegates) {
                                delegates.remove(binder);
                            }
                        }
                    };
                    delegate.setDeathRecipient(deathRecipient);
                    // linkToDeath throws RemoteException for an already dead binder, which leaves
                    // the method before the entry is stored.
                    binder.linkToDeath(deathRecipient, 0);
                    Logger.debug(TAG, "getIIntentReceiverDelegate create delegate: %s -> %s",
                            binder, delegate);
                    // Only a weak reference is stored, so the map alone does not keep the delegate
                    // alive; the dispatcher field set below holds it.
                    delegates.put(binder, new WeakReference<>(delegate));
                }

                // mDispatcher is a WeakReference, and its referent is patched with the new or
                // reused delegate.
                Object dispatcherDelegate = ((WeakReference) dispatcher).get();
                ReflectUtils.setField(dispatcherDelegate, "mIIntentReceiver", delegate);
                return delegate;
            }

            Logger.warn(TAG, "getIIntentReceiverDelegate no old dispatcher: %s", rec);
            return null;
        }
    }

    /**
     * Finds the entry whose live delegate wraps the same receiver binder, removes it, unlinks the
     * death callback stored at creation and returns the wrapped receiver. Returns null when no
     * live entry matches.
     */
    public static IIntentReceiver removeIIntentReceiverDelegate(ReceiverDelegate delegate) {
        IBinder binder = delegate.receiver.asBinder();
        synchronized (delegates) {
            IBinder oldBinder = null;
            // A linear scan over all keys; entries whose delegate has been collected cannot match.
            for (IBinder eachBinder : delegates.keySet()) {
                ReceiverDelegate eachDelegate = delegates.get(eachBinder).get();
                if (eachDelegate != null && eachDelegate.receiver.asBinder() == binder) {
                    // Keys are receiver binders, so a match means the key is the binder itself.
                    oldBinder = binder;
                    break;
                }
            }

            if (oldBinder != null) {
                delegates.remove(oldBinder);
                oldBinder.unlinkToDeath(delegate.getDeathRecipient(), 0);
                Logger.debug(TAG, "removeIIntentReceiverDelegate remove delegate: %s -> %s",
                        oldBinder, delegate);
                return delegate.receiver;
            }

            Logger.warn(TAG, "removeIIntentReceiverDelegate: no old receiver: %s (%s)",
                    delegate, binder);
            return null;
        }
    }

    /**
     * Null stays null. A mapped action gets the prefix on top of its mapped value, so
     * "android.intent.action.PACKAGE_ADDED" becomes
     * "__CloneMaster__.__CloneMaster__.com.qihoo.safe.clonemaster.core.PACKAGE_ADDED". Any other
     * action gets a single prefix unless it already starts with one.
     */
    public static String toCloneAction(String action) {
        if (action == null) {
            return action;
        }
        if (actionMapping.containsKey(action)) {
            return "__CloneMaster__." + actionMapping.get(action);
        }
        if (!action.startsWith("__CloneMaster__.")) {
            action = "__CloneMaster__." + action;
        }
        return action;
    }

    /**
     * The inverse of toCloneAction: it strips one prefix, which leaves the table value for a
     * mapped action, and then maps that value back to its key. An unmapped "__CloneMaster__.foo"
     * comes back as "foo".
     */
    public static String fromCloneAction(String action) {
        if (action == null) {
            return action;
        }
        if (action.startsWith("__CloneMaster__.")) {
            action = action.substring("__CloneMaster__.".length());
        }
        // Reverse lookup by scanning the keys; the five table values are distinct, so the first
        // hit is the only one.
        if (actionMapping.containsValue(action)) {
            for (String key : actionMapping.keySet()) {
                if (actionMapping.get(key).equals(action)) {
                    return key;
                }
            }
        }
        return action;
    }

    /**
     * Calls unregisterReceiver with each live delegate on the object from
     * ServiceManagerHolder.getDefault, then empties the map whether or not each call succeeded.
     */
    public static void unregisterAllReceiver() {
        int count = 0;
        synchronized (delegates) {
            // A snapshot with strong references, so keys cannot drop out of the WeakHashMap during
            // the loop.
            Set<IBinder> binders = new HashSet<>(delegates.keySet());
            for (IBinder binder : binders) {
                ReceiverDelegate delegate = delegates.get(binder).get();
                Object who = ServiceManagerHolder.getDefault.call();
                // Without the service, or once the delegate is gone, it is skipped, but its entry
                // is still cleared below.
                if (who == null || delegate == null) {
                    continue;
                }
                try {
                    MethodInvoker.invokeMethod(who, "unregisterReceiver", delegate);
                    // The count covers only calls that returned without an exception.
                    count++;
                } catch (Exception e) {
                    Logger.error(TAG, "unregisterReceiver exception", e);
                }
            }
            Logger.debug(TAG, "unregisterAllReceiver, count=%d", count);
            delegates.clear();
        }
    }

    /**
     * True on an exact match in systemActions or on any prefix from systemActionPrefixes.
     */
    private static boolean isSystemBroadcast(String action) {
        if (action == null) {
            return false;
        }
        if (systemActions.contains(action)) {
            return true;
        }
        for (String prefix : systemActionPrefixes) {
            if (action.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    public static class ReceiverDelegate extends IIntentReceiver.Stub {

        private IIntentReceiver receiver;
        private IBinder.DeathRecipient deathRecipient;

        private ReceiverDelegate(IIntentReceiver receiver) {
            this.receiver = receiver;
        }

        @Override
        public void performReceive(Intent intent, int resultCode, String data, Bundle extras,
                                   boolean ordered, boolean sticky, int sendingUser) throws RemoteException {
            // Intents wrapped by redirectIntent carry the original, which is delivered together
            // with the wrapper's resultCode, data and extras arguments.
            Intent newIntent = intent.getParcelableExtra(
                    "com.qihoo.safe.clonemaster.core.EXTRA_TARGET_INTENT");
            if (newIntent == null) {
                // Otherwise the same intent object is edited in place and only its action is
                // restored, so "__CloneMaster__.android.intent.action.VIEW" becomes
                // "android.intent.action.VIEW".
                newIntent = intent;
                newIntent.setAction(fromCloneAction(intent.getAction()));
            }
            Logger.debug(TAG, "performReceive: %s -> %s (%s, %s)",
                    intent, newIntent, ReceiverDelegate.this, receiver);
            try {
                Object[] args = new Object[]{newIntent, resultCode, data, extras, ordered, sticky,
                        sendingUser};
                // The types are given explicitly because the boxed arguments alone would not name
                // the primitive int and boolean parameters.
                Class[] types = new Class[]{Intent.class, int.class, String.class, Bundle.class,
                        boolean.class, boolean.class, int.class};
                MethodInvoker.invokeMethod(receiver, "performReceive", args, types);
            } catch (Throwable e) {
                Logger.error(TAG, "performReceive exception: " + newIntent, e);
            }
        }


        /**
         * Set once by getIIntentReceiverDelegate before linkToDeath, and read by
         * removeIIntentReceiverDelegate to unlink the same object.
         */
        private void setDeathRecipient(IBinder.DeathRecipient deathRecipient) {
            this.deathRecipient = deathRecipient;
        }

        private IBinder.DeathRecipient getDeathRecipient() {
            return deathRecipient;
        }
    }

}
