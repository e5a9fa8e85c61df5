/*
 * Callback for consumeAsync, giving the int code and the token of the purchase named in the
 * request.
 */
package com.galvano.platform.billing.pg.google.v1.api;

/**
 * Hears the outcome of BillingClient.consumeAsync, on the main thread.
 */
public interface ConsumeResponseListener {
    void onConsumeResponse(@BillingClient.BillingResponse int responseCode, String purchaseToken);
}
