/*
 * Checks that CoreService puts a ForegroundService helper into the foreground, then takes the
 * helper's notification id for itself and stops it.
 */
package com.qihoo.safe.clonemaster.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CoreServiceTest {

    @Test
    public void coreServiceStartsForegroundServiceAndTakesOverItsNotification() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<CoreService> core = Robolectric.buildService(CoreService.class).create();
        // START_STICKY asks the system to restart the service after it is killed.
        assertEquals(Service.START_STICKY, core.get().onStartCommand(new Intent(), 0, 1));

        Intent started = shadowOf(app).getNextStartedService();
        // Other services may be started first, so started intents are skipped until the
        // ForegroundService one appears.
        while (started != null && !ForegroundService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService();
        }
        assertEquals(ForegroundService.class.getName(), started.getComponent().getClassName());

        // The helper is created from the recorded intent, as the system would do.
        ForegroundService helper = Robolectric.buildService(ForegroundService.class, started).create().get();
        assertEquals(410385, shadowOf(helper).getLastForegroundNotificationId());

        // One second of looper time lets CoreService's delayed work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(410385, shadowOf(core.get()).getLastForegroundNotificationId());
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(ForegroundService.class.getName(), stopped.getComponent().getClassName());
        // Stopping the helper must not end CoreService's foreground state.
        assertFalse(shadowOf(core.get()).isForegroundStopped());
    }
}
