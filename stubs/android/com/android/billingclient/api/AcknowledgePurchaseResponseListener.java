/*
 * Stand-in for Google Play Billing Library 2.x
 * com.android.billingclient.api.AcknowledgePurchaseResponseListener. Called on the main thread.
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
