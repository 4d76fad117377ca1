package com.qihoo.safe.clonemaster.core.hook;

import android.app.job.JobInfo;
import android.content.Context;
import android.content.pm.ParceledListSlice;

import com.qihoo.safe.clonemaster.core.job.JobSchedulerManager;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The "jobscheduler" service of a clone's process: the calls JobSchedulerManager offers go to the
 * engine's JobSchedulerService, every other one to the system as a stub service call. From SDK 34
 * the calls name a namespace first, which the engine does not keep: the job and its id are read
 * from the end.
 */
class JobSchedulerHook extends ServiceHookHelper.ServiceStubHook {
    private static final String[] MANAGER_CALLS = {"schedule", "scheduleAsPackage", "cancel", "cancelAll",
            "cancelAllInNamespace", "getAllPendingJobs", "getAllPendingJobsInNamespace", "getPendingJob"};

    JobSchedulerHook(Context context) {
        super(context);
    }

    @Override
    protected void registerHooks() {
        super.registerHooks();
        ManagerHook hook = new ManagerHook(context);
        for (String name : MANAGER_CALLS) {
            hooks.put(name, hook);
        }
    }

    /** Answers each call with the JobSchedulerManager method of the same job. */
    private static class ManagerHook extends MethodHook {
        private ManagerHook(Context context) {
            super(context);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            JobSchedulerManager manager = JobSchedulerManager.getInstance();
            int n = args == null ? 0 : args.length;
            switch (method.getName()) {
                case "schedule": return manager.schedule((JobInfo) args[n - 1]);
                case "scheduleAsPackage":
                    return manager.scheduleAsPackage((JobInfo) args[n - 4], (String) args[n - 3], (Integer) args[n - 2],
                            (String) args[n - 1]);
                case "cancel":
                    manager.cancel((Integer) args[n - 1]);
                    return null;
                case "cancelAll":
                case "cancelAllInNamespace":
                    manager.cancelAll();
                    return null;
                case "getPendingJob": return manager.getPendingJob((Integer) args[n - 1]);
                case "getAllPendingJobs":
                case "getAllPendingJobsInNamespace":
                    // a List before SDK 28, a ParceledListSlice after, by namespace from SDK 34
                    List<JobInfo> jobs = manager.getAllPendingJobs();
                    if (method.getReturnType() == List.class) {
                        return jobs;
                    }
                    ParceledListSlice<JobInfo> slice = new ParceledListSlice<>(jobs);
                    return method.getReturnType() == Map.class ? Collections.singletonMap(null, slice) : slice;
                default: return super.invoke(receiver, method, args);
            }
        }
    }
}
