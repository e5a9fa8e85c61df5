/*
 * Turns a raw reply into one immutable outcome: fromEnvelope decides success or server error from
 * "status", fromFailure covers transport and parse failures, and isSuccess rests only on whether
 * an exception is set. Request and JoypleMultipartRequest create it, and Request.deliver reads it.
 */
package com.galvano.platform.account.net;

import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.model.common.JoypleAPIError;

import org.json.JSONObject;

/**
 * Outcome of an account request. The server replies with an envelope:
 * {"status":1,"result":{…}} on success and {"status":0,"error":{"errorCode":…,"errorType":"…"}}
 * on failure. A failure carries an exception; getAPIError() is the server's error, or null when
 * the server sent none (no connection, unreadable reply).
 */
public class Response {

    private final int responseCode;
    private final JSONObject result;
    private final JoypleAPIError apiError;
    private final JoypleException exception;

    private Response(int responseCode, JSONObject result, JoypleAPIError apiError, JoypleException exception) {
        this.responseCode = responseCode;
        this.result = result;
        this.apiError = apiError;
        this.exception = exception;
    }

    /**
     * Reads a reply envelope. A non-zero status is success.
     */
    static Response fromEnvelope(int responseCode, JSONObject envelope) {
        // optInt gives 0 when "status" is missing or not numeric, so such an envelope fails; any
        // non-zero number, -1 or 2 as well as 1, counts as success.
        if (envelope.optInt("status") != 0) {
            JSONObject result = envelope.optJSONObject("result");
            // A success without a "result" object gets an empty one, so onComplete never receives
            // null.
            return new Response(responseCode, result != null ? result : new JSONObject(), null, null);
        }

        JSONObject error = envelope.optJSONObject("error");
        if (error == null) {
            // Status 0 with no "error" object still fails, with INVALID_RESPONSE as its message
            // and no API error.
            return fromFailure(responseCode, "INVALID_RESPONSE");
        }
        JoypleAPIError apiError = new JoypleAPIError(error);
        // The error type becomes the exception's message and the exception also carries the API
        // error, so callers can reach the code from either.
        JoypleException exception = new JoypleException(apiError.getErrorType());
        exception.setAPIError(apiError);
        return new Response(responseCode, null, apiError, exception);
    }

    /**
     * A failure without an error from the server.
     */
    static Response fromFailure(int responseCode, String message) {
        return new Response(responseCode, null, null, new JoypleException(message));
    }

    boolean isSuccess() {
        // Every failure path sets an exception and every success sets a non-null result, so a true
        // here means getResult is non-null.
        return exception == null;
    }

    JSONObject getResult() {
        return result;
    }

    /**
     * HTTP status of the reply; 0 when the transport did not report one.
     */
    public int getResponseCode() {
        return responseCode;
    }

    public JoypleAPIError getAPIError() {
        return apiError;
    }

    /**
     * Non-null exactly when the request failed.
     */
    public JoypleException getException() {
        return exception;
    }
}
