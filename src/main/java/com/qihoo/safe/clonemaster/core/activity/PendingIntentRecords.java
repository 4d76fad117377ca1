/*
 * A map from each PendingIntent's sender binder to the package and intents behind it. Every method
 * locks this object, so single lookups and package-wide removal never interleave.
 */
package com.qihoo.safe.clonemaster.core.activity;

import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The clones' PendingIntents by their IIntentSender binder.
 */
class PendingIntentRecords {
    private final Map<IBinder, PendingIntentData> records = new HashMap<IBinder, PendingIntentData>();

    synchronized PendingIntentData getRecord(IBinder token) {
        return records.get(token);
    }

    synchronized void putRecord(IBinder token, String packageName, Intent[] intents) {
        records.put(token, new PendingIntentData(packageName, intents));
    }

    synchronized void removeRecord(IBinder token) {
        records.remove(token);
    }

    /**
     * Walks the values with an explicit iterator so entries can be dropped mid-loop without a
     * ConcurrentModificationException. Every record of the package goes, whatever token it is
     * stored under.
     */
    synchronized void removeRecordsForPackage(String packageName) {
        Iterator<PendingIntentData> iterator = records.values().iterator();
        while (iterator.hasNext()) {
            if (packageName.equals(iterator.next().packageName)) {
                iterator.remove();
            }
        }
    }
}
