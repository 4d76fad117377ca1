/*
 * Checks two paths for a clone's broadcasts. First, a broadcast the clone sends goes out on a
 * redirected action that matches a clone receiver's redirected filter, and it carries the original
 * intent as an extra. Second, the don't-disturb switch kept by ProcessRegistry decides whether
 * PendingIntentStubReceiver forwards a PendingIntent's target at all. sentPings narrows
 * Robolectric's record of sent broadcasts to those on PING's redirected action, so both tests read
 * only what the engine sent for PING.
 */
package com.qihoo.safe.clonemaster.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.qihoo.safe.clonemaster.core.broadcast.BroadcastRedirector;
import com.qihoo.safe.clonemaster.core.stub.PendingIntentStubReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** A clone's broadcasts and broadcast PendingIntents, and the don't-disturb switch over the latter. */
@RunWith(RobolectricTestRunner.class)
public class CloneBroadcastTest {
    private static final String PING = "com.example.clone.PING";
    /**
     * Extra key under which the engine carries the clone's own intent inside the intent it
     * actually sends.
     */
    private static final String EXTRA_TARGET_INTENT = "com.qihoo.safe.clonemaster.core.EXTRA_TARGET_INTENT";

    private final Context context = RuntimeEnvironment.getApplication();

    /** The broadcasts sent on the redirected action of PING. */
    private List<Intent> sentPings() {
        List<Intent> sent = new ArrayList<Intent>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Counts only broadcasts on the redirected form of PING; one sent on plain PING would
            // not be counted.
            if (BroadcastRedirector.toCloneAction(PING).equals(intent.getAction())) {
                sent.add(intent);
            }
        }
        return sent;
    }

    @Test
    public void cloneBroadcastGoesOutOnTheActionItsReceiverIsRegisteredFor() {
        // A clone's receiver is registered with its filter's actions redirected (as the hook does).
        IntentFilter filter = new IntentFilter(PING);
        BroadcastRedirector.redirectIntentFilter(filter);

        // The extra n=7 goes in with the clone's intent and is checked later on the copy wrapped
        // in the sent broadcast.
        ProcessRegistry.INSTANCE.sendBroadcastAsUser(context, new Intent(PING).putExtra("n", 7), 0);

        Intent sent = sentPings().get(0);
        // IntentFilter.match returns a negative code when nothing matches, so >= 0 means the
        // redirected filter accepts what was sent.
        assertTrue(filter.match(context.getContentResolver(), sent, false, "test") >= 0);
        Intent original = sent.getParcelableExtra(EXTRA_TARGET_INTENT);
        assertEquals(PING, original.getAction());
        assertEquals(7, original.getIntExtra("n", 0));
    }

    @Test
    public void notDisturbModeIsKeptByTheEngineAndHoldsBackPendingIntents() {
        Intent pendingIntent = new Intent().putExtra(EXTRA_TARGET_INTENT, new Intent(PING));

        ProcessRegistry.INSTANCE.enableNotDisturbMode(true);
        assertTrue(ProcessRegistry.INSTANCE.isNotDisturbModeEnabled());
        // With the mode on, the stub receiver forwards nothing, so no PING broadcast is recorded.
        new PendingIntentStubReceiver().onReceive(context, pendingIntent);
        assertTrue(sentPings().isEmpty());

        ProcessRegistry.INSTANCE.enableNotDisturbMode(false);
        assertFalse(ProcessRegistry.INSTANCE.isNotDisturbModeEnabled());
        new PendingIntentStubReceiver().onReceive(context, pendingIntent);
        // With the mode off, the same PendingIntent yields exactly one broadcast, still wrapping
        // the PING target.
        assertEquals(1, sentPings().size());
        assertEquals(PING, sentPings().get(0).<Intent>getParcelableExtra(EXTRA_TARGET_INTENT).getAction());
    }
}
