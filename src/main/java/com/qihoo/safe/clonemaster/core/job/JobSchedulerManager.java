/*
 * Wraps the job scheduler Binder interface in a process-wide singleton that asks ServiceHub for
 * the IJobScheduler, using the host context, on every call instead of caching it. Each wrapper
 * forwards to that service and turns a RemoteException into a log entry plus a default result: 0
 * for the scheduling calls, null for the queries and nothing for the cancels.
 */
package com.qihoo.safe.clonemaster.core.job;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.os.Build;
import android.os.RemoteException;

import com.qihoo.safe.clonemaster.core.broadcast.Logger;
import com.qihoo.safe.clonemaster.core.install.PackageManagerHelper;
import com.qihoo.safe.clonemaster.core.service.ServiceHub;

import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class JobSchedulerManager {
	private static final String TAG = JobSchedulerManager.class.getSimpleName();
	private final static JobSchedulerManager instance = new JobSchedulerManager();

	/**
	 * Not cached: every wrapper method calls this, so each call asks ServiceHub again.
	 */
	public IJobScheduler getService() {
		return ServiceHub.getInstance().getJobScheduler(PackageManagerHelper
				.getInstance().getHostContext());
	}

	public static JobSchedulerManager getInstance() {
		return instance;
	}

	public int schedule(JobInfo job) {
		// 0 is returned when the remote call fails, so callers cannot tell that case apart from a
		// service that itself returned 0.
		int ret = 0;
		try {
			ret = getService().schedule(job);
		} catch (RemoteException e) {
			Logger.error(TAG, "schedule exception", e);
		}
		return ret;
	}

	public int scheduleAsPackage(JobInfo job, String packageName, int userId, String tag) {
		int ret = 0;
		try {
			ret = getService().scheduleAsPackage(job, packageName, userId, tag);
		} catch (RemoteException e) {
			Logger.error(TAG, "scheduleAsPackage exception", e);
		}
		return ret;
	}

	public List<JobInfo> getAllPendingJobs() {
		// Stays null if the remote call throws, so callers must handle null as well as an empty
		// list.
		List<JobInfo> ret = null;
		try {
			ret = getService().getAllPendingJobs();
		} catch (RemoteException e) {
			Logger.error(TAG, "getAllPendingJobs exception", e);
		}
		return ret;
	}

	public JobInfo getPendingJob(int jobId) {
		JobInfo ret = null;
		try {
			ret = getService().getPendingJob(jobId);
		} catch (RemoteException e) {
			Logger.error(TAG, "getPendingJob exception", e);
		}
		return ret;
	}

	public void cancelAll() {
		try {
			getService().cancelAll();
		} catch (RemoteException e) {
			Logger.error(TAG, "cancelAll exception", e);
		}

	}

	public void cancel(int jobId) {
		try {
			getService().cancel(jobId);
		} catch (RemoteException e) {
			Logger.error(TAG, "cancel exception", e);
		}

	}
}
