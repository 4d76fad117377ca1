/*
 * Static logging facade used by the classes above. When args are given it formats the message with
 * String.format, appends any stack trace, prefixes the tag and writes to the Android log. It keeps
 * the last 200 formatted lines for getRecentLogs. Output and history depend on
 * DebugFlags.traceEnabled, while info, warn and error also pass the raw template and args to a
 * non-null listener.
 */
package com.qihoo.safe.clonemaster.core.broadcast;

import android.util.Log;

import com.qihoo.safe.clonemaster.core.DebugFlags;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

@SuppressWarnings({"Convert2Diamond", "unused", "ForLoopReplaceableByForEach"})
public class Logger {

    private static final String TAG = Logger.class.getSimpleName();

    private static final boolean enabled = DebugFlags.traceEnabled;
    // Indexed by the Android priority constants, so VERBOSE (2) gives "V" through ASSERT (7) gives
    // "A". Indices 0 and 1 hold placeholders.
    private static final String[] levelTags = {"X", "X", "V", "D", "I", "W", "E", "A"};

    // The formatter and calendar are shared, and formatLogLine only runs inside the
    // synchronized(recentLogs) block in writeLog, which serialises their use.
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
    private static final Calendar calendar = Calendar.getInstance();
    private static String logPrefix = "";
    // Captured once when the class loads, while the thread id is read on each line.
    private static int processId = android.os.Process.myPid();

    private static LogListener listener;
    private static final List<String> recentLogs = new LinkedList<String>() {
        @Override
        public boolean add(String object) {
            return appendLine(object);
        }

        public boolean appendLine(String str) {
            int max = 200;

            // Trims from the head so the list never exceeds max after adding. At size 200, i
            // starts at 0, one line is removed and the new one is appended, giving 200. At size
            // 199 nothing is removed.
            for (int i = size() - max; i >= 0; --i) {
                removeFirst();
            }

            return super.add(str);
        }
    };

    public static void setLogPrefix(String s) {
        // A dot is appended, so "svr" turns the tag "X" into "svr.X".
        logPrefix = s + ".";
    }

    public static void verbose(String tag, String msg, Object... args) {
        verbose(tag, msg, null, args);
    }

    public static void verbose(String tag, String msg, Throwable e, Object... args) {
        writeLog(Log.VERBOSE, tag, msg, args, e);
    }

    public static void debug(String tag, String msg, Object... args) {
        debug(tag, msg, null, args);
    }

    public static void debug(String tag, String msg, Throwable e, Object... args) {
        writeLog(Log.DEBUG, tag, msg, args, e);
    }

    public static void info(String tag, String msg, Object... args) {
        info(tag, msg, null, args);
    }

    // The listener is called even when logging is disabled. verbose and debug never reach it.
    public static void info(String tag, String msg, Throwable e, Object... args) {
        writeLog(Log.INFO, tag, msg, args, e);
        if (listener != null) {
            listener.onLog(Log.INFO, tag, msg, e, args);
        }
    }

    public static void warn(String tag, String msg, Object... args) {
        warn(tag, msg, null, args);
    }

    public static void warn(String tag, String msg, Throwable e, Object... args) {
        writeLog(Log.WARN, tag, msg, args, e);
        if (listener != null) {
            listener.onLog(Log.WARN, tag, msg, e, args);
        }
    }

    public static void warn(String tag, Throwable e) {
        warn(tag, "Log.warn", e, new Object[0]);
    }

    public static void error(String tag, String msg, Object... args) {
        error(tag, msg, null, args);
    }

    public static void error(String tag, String msg, Throwable e, Object... args) {
        writeLog(Log.ERROR, tag, msg, args, e);
        if (listener != null) {
            listener.onLog(Log.ERROR, tag, msg, e, args);
        }
    }

    public static String[] getRecentLogs() {
        synchronized (recentLogs) {
            String[] ret = new String[recentLogs.size()];
            return recentLogs.toArray(ret);
        }
    }

    private static void writeLog(int priority, String tag, String format, Object[] args, Throwable e) {
        if (!enabled) return;

        String msg;
        // Formatting happens only when args are present, so a message such as "100%" with no args
        // is printed unchanged.
        if (args != null && args.length > 0) {
            msg = String.format(format, args);
        } else {
            msg = format;
        }

        if (e != null) {
            msg += '\n';
            msg += Log.getStackTraceString(e);
        }

        tag = logPrefix + tag;
        Log.println(priority, tag, msg);
        synchronized (recentLogs) {
            recentLogs.add(formatLogLine(priority, tag, msg));
        }
    }

    private static String formatLogLine(int priority, String tag, String msg) {
        calendar.setTimeInMillis(System.currentTimeMillis());
        String s = timeFormat.format(calendar.getTime());
        s += " " + processId + "-" + android.os.Process.myTid();

        // For example, DEBUG priority and tag "svr.X" give "... D/svr.X: msg" after the time and
        // the pid-tid pair.
        s += " " + levelTags[priority] + '/' + tag + ": " + msg;
        return s;
    }

    static {
        Log.i(TAG, "Log enable: " + enabled);
    }

    public interface LogListener {

        void onLog(int logLevel, String tag, String template, Throwable throwable, Object... messages);
    }
}
