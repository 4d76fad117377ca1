package com.qihoo.safe.clonemaster.util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * App-wide boolean preferences, kept in the default preferences file so that activity, base and
 * application contexts all read the same values.
 */
public class PrefUtils {

    public static boolean getBooleanPref(Context context, String key, boolean def) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, def);
    }

    public static void setBooleanPref(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }
}
