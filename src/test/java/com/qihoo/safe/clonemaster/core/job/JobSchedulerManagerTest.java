/*
 * Tests JobSchedulerManager, which keeps each clone job it schedules and places a matching job
 * with the same id on the host JobScheduler. Each test clears ServiceHub's binder cache by
 * reflection, then schedules through the manager. It checks the manager's own list and the host
 * scheduler's list after cancel, or after a package kill.
 */
package com.qihoo.safe.clonemaster.core.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import com.qihoo.safe.clonemaster.core.activity.PluginActivityManager;
import com.qihoo.safe.clonemaster.core.service.ServiceHub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class JobSchedulerManagerTest {
    /**
     * The manager is a single instance, so jobs left by one test would show in the next one's
     * lists.
     */
    private final JobSchedulerManager manager = JobSchedulerManager.getInstance();

    private static JobInfo job(int id, String packageName) {
        // The one-minute minimum latency keeps the job pending for the whole test.
        return new JobInfo.Builder(id, new ComponentName(packageName, packageName + ".SyncJob"))
                .setMinimumLatency(60000).build();
    }

    private static JobScheduler host() {
        return (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /** Each test starts a new app, so the binders cached by an earlier one are dropped. */
    @Before
    public void forgetBinders() throws Exception {
        // binderCache is private, so reflection is the only way to empty it between tests.
        Field cache = ServiceHub.class.getDeclaredField("binderCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(ServiceHub.getInstance())).clear();
    }

    @Test
    public void cloneJobIsScheduledOnTheHostListedAndCancelled() {
        // Job 7 belongs to a clone package, not the host.
        assertEquals(JobScheduler.RESULT_SUCCESS, manager.schedule(job(7, "com.example.clone")));

        List<JobInfo> pending = manager.getAllPendingJobs();
        assertEquals(1, pending.size());
        // The manager returns the clone's own service class, not the host's.
        assertEquals("com.example.clone.SyncJob", manager.getPendingJob(7).getService().getClassName());
        // The host runs it through its stand-in JobService.
        JobInfo hostJob = host().getPendingJob(7);
        // The host copy names the host's JobStubService but keeps the clone job's latency.
        assertEquals(JobStubService.class.getName(), hostJob.getService().getClassName());
        assertEquals(60000, hostJob.getMinLatencyMillis());

        // One cancel by id removes the job from both the manager and the host.
        manager.cancel(7);
        assertTrue(manager.getAllPendingJobs().isEmpty());
        assertNull(manager.getPendingJob(7));
        assertNull(host().getPendingJob(7));
    }

    @Test
    public void killingAPackageCancelsOnlyItsJobs() {
        // Jobs 1 and 2 belong to package a and job 3 to package b, so killing a must leave only
        // job 3.
        manager.schedule(job(1, "com.example.a"));
        manager.schedule(job(2, "com.example.a"));
        manager.schedule(job(3, "com.example.b"));

        // The engine's kill of a package (killApplication, served under this name).
        PluginActivityManager.getInstance().killApplication("com.example.a");

        List<JobInfo> pending = manager.getAllPendingJobs();
        assertEquals(1, pending.size());
        assertEquals(3, pending.get(0).getId());
        // The host side drops a's jobs too, leaving one.
        assertEquals(1, host().getAllPendingJobs().size());
    }
}
