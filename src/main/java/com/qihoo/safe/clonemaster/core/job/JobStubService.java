/*
 * Binds each due clone job's service for the clone's user and tracks the bindings by job id.
 * onStartJob finds the record, lets JobSchedulerService drop it when the job is not periodic, and
 * binds the clone service through the engine. The Connection calls startJob once the binder
 * arrives. onStopJob calls stopJob and unbinds, and onDestroy unbinds whatever is left.
 */
package com.qihoo.safe.clonemaster.core.job;

import android.annotation.TargetApi;
import android.app.IServiceConnection;
import android.app.job.IJobService;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import com.qihoo.safe.clonemaster.core.activity.PluginActivityManager;
import com.qihoo.safe.clonemaster.core.broadcast.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's JobService that stands for every clone's job (see JobSchedulerService). When the
 * host's job is due it binds the clone's JobService through the engine and hands it the same
 * parameters, so the clone's jobFinished reaches the system directly.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class JobStubService extends JobService {
	private static final String TAG = JobStubService.class.getSimpleName();

	/**
	 * An entry is removed only by onStopJob or onDestroy, so a job the clone finishes on its own
	 * stays here until the service is destroyed.
	 */
	private final Map<Integer, Connection> running = new HashMap<>();

	private class Connection extends IServiceConnection.Stub {
		final JobParameters params;
		final int userId;
		IJobService service;

		Connection(JobParameters params, int userId) {
			this.params = params;
			this.userId = userId;
		}

		@Override
		public void connected(ComponentName name, IBinder binder, boolean dead) throws RemoteException {
			// A missing or dead binder ends the job with reschedule true, so the system tries it
			// again later.
			if (binder == null || dead) {
				jobFinished(params, true);
				return;
			}
			service = IJobService.Stub.asInterface(binder);
			service.startJob(params);
		}
	}

	@Override
	public boolean onStartJob(JobParameters params) {
		JobSchedulerService.JobRecord record = JobSchedulerService.getInstance().getJobRecord(params.getJobId());
		if (record == null) {
			Logger.warn(TAG, "no clone job for %d", params.getJobId());
			// Returning false tells the system no work is pending, so the host job ends right
			// away.
			return false;
		}
		JobSchedulerService.getInstance().onJobStarted(params.getJobId());
		Connection connection = new Connection(params, record.userId);
		Intent intent = new Intent().setComponent(record.job.getService());
		if (PluginActivityManager.getInstance().bindService(intent, null, connection, Context.BIND_AUTO_CREATE, record.userId) <= 0) {
			Logger.warn(TAG, "bind clone job service failed: %s", intent);
			return false;
		}
		running.put(params.getJobId(), connection);
		// Returning true keeps the host job running until the clone calls jobFinished with these
		// same parameters.
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		Connection connection = running.remove(params.getJobId());
		if (connection != null) {
			try {
				if (connection.service != null) {
					connection.service.stopJob(params);
				}
			} catch (RemoteException e) {
				Logger.error(TAG, "stopJob exception", e);
			}
			PluginActivityManager.getInstance().unbindService(connection, connection.userId);
		}
		// Returning false means no reschedule is asked for when the system stops the job.
		return false;
	}

	@Override
	public void onDestroy() {
		for (Connection connection : running.values()) {
			PluginActivityManager.getInstance().unbindService(connection, connection.userId);
		}
		running.clear();
		super.onDestroy();
	}
}
