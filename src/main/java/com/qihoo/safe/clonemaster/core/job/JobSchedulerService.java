/*
 * Keeps the clone jobs in a table keyed by job id and mirrors each one into the host's
 * JobScheduler, writing the whole table to a parcel file after every change. Scheduling copies the
 * clone's JobInfo through a Parcel, points the copy at the stub service and records the original
 * only when the host accepts it. Reads and cancels are limited to the calling clone's package,
 * which is found from the binder caller's pid. init must run before getInstance or getBinder,
 * which return null until then. JobStubService reads the table through getJobRecord and
 * onJobStarted.
 */
package com.qihoo.safe.clonemaster.core.job;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Binder;
import android.os.Build;
import android.os.Parcel;
import android.os.Process;

import com.qihoo.safe.clonemaster.core.activity.PluginActivityManager;
import com.qihoo.safe.clonemaster.core.activity.ProcessRecord;
import com.qihoo.safe.clonemaster.core.broadcast.Logger;
import com.qihoo.safe.clonemaster.core.core.PluginEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mirror.android.app.job.JobInfoMirror;

/**
 * The engine's JobScheduler for clones, run in the server process. A clone's job is handed to the
 * host's JobScheduler with JobStubService in place of the clone's service; JobStubService runs the
 * clone's service when the job is due. All clones share the host uid, so job ids are shared too, as
 * they are between the apps of one uid. Records are saved in PluginEnvironment.getJobRecordFile().
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class JobSchedulerService extends IJobScheduler.JobSchedulerStub {
	private static final String TAG = JobSchedulerService.class.getSimpleName();
	private static JobSchedulerService instance;

	static class JobRecord {
		final String packageName;
		final int userId;
		final JobInfo job;

		JobRecord(String packageName, int userId, JobInfo job) {
			this.packageName = packageName;
			this.userId = userId;
			this.job = job;
		}
	}

	private final Context context;
	private final JobScheduler hostScheduler;
	/**
	 * A LinkedHashMap keeps the records in the order they were first scheduled, so save writes
	 * them and load reads them back in that order. Callers lock on this map before reading or
	 * changing it.
	 */
	private final Map<Integer, JobRecord> jobs = new LinkedHashMap<>();

	private JobSchedulerService(Context context) {
		this.context = context;
		hostScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
	}

	public static void init(Context context) {
		instance = new JobSchedulerService(context);
		instance.load();
	}

	public static JobSchedulerService getBinder() {
		return instance;
	}

	public static JobSchedulerService getInstance() {
		return instance;
	}

	@Override
	public int schedule(JobInfo job) {
		// The job is credited to the package named in its service component, with user 0 and no
		// tag.
		return scheduleAsPackage(job, job.getService().getPackageName(), 0, null);
	}

	@Override
	public int scheduleAsPackage(JobInfo job, String packageName, int userId, String tag) {
		// Writing the job out and reading it back gives a second JobInfo, so changing the service
		// on hostJob leaves job, which is stored and later bound by JobStubService, pointing at
		// the clone's own service.
		Parcel parcel = Parcel.obtain();
		JobInfo hostJob;
		try {
			job.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			hostJob = JobInfo.CREATOR.createFromParcel(parcel);
		} finally {
			parcel.recycle();
		}
		// Only the service is replaced; the job id stays the same, and the stub uses that id to
		// find this record when the host runs the job.
		JobInfoMirror.service.set(hostJob, new ComponentName(context, JobStubService.class));
		int result = hostScheduler.schedule(hostJob);
		Logger.debug(TAG, "schedule %s of %s (%s): %d", job, packageName, tag, result);
		// A refused job leaves the table unchanged, and the host's result is returned to the
		// caller as it is. Scheduling an id that is already in the table replaces the earlier
		// record.
		if (result == JobScheduler.RESULT_SUCCESS) {
			synchronized (jobs) {
				jobs.put(job.getId(), new JobRecord(packageName, userId, job));
				save();
			}
		}
		return result;
	}

	@Override
	public void cancel(int jobId) {
		String caller = callerPackage();
		synchronized (jobs) {
			JobRecord record = jobs.get(jobId);
			// A null caller matches any record; that is the host's own process or a pid with no
			// process record.
			if (record != null && (caller == null || caller.equals(record.packageName))) {
				remove(jobId);
			}
		}
	}

	@Override
	public void cancelAll() {
		// When the host itself calls, the caller is null, so every job is cancelled.
		cancelPackageJobs(callerPackage());
	}

	@Override
	public List<JobInfo> getAllPendingJobs() {
		String caller = callerPackage();
		List<JobInfo> list = new ArrayList<>();
		synchronized (jobs) {
			for (JobRecord record : jobs.values()) {
				if (caller == null || caller.equals(record.packageName)) {
					list.add(record.job);
				}
			}
		}
		return list;
	}

	@Override
	public JobInfo getPendingJob(int jobId) {
		String caller = callerPackage();
		synchronized (jobs) {
			JobRecord record = jobs.get(jobId);
			return record != null && (caller == null || caller.equals(record.packageName)) ? record.job : null;
		}
	}

	/**
	 * Cancels every job of a package, or every job when packageName is null.
	 */
	public void cancelPackageJobs(String packageName) {
		synchronized (jobs) {
			// The loop runs over a copy because remove deletes entries from the map during
			// iteration, which would otherwise throw ConcurrentModificationException.
			for (JobRecord record : new ArrayList<>(jobs.values())) {
				if (packageName == null || packageName.equals(record.packageName)) {
					remove(record.job.getId());
				}
			}
		}
	}

	JobRecord getJobRecord(int jobId) {
		synchronized (jobs) {
			return jobs.get(jobId);
		}
	}

	/**
	 * Called when a job starts: the host drops a job without periodic runs once it runs, so the record goes too.
	 */
	void onJobStarted(int jobId) {
		synchronized (jobs) {
			JobRecord record = jobs.get(jobId);
			if (record != null && !record.job.isPeriodic()) {
				jobs.remove(jobId);
				save();
			}
		}
	}

	/**
	 * Callers must hold the jobs lock. The same id is also cancelled in the host, because each
	 * record matches the host job with that id.
	 */
	private void remove(int jobId) {
		jobs.remove(jobId);
		hostScheduler.cancel(jobId);
		save();
	}

	/**
	 * The clone package of the calling process, or null when the host itself calls.
	 */
	private String callerPackage() {
		int pid = Binder.getCallingPid();
		// A pid equal to our own means the call did not come from another process, for example a
		// direct call from within the server.
		if (pid == Process.myPid()) {
			return null;
		}
		ProcessRecord record = PluginActivityManager.getInstance().getProcess(pid);
		return record != null ? record.packageName : null;
	}

	private void load() {
		File file = PluginEnvironment.getJobRecordFile();
		if (!file.exists()) {
			return;
		}
		// The host's pending ids are gathered first so that records whose host job no longer
		// exists are dropped below.
		Set<Integer> hostIds = new HashSet<>();
		for (JobInfo job : hostScheduler.getAllPendingJobs()) {
			hostIds.add(job.getId());
		}
		Parcel parcel = Parcel.obtain();
		try (FileInputStream in = new FileInputStream(file)) {
			byte[] bytes = new byte[(int) file.length()];
			int read = 0;
			int n;
			while (read < bytes.length && (n = in.read(bytes, read, bytes.length - read)) > 0) {
				read += n;
			}
			parcel.unmarshall(bytes, 0, read);
			parcel.setDataPosition(0);
			// The layout must match save: a count, then the package, user id and parcelled JobInfo
			// of each record.
			int count = parcel.readInt();
			for (int i = 0; i < count; i++) {
				String packageName = parcel.readString();
				int userId = parcel.readInt();
				JobInfo job = JobInfo.CREATOR.createFromParcel(parcel);
				// A job the host no longer holds (not persisted across a reboot) is dropped.
				if (hostIds.contains(job.getId())) {
					jobs.put(job.getId(), new JobRecord(packageName, userId, job));
				}
			}
		} catch (Exception e) {
			// A corrupt or cut-off file stops the load, but records read before the error stay in
			// the table.
			Logger.error(TAG, "load jobs", e);
		} finally {
			parcel.recycle();
		}
	}

	private void save() {
		File file = PluginEnvironment.getJobRecordFile();
		Parcel parcel = Parcel.obtain();
		try {
			parcel.writeInt(jobs.size());
			for (JobRecord record : jobs.values()) {
				parcel.writeString(record.packageName);
				parcel.writeInt(record.userId);
				record.job.writeToParcel(parcel, 0);
			}
			// The parent directory is created on the first save, and each save overwrites the
			// whole file.
			file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(parcel.marshall());
			}
		} catch (Exception e) {
			Logger.error(TAG, "save jobs", e);
		} finally {
			parcel.recycle();
		}
	}
}
