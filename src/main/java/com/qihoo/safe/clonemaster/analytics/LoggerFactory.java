package com.qihoo.safe.clonemaster.analytics;

/**
 * Each call returns a new instance. AppAnalytics.init keeps one.
 */
public class LoggerFactory {
    public static AnalyticsLogger createLogger() {
        return new AnalyticsLoggerImpl();
    }
}
