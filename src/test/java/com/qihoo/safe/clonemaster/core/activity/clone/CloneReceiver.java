/*
 * Appends each intent it receives to one static list shared by all instances, so a test can read
 * deliveries back after they happen.
 */
package com.qihoo.safe.clonemaster.core.activity.clone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/** The test clone's receiver: keeps what it received. */
public class CloneReceiver extends BroadcastReceiver {
    public static final List<Intent> received = new ArrayList<Intent>();

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }
}
