/*
 * Stand-in for Google Play Billing Library 2.x com.android.billingclient.api.BillingClientStateListener
 * (shrunk name f). Called on the main thread.
 */
package com.android.billingclient.api;

public interface f {
    void onBillingSetupFinished(h billingResult);

    void onBillingServiceDisconnected();
}
