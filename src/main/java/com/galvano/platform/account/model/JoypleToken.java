/*
 * Reads both tokens from the wrapped authorization reply on each call; a missing token reads as ""
 * rather than null, so emptiness marks its absence.
 */
package com.galvano.platform.account.model;

import com.galvano.platform.account.model.common.JoypleObject;

import org.json.JSONObject;

/**
 * Tokens issued by the authorization endpoints: {"access_token":"…","refresh_token":"…"}.
 */
public class JoypleToken extends JoypleObject {

    public JoypleToken(JSONObject json) {
        super(json);
    }

    public String getAccessToken() {
        return getInnerJSONObject().optString("access_token");
    }

    public String getRefreshToken() {
        return getInnerJSONObject().optString("refresh_token");
    }
}
