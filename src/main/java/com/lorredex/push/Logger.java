/*
 * Gates every log call on one shared threshold: each method compares its own fixed level with the
 * current one by enum order and, when allowed, passes the tag (TAG when null) and String.valueOf
 * of the message to android.util.Log.
 */
package com.lorredex.push;

import android.util.Log;

/**
 * The SDK's logging: forwards to {@link Log} when the message's level is at or above the level
 * set with {@link #setLogLevel(LogLevel)}. Usable before the SDK is initialised.
 */
public final class Logger {

    public static final String TAG = "PushSDK";

    /**
     * Volatile so that a level set on one thread is seen at once by calls on any other thread.
     */
    private static volatile LogLevel level = LogLevel.INFO;

    private Logger() {
    }

    public static void setLogLevel(LogLevel logLevel) {
        // A null level silences all output, since nothing ranks at or above NONE.
        level = logLevel == null ? LogLevel.NONE : logLevel;
    }

    public static void v(String tag, String msg) {
        if (enabled(LogLevel.VERBOSE)) Log.v(tag(tag), String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        if (enabled(LogLevel.DEBUG)) Log.d(tag(tag), String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        if (enabled(LogLevel.INFO)) Log.i(tag(tag), String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        if (enabled(LogLevel.WARN)) Log.w(tag(tag), String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        if (enabled(LogLevel.ERROR)) Log.e(tag(tag), String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable t) {
        if (enabled(LogLevel.ERROR)) Log.e(tag(tag), String.valueOf(msg), t);
    }

    private static boolean enabled(LogLevel messageLevel) {
        // Enum order decides: with WARN set, DEBUG (1) against WARN (3) is negative and dropped,
        // while ERROR (4) against WARN gives 1 and passes.
        return messageLevel.compareTo(level) >= 0;
    }

    private static String tag(String tag) {
        return tag == null ? TAG : tag;
    }
}
