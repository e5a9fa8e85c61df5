/*
 * onComplete is allowed to throw JSONException so an implementation can read the result with
 * org.json's throwing getters and let a malformed result fall through to onError instead of
 * crashing the main thread.
 */
package com.galvano.platform.account.net;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answer of an account request, on the main thread. onComplete gets the "result" object of the
 * server's reply; onError gets every failure, with the server's error (if it sent one) in
 * response.getAPIError(). A JSONException thrown by onComplete is turned into a call of onError.
 */
public abstract class JoypleAppResponse {
    public abstract void onComplete(JSONObject result, Response response) throws JSONException;

    public abstract void onError(Response response);
}
