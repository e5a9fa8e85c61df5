/*
 * Wraps one login-service entry and reads each field from the wrapped JSON on every call, so a
 * missing key gives its default rather than an error.
 */
package com.galvano.platform.account.model;

import com.galvano.platform.account.model.common.JoypleObject;

import org.json.JSONObject;

/**
 * One entry of the profile's "services": a login service the account has, e.g.
 * {"service_type":"joyple","service_id":"a@b.c","is_connected":1}.
 */
public class JoypleService extends JoypleObject {

    public JoypleService(JSONObject json) {
        super(json);
    }

    /**
     * "guest", "joyple", "facebook", "google", "sign_in_with_apple", …
     */
    public String getServiceType() {
        // optString returns "" when "service_type" is absent, never null.
        return getInnerJSONObject().optString("service_type");
    }

    /**
     * The account id at that service; the email address for "joyple".
     */
    public String getServiceId() {
        return getInnerJSONObject().optString("service_id");
    }

    /**
     * 1 when the service is linked, 0 otherwise.
     */
    public int isConnected() {
        // optInt returns 0 when the key is absent or not numeric, so a missing flag reads as not
        // linked.
        return getInnerJSONObject().optInt("is_connected");
    }
}
