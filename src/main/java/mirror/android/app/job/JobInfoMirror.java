/*
 * Binds the service field of android.app.job.JobInfo, read or written on a given JobInfo.
 */
package mirror.android.app.job;

import android.content.ComponentName;

import mirror.RefClass;
import mirror.RefObject;

public class JobInfoMirror {
    public static Class<?> TYPE = RefClass.load(JobInfoMirror.class, "android.app.job.JobInfo");
    public static RefObject<ComponentName> service;
}
