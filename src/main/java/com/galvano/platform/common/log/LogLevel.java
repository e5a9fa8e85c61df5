/*
 * Holds two logging modes and maps integer codes to them: 1 gives DEBUG, while 2 and every other
 * value fall back to RELEASE.
 */
package com.galvano.platform.common.log;

public enum LogLevel {
    DEBUG,
    RELEASE;

    public static LogLevel valueOf(int value) {

        LogLevel logLevel;

        switch (value) {
            case 1:
                logLevel = DEBUG;
                break;
            case 2:
                logLevel = RELEASE;
                break;
            default:
                logLevel = RELEASE;
                break;
        }

        return logLevel;

    }
}
