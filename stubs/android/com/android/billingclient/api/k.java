/*
 * Stand-in for Google Play Billing Library 2.x com.android.billingclient.api.ConsumeResponseListener
 * (shrunk name k). Called on the main thread.
 */
package com.android.billingclient.api;

public interface k {
    void onConsumeResponse(h billingResult, String purchaseToken);
}
