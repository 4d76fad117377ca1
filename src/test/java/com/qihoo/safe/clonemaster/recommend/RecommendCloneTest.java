/*
 * Checks under Robolectric that pressing done on the recommend screen clones the app it
 * preselects. The test gives Clones a temporary folder and com.whatsapp, records the package as
 * added in DeviceApps and waits for it to appear, then calls Clones.serverProcess(). It then
 * builds RecommendActivity, waits until its done button is enabled, clicks it and waits for a
 * clone of com.whatsapp. Clones.restore() runs after every test.
 */
package com.qihoo.safe.clonemaster.recommend;

import android.widget.Button;

import com.qihoo.safe.clonemaster.R;
import com.qihoo.safe.clonemaster.installer.DeviceApps;
import com.qihoo.safe.clonemaster.launcher.Clones;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RecommendCloneTest {
    /**
     * The folder is created fresh for each test and deleted after it, so the root passed to
     * Clones.onDevice never holds files from an earlier run.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Runs even when the test fails, so what the Clones calls set up here is undone before the
     * next test.
     */
    @After
    public void restoreProcess() throws Exception {
        Clones.restore();
    }

    @Test
    public void doneClonesThePreselectedApp() throws Exception {
        Clones.onDevice(folder.getRoot(), "com.whatsapp");
        DeviceApps.added("com.whatsapp");
        DeviceApps.waitForDeviceApps("com.whatsapp");
        Clones.serverProcess();
        final Button done = (Button) Robolectric.buildActivity(RecommendActivity.class).setup().get().findViewById(R.id.done);
        // Polls until done is enabled, so the click comes only after the activity has reached the
        // state that enables it.
        DeviceApps.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return done.isEnabled();
            }
        });
        done.performClick();
        Clones.waitForClone("com.whatsapp");
    }
}
