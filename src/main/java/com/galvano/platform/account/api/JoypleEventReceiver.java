/*
 * Callback pair for account events: the reply JSON on success, the code and message on failure.
 */
package com.galvano.platform.account.api;

import org.json.JSONObject;

/**
 * Receives the success or failure of a JoypleEvent.
 */
public interface JoypleEventReceiver {
    void onSuccessEvent(JoypleEvent event, JSONObject json);

    void onFailedEvent(JoypleEvent event, int errorCode, String errorMessage);
}
