/*
 * Wraps one game entry and adds no accessors, so callers read its fields from the wrapped JSON.
 */
package com.galvano.platform.account.model;

import com.galvano.platform.account.model.common.JoypleObject;

import org.json.JSONObject;

/**
 * One entry of the profile's "games".
 */
public class JoypleGame extends JoypleObject {

    public JoypleGame(JSONObject json) {
        super(json);
    }
}
