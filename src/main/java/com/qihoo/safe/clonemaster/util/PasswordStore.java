package com.qihoo.safe.clonemaster.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the gesture password and the security question answer ("GesturePassword",
 * "SecurityQuestion") in a preferences file of their own, so that clear() removes exactly them.
 */
public class PasswordStore {
    private final SharedPreferences prefs;

    private PasswordStore(Context context) {
        prefs = context.getSharedPreferences("password_store", Context.MODE_PRIVATE);
    }

    /** Every instance reads the same file, whichever context it is given. */
    public static PasswordStore getInstance(Context context) {
        return new PasswordStore(context.getApplicationContext());
    }

    /** Returns null when the key was never set or was cleared. */
    public String get(String key) {
        return prefs.getString(key, null);
    }

    public void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void clear() {
        prefs.edit().clear().apply();
    }
}
