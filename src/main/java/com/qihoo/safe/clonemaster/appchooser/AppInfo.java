package com.qihoo.safe.clonemaster.appchooser;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.qihoo.safe.clonemaster.analytics.AppAnalytics;

/**
 * One app of a list: a device app, an APK file or a clone. Two entries are equal when they name the
 * same package. The icon is not parcelled.
 */
public class AppInfo implements Parcelable {
    public PackageInfo packageInfo;
    public ApplicationInfo applicationInfo;
    public CharSequence label;
    public Drawable icon;
    /** Path of the APK that a clone is installed from. */
    public String sourceDir;
    public boolean bits64Only;
    public AppAnalytics.InstallSource installSource = AppAnalytics.InstallSource.Unknown;

    public AppInfo() {
    }

    protected AppInfo(Parcel in) {
        packageInfo = in.readParcelable(PackageInfo.class.getClassLoader());
        applicationInfo = packageInfo != null ? packageInfo.applicationInfo : null;
        label = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        sourceDir = in.readString();
        bits64Only = in.readInt() != 0;
        installSource = AppAnalytics.InstallSource.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(packageInfo, flags);
        TextUtils.writeToParcel(label, dest, flags);
        dest.writeString(sourceDir);
        dest.writeInt(bits64Only ? 1 : 0);
        dest.writeString(installSource.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AppInfo> CREATOR = new Creator<AppInfo>() {
        @Override
        public AppInfo createFromParcel(Parcel in) {
            return new AppInfo(in);
        }

        @Override
        public AppInfo[] newArray(int size) {
            return new AppInfo[size];
        }
    };

    private String packageName() {
        return packageInfo != null ? packageInfo.packageName : null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AppInfo) || packageName() == null) return false;
        return packageName().equals(((AppInfo) o).packageName());
    }

    @Override
    public int hashCode() {
        return packageName() != null ? packageName().hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        return "AppInfo[" + packageName() + "," + label + "]";
    }
}
