/*
 * Adds parameter setters and GET or POST entry points on top of Request; both entry points pass
 * the method and callback to Request.send, which adds the client, device and session fields and
 * resolves the URL.
 */
package com.galvano.platform.account.net;

import java.util.Map;

/**
 * An account request whose reply the caller reads as JSON. Without setRequestType it is an API
 * request (sent with the logged-in session).
 */
public class JoypleAppRequest extends Request {

    public JoypleAppRequest(String url) {
        super(url);
    }

    /**
     * Values may be numbers, strings, booleans, JSONArray or JSONObject.
     */
    public void addParameter(String key, Object value) {
        // A repeated key overwrites the earlier value, and since own parameters are merged last,
        // it also overrides a client or session field of the same name.
        parameters.put(key, value);
    }

    /**
     * Replaces all parameters with the map's entries; null leaves none.
     */
    public void setParameter(Map<String, Object> parameter) {
        // Entries are copied into the request's map, so later changes to the caller's map do not
        // reach the request.
        parameters.clear();
        if (parameter != null) {
            parameters.putAll(parameter);
        }
    }

    public void get(JoypleAppResponse response) {
        send(Method.GET, response);
    }

    public void post(JoypleAppResponse response) {
        send(Method.POST, response);
    }
}
