/*
 * Robolectric tests of analytics side effects, observed through ShadowLog messages, the pending
 * job list and the package_source shared preferences.
 */
package com.qihoo.safe.clonemaster.analytics;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * Does a substring match over every message ShadowLog holds for the tag.
     */
    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the analytics stand-in got the event within 5 s (some are sent off the main thread). */
    public static boolean eventSent(String name) throws InterruptedException {
        // Polls up to 100 times with 50 ms sleeps, about 5 s in all, then checks once more; the
        // trailing space stops "poke" from matching "poker".
        for (int i = 0; i < 100 && !logged("FirebaseAnalytics", "event " + name + " "); i++) {
            Thread.sleep(50);
        }
        return logged("FirebaseAnalytics", "event " + name + " ");
    }

    @Test
    public void startSchedulesThePokeJobWhoseRunReachesTheAnalytics() {
        Context context = RuntimeEnvironment.getApplication();
        // Job id 1 must already be pending; otherwise job is null and the next line throws.
        JobInfo job = ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1);
        assertEquals(PokeJobService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic() && job.isPersisted());

        // Clearing first means the checks below see only what the job run logged.
        ShadowLog.clear();
        Robolectric.setupService(PokeJobService.class).onStartJob(null);
        // Checked once rather than polled with eventSent, so both lines must be logged before
        // onStartJob returns.
        assertTrue(logged("FirebaseAnalytics", "event poke"));
        assertTrue(logged("GoogleAnalytics", "poke"));
    }

    @Test
    public void uninstallForgetsTheInstallSource() {
        Context context = RuntimeEnvironment.getApplication();
        AppAnalytics.INSTANCE.onAppInstalled("com.example.notes", AppAnalytics.InstallSource.AppOthers);
        // The AppOthers source is stored as "app_others" under the package name.
        assertEquals("app_others", context.getSharedPreferences("package_source", Context.MODE_PRIVATE).getString("com.example.notes", null));
        AppAnalytics.INSTANCE.onAppUninstalled("com.example.notes");
        assertTrue(!context.getSharedPreferences("package_source", Context.MODE_PRIVATE).contains("com.example.notes"));
    }
}
