/*
 * Keeps the JSON object a model was built from; every model accessor reads through
 * getInnerJSONObject, and toString prints that same JSON.
 */
package com.galvano.platform.account.model.common;

import org.json.JSONObject;

/**
 * Base of the account models: each one wraps the JSON object the server sent for it and reads
 * its fields from there.
 */
public class JoypleObject {

    private final JSONObject innerJSONObject;

    public JoypleObject(JSONObject json) {
        // A null argument becomes an empty object, so getInnerJSONObject never returns null and
        // accessors fall back to their defaults.
        innerJSONObject = (json == null) ? new JSONObject() : json;
    }

    /**
     * The JSON object as the server sent it.
     */
    public JSONObject getInnerJSONObject() {
        // The stored object itself is returned, so a change made through it is seen by every later
        // accessor call.
        return innerJSONObject;
    }

    @Override
    public String toString() {
        return innerJSONObject.toString();
    }
}
