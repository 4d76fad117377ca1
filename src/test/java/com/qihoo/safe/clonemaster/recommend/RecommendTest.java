/*
 * Tests the recommend screen on a first launch with three installed apps. Before each test, the
 * apps are installed, the test waits until DeviceApps reports all three, then the activity is set
 * up and the test waits until done is enabled. One test checks that two apps are preselected and
 * that done finishes with RESULT_OK and clears the "first_launch" preference. The other checks
 * that pausing without done finishes the activity and leaves the flag unchanged.
 */
package com.qihoo.safe.clonemaster.recommend;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.widget.Button;

import com.qihoo.safe.clonemaster.R;
import com.qihoo.safe.clonemaster.installer.DeviceApps;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecommendTest {
    /**
     * Kept so a test can drive later lifecycle steps, such as pause(), on the same activity the
     * setup built.
     */
    private ActivityController<RecommendActivity> controller;
    private Button done;

    @Before
    public void open() throws Exception {
        // Three apps, of which the first test expects exactly two to be preselected, so one of
        // them must stay unselected.
        DeviceApps.install("com.whatsapp", "Chat", 0);
        DeviceApps.install("com.king.candycrushsaga", "Candy", 0);
        DeviceApps.install("com.example.notes", "Notes", 0);
        // Waiting here means the activity, built on the next line, already sees all three apps
        // when it loads its list.
        DeviceApps.waitForDeviceApps("com.whatsapp", "com.king.candycrushsaga", "com.example.notes");
        controller = Robolectric.buildActivity(RecommendActivity.class).setup();
        done = (Button) controller.get().findViewById(R.id.done);
        DeviceApps.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return done.isEnabled();
            }
        });
    }

    @Test
    public void socialAndGameAppsArePreselectedAndDoneEndsTheFirstLaunch() {
        RecommendActivity activity = controller.get();
        // The label must be the add_to_clone_master format filled with 2, the number of
        // preselected apps; one app too many or too few changes the text and fails the test.
        assertEquals(String.format(activity.getString(R.string.add_to_clone_master), 2), done.getText().toString());
        done.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The read defaults to true, so only a stored false passes; a key never written would look
        // like a first launch still pending.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("first_launch", true));
    }

    @Test
    public void leavingWithoutDoneOffersThemAgainNextTime() {
        // Pausing without pressing done must by itself finish the activity.
        controller.pause();
        assertTrue(controller.get().isFinishing());
        // With the default of true, this passes whether the key was never written or was written
        // as true; either way the screen is offered again on the next launch.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(controller.get()).getBoolean("first_launch", true));
    }
}
