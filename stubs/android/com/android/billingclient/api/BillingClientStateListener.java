/*
 * Stand-in for Google Play Billing Library 2.x com.android.billingclient.api.BillingClientStateListener.
 * Called on the main thread.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
