package com.qihoo.safe.clonemaster.analytics;

import android.content.Context;

/**
 * Sink for crash messages, properties and exceptions. init runs first.
 */
public interface AnalyticsLogger {
    void init(Context context);

    void logMessage(String message);

    void setProperty(String key, String value);

    void logException(Throwable throwable);
}
