/*
 * Declares the single callback through which an overlay view reports what the user chose, and the
 * kinds of event it can carry.
 */
package com.galvano.platform.account.ui.common;

/**
 * Receives the events of a Galvano overlay view (GalvanoAgreementView).
 */
public interface GalvanoViewEventListener {

    enum GalvanoViewEvent {
        /**
         * The user agreed to the terms shown by the view.
         */
        SUCCESS_AGREEMENT
    }

    /**
     * Called on the UI thread.
     */
    void onReceiveEvent(GalvanoViewEvent event);
}
