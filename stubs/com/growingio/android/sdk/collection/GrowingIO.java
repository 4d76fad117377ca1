package com.growingio.android.sdk.collection;

import android.app.Application;
import android.util.Log;

import org.json.JSONObject;

/**
 * Stand-in for the GrowingIO analytics SDK (its SDK and server can't be had here): once started,
 * events are written to logcat under the tag "GrowingIO" instead of being uploaded.
 */
public class GrowingIO {
    private static final String TAG = "GrowingIO";
    private static final GrowingIO INSTANCE = new GrowingIO();
    private Configuration configuration;

    public static GrowingIO startWithConfiguration(Application application, Configuration configuration) {
        INSTANCE.configuration = configuration;
        Log.i(TAG, "started for " + application.getPackageName() + ", channel " + configuration.channel);
        return INSTANCE;
    }

    public static GrowingIO getInstance() {
        return INSTANCE;
    }

    public void track(String eventName, JSONObject properties) {
        if (configuration != null) {
            Log.i(TAG, "track " + eventName + " " + properties);
        }
    }

    /** Records an auto-tracked user action (VdsAgent's hooks). */
    public void autoTrack(String action) {
        if (configuration != null) {
            Log.v(TAG, action);
        }
    }
}
