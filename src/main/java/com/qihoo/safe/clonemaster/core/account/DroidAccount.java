/*
 * Holds one account's stored state for a user id and carries it across process boundaries as a
 * Parcelable. The state covers name, previous name, type, password, auth tokens, user data and
 * last authentication time. The Parcel constructor reads fields in exactly the order writeToParcel
 * writes them. Both maps travel as a count followed by alternating key and value strings, so a
 * field added on one side must be added at the same position on the other.
 */
package com.qihoo.safe.clonemaster.core.account;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class DroidAccount implements Parcelable {
    /**
     * CREATOR is what the Parcel framework calls to rebuild instances; both helper methods only
     * delegate to the constructor and to array allocation.
     */
    public static final Parcelable.Creator<DroidAccount> CREATOR = new Creator<DroidAccount>() {
        @Override
        public DroidAccount createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public DroidAccount[] newArray(int size) {
            return createArray(size);
        }

        public DroidAccount readFromParcel(Parcel in) {
            return new DroidAccount(in);
        }

        public DroidAccount[] createArray(int size) {
            return new DroidAccount[size];
        }
    };
    public int userId;
    public String name;
    public String previousName;
    public String type;
    public Map<String, String> authTokens;
    public String password;
    public long lastAuthenticatedTime;
    public Map<String, String> userDatas;

    /**
     * Copies only name and type from the platform Account, leaving previousName and password null
     * and lastAuthenticatedTime 0. Both maps start empty, which writeToParcel relies on because it
     * calls size() on them.
     */
    public DroidAccount(int userId, Account account) {
        this.userId = userId;
        this.name = account.name;
        this.type = account.type;
        authTokens = new HashMap<>();
        userDatas = new HashMap<>();
    }

    public DroidAccount(Parcel in) {
        userId = in.readInt();
        name = in.readString();
        previousName = in.readString();
        type = in.readString();
        password = in.readString();
        lastAuthenticatedTime = in.readLong();
        // Example: authTokens holding {"t":"v"} is written as 1, "t", "v". Here n=1 sizes the map
        // and one key/value pair is read back.
        int n = in.readInt();
        authTokens = new HashMap<>(n);
        for (int i = 0; i < n; ++i) {
            String key = in.readString();
            String value = in.readString();
            authTokens.put(key, value);
        }
        n = in.readInt();
        userDatas = new HashMap<>(n);
        for (int i = 0; i < n; ++i) {
            String key = in.readString();
            String value = in.readString();
            userDatas.put(key, value);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(userId);
        dest.writeString(name);
        dest.writeString(previousName);
        dest.writeString(type);
        dest.writeString(password);
        dest.writeLong(lastAuthenticatedTime);
        dest.writeInt(authTokens.size());
        for (Map.Entry<String, String> entry : authTokens.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
        dest.writeInt(userDatas.size());
        for (Map.Entry<String, String> entry : userDatas.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }

    @Override
    public String toString() {
        return "DroidAccount{" +
                "userId=" + userId +
                ", name='" + name + '\'' +
                ", previousName='" + previousName + '\'' +
                ", type='" + type + '\'' +
                ", password='" + password + '\'' +
                ", lastAuthenticatedTime=" + lastAuthenticatedTime +
                ", authTokens=" + authTokens +
                ", userDatas=" + userDatas +
                '}';
    }
}
