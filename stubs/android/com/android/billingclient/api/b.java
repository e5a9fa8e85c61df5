/*
 * Stand-in for Google Play Billing Library 2.x
 * com.android.billingclient.api.AcknowledgePurchaseResponseListener (shrunk name b). Called on the
 * main thread.
 */
package com.android.billingclient.api;

public interface b {
    void onAcknowledgePurchaseResponse(h billingResult);
}
