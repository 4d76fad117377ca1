/*
 * Checks how BroadcastRedirector rewrites broadcasts for clones. Filter actions get a
 * "__CloneMaster__." prefix, sent intents are wrapped with their original kept as an extra, and
 * system package actions map to engine actions and back. Each test puts both ends of one delivery
 * side by side: a filter redirected at registration must match the intent redirected at send time.
 * The last test builds a dispatcher and receiver pair with the field names the redirector swaps,
 * and checks that the delegate it installs unwraps each intent before the real receiver sees it.
 */
package com.qihoo.safe.clonemaster.core.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.IIntentReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BroadcastRedirectorTest {
    private static final String EXTRA_TARGET_INTENT = "com.qihoo.safe.clonemaster.core.EXTRA_TARGET_INTENT";

    @Test
    public void cloneFilterMatchesRedirectedBroadcast() {
        IntentFilter filter = new IntentFilter("com.example.PING");
        filter.addAction("com.google.android.checkin.CHECKIN_COMPLETE");
        filter.addAction("android.intent.action.SCREEN_ON");
        filter.addAction("com.qihoo.safe.clonemaster.core.ACTION_CRASH");

        // Rewrites the filter in place: an ordinary action is replaced by its prefixed form, the
        // checkin action is dropped, and the screen-on and engine crash actions are left
        // unprefixed.
        BroadcastRedirector.redirectIntentFilter(filter);

        assertTrue(filter.hasAction("__CloneMaster__.com.example.PING"));
        assertFalse(filter.hasAction("com.example.PING"));
        assertFalse(filter.hasAction("com.google.android.checkin.CHECKIN_COMPLETE"));
        assertTrue(filter.hasAction("android.intent.action.SCREEN_ON"));
        assertTrue(filter.hasAction("com.qihoo.safe.clonemaster.core.ACTION_CRASH"));

        Intent sent = new Intent("com.example.PING").setPackage("com.example").putExtra("n", 7);
        // The redirected intent loses its package, which moves to EXTRA_PACKAGE, and carries the
        // original intent, extras included, under EXTRA_TARGET_INTENT.
        Intent redirected = BroadcastRedirector.redirectIntent(sent);
        assertTrue(filter.matchAction(redirected.getAction()));
        assertEquals(null, redirected.getPackage());
        assertEquals("com.example", redirected.getStringExtra("com.qihoo.safe.clonemaster.core.EXTRA_PACKAGE"));
        Intent target = redirected.getParcelableExtra(EXTRA_TARGET_INTENT);
        assertEquals(7, target.getIntExtra("n", 0));
        // Redirecting an intent that is already redirected returns that same object, so a second
        // pass cannot prefix or wrap it twice.
        assertSame(redirected, BroadcastRedirector.redirectIntent(redirected));
    }

    @Test
    public void explicitAndPackageActions() {
        ComponentName cn = new ComponentName("com.example", "com.example.Receiver");
        // An explicit intent loses its component, which moves to EXTRA_COMPONENT, and gets one
        // fixed prefixed action in place of its own, here "x".
        Intent redirected = BroadcastRedirector.redirectIntent(new Intent("x").setComponent(cn));
        assertEquals("__CloneMaster__.com.qihoo.safe.clonemaster.core.ACTION_COMPONENT_INTENT", redirected.getAction());
        assertEquals(cn, redirected.getParcelableExtra("com.qihoo.safe.clonemaster.core.EXTRA_COMPONENT"));
        assertEquals(null, redirected.getComponent());

        // PACKAGE_ADDED is first mapped to an engine action and that is prefixed again, hence the
        // doubled prefix; fromCloneAction undoes both steps, and for an ordinary action it strips
        // the single prefix.
        String added = BroadcastRedirector.toCloneAction(Intent.ACTION_PACKAGE_ADDED);
        assertEquals("__CloneMaster__.__CloneMaster__.com.qihoo.safe.clonemaster.core.PACKAGE_ADDED", added);
        assertEquals(Intent.ACTION_PACKAGE_ADDED, BroadcastRedirector.fromCloneAction(added));
        assertEquals("com.example.PING", BroadcastRedirector.fromCloneAction("__CloneMaster__.com.example.PING"));
        assertTrue(BroadcastRedirector.isCloneAction(Intent.ACTION_PACKAGE_REMOVED));
        assertFalse(BroadcastRedirector.isCloneAction("com.example.PING"));

        // the launcher's filter hears the engine's package broadcasts, and only those
        IntentFilter ui = new IntentFilter(added);
        // Each action the filter lists is already in redirected form, so only redirected intents
        // can match it.
        ui.addAction(BroadcastRedirector.toCloneAction(Intent.ACTION_PACKAGE_REMOVED));
        ui.addAction("__CloneMaster__.com.qihoo.safe.clonemaster.core.ACTION_PACKAGE_INSTALLING");
        ui.addDataScheme("package");
        // The filter declares the package scheme, so every intent matched against it must carry a
        // package: uri.
        Uri data = Uri.parse("package://com.example");
        assertTrue(matches(ui, BroadcastRedirector.redirectIntent(new Intent(Intent.ACTION_PACKAGE_REMOVED, data))));
        Intent installing = new Intent("__CloneMaster__.com.qihoo.safe.clonemaster.core.ACTION_PACKAGE_INSTALLING", data);
        // An action already in engine form passes through untouched, the same object coming back.
        assertSame(installing, BroadcastRedirector.redirectIntent(installing));
        assertTrue(matches(ui, installing));
        // The raw system action fails to match, because the filter lists only the redirected
        // forms.
        assertFalse(matches(ui, new Intent(Intent.ACTION_PACKAGE_REMOVED, data)));
    }

    /**
     * IntentFilter.match takes action, type, scheme, data, categories and a log tag; type and
     * categories are null here, and any negative result is a mismatch code, so zero or more means
     * a match.
     */
    private static boolean matches(IntentFilter filter, Intent intent) {
        return filter.match(intent.getAction(), null, intent.getScheme(), intent.getData(), null, "test") >= 0;
    }

    /** Shaped like LoadedApk.ReceiverDispatcher and its InnerReceiver, the fields the redirector swaps. */
    static class Dispatcher {
        /**
         * Set by InnerReceiver's constructor; the redirector replaces it with the delegate it
         * builds.
         */
        IIntentReceiver mIIntentReceiver;
    }

    static class InnerReceiver extends IIntentReceiver.Stub {
        /**
         * The only link from receiver to dispatcher, which is how the dispatcher's field can be
         * found from the receiver alone.
         */
        final WeakReference<Dispatcher> mDispatcher;
        /**
         * Every intent handed on to this receiver, in arrival order.
         */
        final List<Intent> received = new ArrayList<>();

        InnerReceiver(Dispatcher dispatcher) {
            mDispatcher = new WeakReference<>(dispatcher);
            dispatcher.mIIntentReceiver = this;
        }

        @Override
        public void performReceive(Intent intent, int resultCode, String data, Bundle extras,
                                   boolean ordered, boolean sticky, int sendingUser) {
            received.add(intent);
        }
    }

    @Test
    public void wrappedReceiverGetsTheOriginalIntent() throws Throwable {
        Dispatcher dispatcher = new Dispatcher();
        InnerReceiver inner = new InnerReceiver(dispatcher);

        // Building the delegate also installs it into the dispatcher; asking again for the same
        // receiver returns the same delegate, and asking for a delegate of a delegate gives null.
        IIntentReceiver delegate = BroadcastRedirector.getIIntentReceiverDelegate(inner);
        assertNotNull(delegate);
        assertSame(delegate, dispatcher.mIIntentReceiver);
        assertSame(delegate, BroadcastRedirector.getIIntentReceiverDelegate(inner));
        assertEquals(null, BroadcastRedirector.getIIntentReceiverDelegate(delegate));

        Intent original = new Intent("com.example.PING").putExtra("n", 3);
        // The first call passes a wrapped intent, the second a bare prefixed action with nothing
        // wrapped; both reach the inner receiver with the prefix removed, and the first with its
        // extras too.
        delegate.performReceive(BroadcastRedirector.redirectIntent(original), 0, null, null, false, false, 0);
        delegate.performReceive(new Intent("__CloneMaster__.com.example.PONG"), 0, null, null, false, false, 0);

        assertEquals(2, inner.received.size());
        assertEquals("com.example.PING", inner.received.get(0).getAction());
        assertEquals(3, inner.received.get(0).getIntExtra("n", 0));
        assertEquals("com.example.PONG", inner.received.get(1).getAction());
        // Removing the delegate hands back the receiver it wrapped.
        assertSame(inner, BroadcastRedirector.removeIIntentReceiverDelegate((BroadcastRedirector.ReceiverDelegate) delegate));
    }
}
