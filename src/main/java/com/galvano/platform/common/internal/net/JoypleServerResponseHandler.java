/*
 * Sits between the network layer and callers. onResponse and onFailure are its two entry points,
 * and both lead to deliver, which logs the result and posts it.
 */
package com.galvano.platform.common.internal.net;

import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.JoypleThreadManager;
import com.galvano.platform.common.log.JoypleLogger;

import org.json.JSONObject;

/**
 * Turns the outcome of a request into a JoypleResult and delivers it on the main thread.
 * The server replies with an envelope: {"status":1,"result":{...}} on success, and
 * {"status":0,"error":{"errorCode":-100,"errorType":"..."}} on failure. Success hands the callback
 * the inner result object; failure hands it the server's code and type unchanged, since callers
 * branch on those codes. A transport or parse failure gives code -500.
 */
public class JoypleServerResponseHandler {
    /**
     * Also used for a failure envelope that has no error object, so callers cannot tell that case
     * apart from a transport failure by its code.
     */
    public static final int NETWORK_ERROR_CODE = -500;

    private final String mLogTag;
    private final JoypleResultCallback<JSONObject> mCallback;

    /**
     * The tag only marks log lines. The callback may be null when the caller needs no answer.
     */
    public JoypleServerResponseHandler(String logTag, JoypleResultCallback<JSONObject> callback) {
        mLogTag = logTag;
        mCallback = callback;
    }

    /**
     * Called with the parsed reply envelope. A non-zero status is success.
     */
    public void onResponse(JSONObject envelope) {
        JoypleResult<JSONObject> result;
        // A missing or non-numeric status reads as 0 and takes the failure path. For example,
        // {"status":1} with no result gives success with an empty object.
        if (envelope.optInt("status") != 0) {
            JSONObject content = envelope.optJSONObject("result");
            result = JoypleResult.getSuccessResult(content != null ? content : new JSONObject());
        } else {
            JSONObject error = envelope.optJSONObject("error");
            if (error == null) {
                result = JoypleResult.getFailResult(NETWORK_ERROR_CODE, "INVALID_RESPONSE");
            } else {
                // A missing errorCode becomes 0 and a missing errorType an empty string, so
                // {"status":0,"error":{}} gives a failure with code 0.
                result = JoypleResult.getFailResult(error.optInt("errorCode"), error.optString("errorType"));
            }
        }
        deliver(result);
    }

    /**
     * Called when the request could not be sent or its reply could not be read.
     */
    public void onFailure(Exception e) {
        // The message is the exception's toString, or the text null when no exception is passed.
        deliver(JoypleResult.<JSONObject>getFailResult(NETWORK_ERROR_CODE, String.valueOf(e)));
    }

    private void deliver(final JoypleResult<JSONObject> result) {
        // Every result is logged, even when no callback waits for it.
        JoypleLogger.d(mLogTag + " : " + result);
        if (mCallback == null) {
            return;
        }
        // The callback is handed to the main-thread executor instead of being called here, so it
        // runs on the main thread.
        JoypleThreadManager.getInstance().mainThread().execute(new Runnable() {
            @Override
            public void run() {
                mCallback.onResult(result);
            }
        });
    }
}
