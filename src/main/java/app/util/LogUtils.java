package app.util;

import android.util.Log;

/** Log helpers used across the app: one level-tagged line, an error line, or an error with its exception. */
public final class LogUtils {

    private LogUtils() {}

    public static void log(int level, String tag, String message) {
        Log.println(level, tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void logException(String tag, String message, Throwable e) {
        Log.e(tag, message, e);
    }
}
