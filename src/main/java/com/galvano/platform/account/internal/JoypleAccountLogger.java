/*
 * Writes account-layer debug and error lines to the Android log under one tag, gated by one shared
 * flag that setLogLevel sets; both printers format with Locale.US so numbers look the same
 * whatever the device locale.
 */
package com.galvano.platform.account.internal;

import android.util.Log;

import com.galvano.platform.common.log.LogLevel;

import java.util.Locale;

/**
 * Logger of the account layer, the twin of common.log.JoypleLogger under its own tag. Nothing
 * prints unless the level was set to DEBUG; Joyple.initialize copies the common logger's level.
 */
public class JoypleAccountLogger {

    private static final String TAG = "[JoypleAccountLog]";

    /**
     * Starts true, so calls made before setLogLevel print nothing; volatile lets a level change on
     * one thread reach loggers on others.
     */
    private static volatile boolean DISABLED = true;

    public static void setLogLevel(LogLevel logLevel) {
        // Any level other than DEBUG, null included, turns output off.
        DISABLED = logLevel != LogLevel.DEBUG;
    }

    public static void d(final String format, Object... args) {
        // The format string is only expanded when enabled, so a disabled call costs no formatting.
        if (!DISABLED)
            Log.d(TAG, String.format(Locale.US, format, args));
    }

    public static void e(final Throwable t, final String format, Object... args) {
        if (!DISABLED)
            Log.e(TAG, String.format(Locale.US, format, args), t);
    }
}
