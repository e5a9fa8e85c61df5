/*
 * Wraps one device entry and adds no accessors, so callers read its fields from the wrapped JSON.
 */
package com.galvano.platform.account.model;

import com.galvano.platform.account.model.common.JoypleObject;

import org.json.JSONObject;

/**
 * One entry of the profile's "devices".
 */
public class JoypleDevice extends JoypleObject {

    public JoypleDevice(JSONObject json) {
        super(json);
    }
}
