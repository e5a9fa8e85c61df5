/*
 * Callback pair for GalvanoEvent: success carries JSON data, and failure carries an error code and
 * message.
 */
package com.galvano.platform.common;

import org.json.JSONObject;

/**
 * Receives the success or failure of a GalvanoEvent.
 */
public interface GalvanoEventReceiver {
    void onSuccessEvent(GalvanoEvent event, JSONObject json);

    void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage);
}
