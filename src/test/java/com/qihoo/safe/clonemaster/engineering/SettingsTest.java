/*
 * Toggles switches on SettingsActivity and checks that the state lands outside the screen. The
 * don't-disturb switch goes to ProcessRegistry.INSTANCE and the control panel switch to the
 * application's settings. Both switches show the state again on a newly built or recreated
 * activity.
 */
package com.qihoo.safe.clonemaster.engineering;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.qihoo.safe.clonemaster.core.CloneApplication;
import com.qihoo.safe.clonemaster.core.activity.ProcessRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Settings' don't-disturb switch reaches the engine, and the control panel switch persists. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void notDisturbModeIsSetAndReadBackFromTheEngine() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Setting the switch off first fixes the starting state, whatever the screen loaded. Each
        // change is then read straight back from the registry.
        settings.swEnableNotDisturbMode.setChecked(false);
        assertFalse(ProcessRegistry.INSTANCE.isNotDisturbModeEnabled());
        settings.swEnableNotDisturbMode.setChecked(true);
        assertTrue(ProcessRegistry.INSTANCE.isNotDisturbModeEnabled());
        settings.swEnableNotDisturbMode.setChecked(false);
        // The last write before the second screen is off, so the new screen must show the switch
        // unchecked.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertFalse(again.swEnableNotDisturbMode.isChecked());
    }

    @Test
    public void autoControlPanelFlagPersists() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        assertFalse(controller.get().swShowAutoControlPanel.isChecked());
        controller.get().swShowAutoControlPanel.setChecked(true);
        // recreate rebuilds the activity, so the checked state must come back from stored
        // settings.
        controller.recreate();
        assertTrue(controller.get().swShowAutoControlPanel.isChecked());
        assertTrue(CloneApplication.getInstance().getSettings().isAutoControlPanelEnabled());
    }
}
