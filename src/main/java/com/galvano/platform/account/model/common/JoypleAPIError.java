/*
 * Models a server error as a wrapped JSON object under errorCode and errorType, either taken from
 * a reply or built by toJSON from a code and a type, so both origins read through the same
 * getters.
 */
package com.galvano.platform.account.model.common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An error as the server reports it in the "error" object of its reply
 * ({"errorCode":-100,"errorType":"UNREGISTERD_USER"}), or as the SDK builds one.
 */
public class JoypleAPIError extends JoypleObject {

    static final String ERROR_CODE_KEY = "errorCode";
    static final String ERROR_TYPE_KEY = "errorType";

    public JoypleAPIError(JSONObject json) {
        super(json);
    }

    public JoypleAPIError(int errorCode, String errorType) {
        super(toJSON(errorCode, errorType));
    }

    private static JSONObject toJSON(int errorCode, String errorType) {
        JSONObject json = new JSONObject();
        try {
            json.put(ERROR_CODE_KEY, errorCode);
            // A null errorType makes put remove the key, so getErrorType then returns "".
            json.put(ERROR_TYPE_KEY, errorType);
        } catch (JSONException e) {
            // put only throws for non-finite numbers and null keys, neither of which occur here.
        }
        return json;
    }

    public int getErrorCode() {
        // optInt returns 0 when errorCode is absent or not numeric, so 0 can also mean no code was
        // sent.
        return getInnerJSONObject().optInt(ERROR_CODE_KEY);
    }

    public String getErrorType() {
        return getInnerJSONObject().optString(ERROR_TYPE_KEY);
    }
}
