package com.qihoo.safe.clonemaster.core.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of Parcelable items carried across the package-manager binder. Each item is written with
 * its class name, so the list is read back with the same element types.
 */
public class PluginInfo<T extends Parcelable> implements Parcelable {
    private final List<T> items;

    public PluginInfo(List<T> items) {
        this.items = items;
    }

    @SuppressWarnings("unchecked")
    private PluginInfo(Parcel in) {
        items = new ArrayList<>();
        in.readList(items, PluginInfo.class.getClassLoader());
    }

    public List<T> getItems() {
        return items;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(items);
    }

    public static final Creator<PluginInfo> CREATOR = new Creator<PluginInfo>() {
        @Override
        public PluginInfo createFromParcel(Parcel in) {
            return new PluginInfo(in);
        }

        @Override
        public PluginInfo[] newArray(int size) {
            return new PluginInfo[size];
        }
    };
}
