/*
 * Holds a key and a value fixed at construction; both are stored as given, so either may be null.
 */
package com.galvano.platform.common.log.collection;

/**
 * One extra key and value added to an error log record under data.error_extra.
 */
public class ExtraLogInfo {
    private final String mKey;
    private final Object mValue;

    public ExtraLogInfo(String key, Object value) {
        mKey = key;
        mValue = value;
    }

    public String getKey() {
        return mKey;
    }

    public Object getValue() {
        return mValue;
    }
}
