/*
 * Wraps a list so it can travel as one Parcelable. The list is written with writeList and read
 * back into a new ArrayList.
 */
package com.qihoo.safe.clonemaster.core.activity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of parcelables (the clones' running services) as one binder reply.
 */
public class ServiceInfoList<T extends Parcelable> implements Parcelable {
    private final List<T> list;

    public ServiceInfoList(List<T> list) {
        // The list passed in is kept as is, not copied, so later changes to it show in toList and
        // in what gets written.
        this.list = list;
    }

    @SuppressWarnings("unchecked")
    protected ServiceInfoList(Parcel in) {
        list = new ArrayList<T>();
        // readList rebuilds each element with this class's loader, so element types must be
        // loadable from it.
        in.readList(list, ServiceInfoList.class.getClassLoader());
    }

    public List<T> toList() {
        return list;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(list);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ServiceInfoList> CREATOR = new Creator<ServiceInfoList>() {
        @Override
        public ServiceInfoList createFromParcel(Parcel in) {
            return new ServiceInfoList(in);
        }

        @Override
        public ServiceInfoList[] newArray(int size) {
            return new ServiceInfoList[size];
        }
    };
}
