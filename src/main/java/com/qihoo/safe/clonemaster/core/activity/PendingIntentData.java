/*
 * A parcelable pair of the creating package's name and the intents behind one PendingIntent. It is
 * written as a string and then a typed array, and it is the value type PendingIntentRecords
 * stores.
 */
package com.qihoo.safe.clonemaster.core.activity;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The clone package that created a PendingIntent and the intents it was made for.
 */
public class PendingIntentData implements Parcelable {
    public String packageName;
    public Intent[] intents;

    public PendingIntentData(String packageName, Intent[] intents) {
        this.packageName = packageName;
        this.intents = intents;
    }

    protected PendingIntentData(Parcel in) {
        packageName = in.readString();
        // createTypedArray mirrors writeTypedArray below: a null array written there comes back
        // null, and each element is rebuilt through Intent.CREATOR.
        intents = in.createTypedArray(Intent.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeTypedArray(intents, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PendingIntentData> CREATOR = new Creator<PendingIntentData>() {
        @Override
        public PendingIntentData createFromParcel(Parcel in) {
            return new PendingIntentData(in);
        }

        @Override
        public PendingIntentData[] newArray(int size) {
            return new PendingIntentData[size];
        }
    };
}
