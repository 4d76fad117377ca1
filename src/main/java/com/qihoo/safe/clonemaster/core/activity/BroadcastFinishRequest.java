/*
 * Carries one broadcast's outcome across binder. The host makes it with only the id, and the clone
 * side fills in result code, data, extras and the abort flag. The parcel carries all five fields
 * in one fixed order.
 */
package com.qihoo.safe.clonemaster.core.activity;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A static-receiver broadcast held by the host (its PendingResult, under id) while a clone's receiver
 * runs; the clone hands it back with the receiver's result to finish it.
 */
public class BroadcastFinishRequest implements Parcelable {
    public final int id;
    public int resultCode;
    public String resultData;
    public Bundle resultExtras;
    public boolean abortBroadcast;

    public BroadcastFinishRequest(int id) {
        this.id = id;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so reordering one side
     * without the other shifts every later field. The extras bundle is read with this class's
     * loader so its contents can be unparcelled here.
     */
    protected BroadcastFinishRequest(Parcel in) {
        id = in.readInt();
        resultCode = in.readInt();
        resultData = in.readString();
        resultExtras = in.readBundle(BroadcastFinishRequest.class.getClassLoader());
        // The flag travels as an int: writeToParcel writes 1 or 0, and any nonzero value reads
        // back as true.
        abortBroadcast = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(resultCode);
        dest.writeString(resultData);
        dest.writeBundle(resultExtras);
        dest.writeInt(abortBroadcast ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BroadcastFinishRequest> CREATOR = new Creator<BroadcastFinishRequest>() {
        @Override
        public BroadcastFinishRequest createFromParcel(Parcel in) {
            return new BroadcastFinishRequest(in);
        }

        @Override
        public BroadcastFinishRequest[] newArray(int size) {
            return new BroadcastFinishRequest[size];
        }
    };

    @Override
    public String toString() {
        return "BroadcastFinishRequest{id=" + id + ", resultCode=" + resultCode + ", abort=" + abortBroadcast + '}';
    }
}
