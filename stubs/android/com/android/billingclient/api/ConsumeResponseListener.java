/*
 * Stand-in for Google Play Billing Library 2.x com.android.billingclient.api.ConsumeResponseListener.
 * Called on the main thread.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
