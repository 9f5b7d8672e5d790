/*
 * Static logging helpers that send every message to the Android log under one fixed tag. Each
 * level method formats the message with MessageFormat only when arguments are given, then calls
 * the matching Log method. markTime and logElapsed share one timestamp so that logElapsed can
 * report how long a piece of work took and on which thread it ran.
 */
package unnamed;

import android.os.Looper;
import android.util.Log;

import java.text.MessageFormat;

public class AppLog {

    private static String logTag = "com.free.music";

    public static boolean debugEnabled = false;

    /**
     * Start of the interval that logElapsed measures. It stays 0 until markTime or logElapsed sets
     * it, so a first logElapsed without markTime measures from 0.
     */
    private static long lastTimestamp = 0L;

    public static void markTime() {
        lastTimestamp = System.currentTimeMillis();
    }

    public static void logElapsed(String msg) {
        long elapsedTime = (System.currentTimeMillis() - lastTimestamp);
        String logMsg;
        boolean isUiThread = (Looper.myLooper() == Looper.getMainLooper());
        String tag = (isUiThread ? "-UI Thread- " : "-Non UI Thread- ");
        // Intervals over one second are shown in seconds, e.g. 1500 ms prints as 1.5 seconds,
        // while exactly 1000 ms still prints as 1000 milliseconds.
        if (elapsedTime > 1000) {
            logMsg = tag + msg + ": " + ((float) elapsedTime / 1000) + " seconds.";
        } else {
            logMsg = tag + msg + ": " + elapsedTime + " milliseconds.";
        }
        // Intervals measured on the main thread are logged at warn level so they stand out; other
        // threads log at info.
        if (isUiThread) {
            Log.w(logTag, logMsg);
        } else {
            Log.i(logTag, logMsg);
        }
        // Resets the start so that consecutive calls each log the time since the previous one.
        lastTimestamp = System.currentTimeMillis();
    }

    public static void info(String msg, Object... args) {
        // Without arguments the message is logged as is, so braces in it are not treated as
        // placeholders.
        if (args != null && args.length > 0)
            msg = formatMessage(msg, args);
        Log.i(logTag, msg);
    }

    public static void warn(String msg, Object... args) {
        if (args != null && args.length > 0)
            msg = formatMessage(msg, args);
        Log.w(logTag, msg);
    }

    public static void errorWithoutThrowable(String msg, Object... args) {
        error(msg, null, args);
    }

    /**
     * Format arguments come after the Throwable; a null Throwable logs the message alone.
     */
    public static void error(String msg, Throwable t, Object... args) {
        if (args != null && args.length > 0) msg = formatMessage(msg, args);
        if (t != null)
            Log.e(logTag, msg, t);
        else
            Log.e(logTag, msg);
    }

    public static void debug(String msg, Object... args) {
        if (args != null && args.length > 0)
            msg = formatMessage(msg, args);
        Log.d(logTag, msg);
    }

    public static void verbose(String msg, Object... args) {
        if (args != null && args.length > 0)
            msg = formatMessage(msg, args);
        Log.v(logTag, msg);
    }

    /**
     * Fills MessageFormat placeholders such as {0}. If formatting throws, the unformatted message
     * is returned, and the error is logged only when debugEnabled is set.
     */
    private static String formatMessage(String msg, Object... args) {
        try {
            msg = MessageFormat.format(msg, args);
        } catch (Throwable t) {
            logException(t);
        }
        return msg;
    }

    public static void logException(Throwable e) {
        if (AppLog.debugEnabled) {
            Log.e(logTag, "Exception: ", e);
        }
    }
}
