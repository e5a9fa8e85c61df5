/*
 * Sends messages to android.util.Log under one fixed tag, behind a process-wide switch. Every
 * method except eWithForce does nothing until setLogLevel(DEBUG) turns output on, and any other
 * level turns it off again. The formatted variants build the text with String.format before
 * logging it.
 */
package com.galvano.platform.common.log;

import android.util.Log;

import java.util.Locale;

public class JoypleLogger {

    private static String TAG = "[JoypleLog]";

    private static LogLevel LOG_LEVEL = LogLevel.RELEASE;

    /**
     * Starts true, so logging is silent by default. It is volatile so that a level change made on
     * one thread is seen by logging calls on other threads.
     */
    private static volatile boolean DISABLED = true;

    public static void d(final String message) {
        if (!DISABLED)
            Log.d(TAG, message);
    }

    /**
     * The message is used as the format string, so a stray percent sign in it can make
     * String.format throw. Locale.US keeps number formatting the same on every device.
     */
    public static void d(final String message, Object... args) {
        if (!DISABLED)
            Log.d(TAG, String.format(Locale.US, message, args));
    }

    public static void e(final String message) {
        if (!DISABLED)
            Log.e(TAG, message);
    }

    public static void e(final String format, Object... args) {
        if (!DISABLED)
            Log.e(TAG, String.format(Locale.US, format, args));
    }

    public static void e(final Throwable t, final String format, Object... args) {
        if (!DISABLED)
            Log.e(TAG, String.format(Locale.US, format, args), t);
    }

    /**
     * Ignores the DISABLED switch, so it is the only way here to emit an error while in release
     * mode.
     */
    public static void eWithForce(String message) {
        Log.e(TAG, message);
    }

    public static LogLevel getLogLevel() {
        return LOG_LEVEL;
    }

    public static void i(final String format, Object... args) {
        if (!DISABLED)
            Log.i(TAG, String.format(Locale.US, format, args));
    }

    public static void setLogLevel(LogLevel logLevel) {
        LOG_LEVEL = logLevel;
        DISABLED = LOG_LEVEL != LogLevel.DEBUG;
    }

    public static void v(final String format, Object... args) {
        if (!DISABLED)
            Log.v(TAG, String.format(Locale.US, format, args));
    }

    public static void w(final String message) {
        if (!DISABLED)
            Log.w(TAG, message);
    }

    public static void w(final String format, Object... args) {
        if (!DISABLED)
            Log.w(TAG, String.format(Locale.US, format, args));
    }

}
