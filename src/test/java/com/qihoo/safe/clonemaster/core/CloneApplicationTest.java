/*
 * Robolectric tests of the application class. One test drives lifecycle dispatch by hand and
 * checks both the registered callbacks and the tracked top activity. The other checks that the
 * auto control panel flag is stored in the clone_settings preferences rather than held only by the
 * Settings object.
 */
package com.qihoo.safe.clonemaster.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CloneApplicationTest {

    @Test
    public void cloneActivityEventsReachCallbacksAndTopActivity() {
        CloneApplication app = CloneApplication.getInstance();
        // The runner creates the manifest's application, so getInstance must return that same
        // object.
        assertSame(RuntimeEnvironment.getApplication(), app);
        final List<String> events = new ArrayList<>();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { events.add("created"); }
            public void onActivityStarted(Activity a) { events.add("started"); }
            public void onActivityResumed(Activity a) { events.add("resumed"); }
            public void onActivityPaused(Activity a) { events.add("paused"); }
            public void onActivityStopped(Activity a) { events.add("stopped"); }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { events.add("destroyed"); }
        });
        // The activities are built but not driven through a lifecycle, so only the dispatch calls
        // below produce events.
        Activity first = Robolectric.buildActivity(Activity.class).get();
        Activity second = Robolectric.buildActivity(Activity.class).get();

        app.dispatchActivityCreated(first, null);
        app.dispatchActivityResumed(first);
        assertSame(first, app.getTopActivity());
        app.dispatchActivityPaused(first);
        // second is created but never resumed, yet it is expected to become the top once first is
        // destroyed.
        app.dispatchActivityCreated(second, null);
        app.dispatchActivityDestroyed(first);
        assertSame(second, app.getTopActivity());
        app.dispatchActivityDestroyed(second);
        // With both activities destroyed, no top activity remains.
        assertNull(app.getTopActivity());
        // There are no started or stopped entries, because those callbacks are never dispatched.
        assertEquals(Arrays.asList("created", "resumed", "paused", "created", "destroyed", "destroyed"), events);
    }

    @Test
    public void autoControlPanelFlagOutlivesTheSettingsObject() {
        CloneApplication app = CloneApplication.getInstance();
        app.getSettings().setAutoControlPanelEnabled(true);
        // A new Settings over the same preferences file sees true only if the setter wrote the
        // flag to the preferences.
        CloneApplication.Settings reread = new CloneApplication.Settings(
                app.getSharedPreferences("clone_settings", Context.MODE_PRIVATE));
        assertTrue(reread.isAutoControlPanelEnabled());
    }
}
