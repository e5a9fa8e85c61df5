/*
 * Wraps the "user_info" object; getUserKey reads "userkey" on each call and returns "" when the
 * key is absent.
 */
package com.galvano.platform.account.model;

import com.galvano.platform.account.model.common.JoypleObject;

import org.json.JSONObject;

/**
 * The "user_info" part of the profile.
 */
public class JoypleUser extends JoypleObject {

    public JoypleUser(JSONObject json) {
        super(json);
    }

    public String getUserKey() {
        return getInnerJSONObject().optString("userkey");
    }
}
