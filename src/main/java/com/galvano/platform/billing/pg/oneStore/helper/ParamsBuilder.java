/*
 * Collects key/value pairs and joins them, in insertion order, into one parameter string.
 */
package com.galvano.platform.billing.pg.oneStore.helper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a payment parameter string "key=value&key=value" in the order the pairs were put.
 */
public class ParamsBuilder {
    private final Map<String, String> mParams = new LinkedHashMap<>();

    public ParamsBuilder() {
    }

    public ParamsBuilder put(String key, String value) {
        // Putting a key again replaces its value but keeps the key's first position.
        mParams.put(key, value);
        return this;
    }

    public String build() {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : mParams.entrySet()) {
            if (builder.length() > 0) {
                builder.append("&");
            }
            // Keys and values are joined as given. For example, put(a,1) then put(b,x) builds
            // a=1&b=x, and no pairs build an empty string.
            builder.append(entry.getKey()).append("=").append(entry.getValue());
        }
        return builder.toString();
    }
}
