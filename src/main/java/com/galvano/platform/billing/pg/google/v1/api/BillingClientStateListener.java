/*
 * Callback for connection setup, giving the result as an int code, and for a lost connection.
 */
package com.galvano.platform.billing.pg.google.v1.api;

/**
 * Hears the outcome of BillingClient.startConnection, on the main thread.
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(@BillingClient.BillingResponse int responseCode);

    void onBillingServiceDisconnected();
}
