package com.qihoo.safe.clonemaster.analytics;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * The periodic poke job scheduled by AppAnalytics.init.
 */
public class PokeJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        AppAnalytics.INSTANCE.onPoke();
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
