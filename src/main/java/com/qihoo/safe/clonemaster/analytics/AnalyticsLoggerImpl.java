package com.qihoo.safe.clonemaster.analytics;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Crash-report logger kept on this device: it keeps the last messages and the properties, and
 * writes them to the log with each exception.
 */
public class AnalyticsLoggerImpl implements AnalyticsLogger {
    private static final String TAG = "CrashReport";
    private static final int MAX_MESSAGES = 64;

    private final LinkedList<String> messages = new LinkedList<>();
    private final Map<String, String> properties = new LinkedHashMap<>();

    @Override
    public void init(Context context) {
        setProperty("host", context.getPackageName());
    }

    @Override
    public synchronized void logMessage(String message) {
        messages.add(message);
        if (messages.size() > MAX_MESSAGES) {
            messages.removeFirst();
        }
    }

    @Override
    public synchronized void setProperty(String key, String value) {
        properties.put(key, value);
    }

    @Override
    public synchronized void logException(Throwable throwable) {
        StringBuilder report = new StringBuilder();
        for (Map.Entry<String, String> e : properties.entrySet()) {
            report.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        }
        for (String message : messages) {
            report.append(message).append('\n');
        }
        Log.e(TAG, report.toString(), throwable);
    }
}
