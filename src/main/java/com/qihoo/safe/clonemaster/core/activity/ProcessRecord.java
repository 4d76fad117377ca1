/*
 * The server-side record of one virtual process. The constructor sets the identity and puts the
 * main package into packages. The parcel copies identity, pid, user, active flag and package set
 * in one fixed order. A copy read from a parcel therefore has client, appThread and attachTimeout
 * null and killDone false.
 */
package com.qihoo.safe.clonemaster.core.activity;

import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

import com.qihoo.safe.clonemaster.core.bootstrap.IClient;

import java.util.HashSet;
import java.util.Set;

/**
 * One virtual process of the clones: a stub process slot (virtualId, 0 = GMS) running one or more
 * packages. Only the identity fields travel over binder; client, appThread and attachTimeout stay in
 * the server.
 */
public class ProcessRecord implements Parcelable {
    public String packageName;
    public String processName;
    public int uid;
    public int pid;
    public int userId;
    public int virtualId;
    public boolean active;
    public final Set<String> packages = new HashSet<String>();

    /**
     * transient affects only Java serialization. What keeps these three off binder is that
     * writeToParcel never writes them.
     */
    transient IClient client;
    transient IInterface appThread;
    transient Runnable attachTimeout;
    /**
     * volatile so a value set on one thread is seen by threads that read it without a lock.
     */
    volatile boolean killDone;

    /**
     * pid, userId and active keep their defaults (0, 0, false) until callers set them. vpid
     * becomes the slot number used in the stub class names.
     */
    public ProcessRecord(String packageName, String processName, int uid, int vpid) {
        this.packageName = packageName;
        this.processName = processName;
        this.uid = uid;
        this.virtualId = vpid;
        packages.add(packageName);
    }

    protected ProcessRecord(Parcel in) {
        packageName = in.readString();
        processName = in.readString();
        uid = in.readInt();
        pid = in.readInt();
        userId = in.readInt();
        virtualId = in.readInt();
        active = in.readInt() != 0;
        // createStringArray reads back what writeStringArray wrote. The set drops duplicates and
        // keeps no order, so packages may print in any order.
        for (String pkg : in.createStringArray()) {
            packages.add(pkg);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(processName);
        dest.writeInt(uid);
        dest.writeInt(pid);
        dest.writeInt(userId);
        dest.writeInt(virtualId);
        dest.writeInt(active ? 1 : 0);
        dest.writeStringArray(packages.toArray(new String[0]));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ProcessRecord> CREATOR = new Creator<ProcessRecord>() {
        @Override
        public ProcessRecord createFromParcel(Parcel in) {
            return new ProcessRecord(in);
        }

        @Override
        public ProcessRecord[] newArray(int size) {
            return new ProcessRecord[size];
        }
    };

    public String getPackageName() {
        return packageName;
    }

    /** One line for crash reports: the process, its slot and ids, and the packages it runs. */
    public String dump() {
        // The slot is padded to two digits, so virtualId 5 prints as P05, the same suffix the stub
        // classes use.
        return String.format("P%02d %s pid=%d uid=%d user=%d active=%b packages=%s", virtualId, processName,
                pid, uid, userId, active, packages);
    }

    @Override
    public String toString() {
        return "ProcessRecord{" + dump() + '}';
    }
}
