/*
 * Callback for querySkuDetailsAsync. The list is null when no list came back, and it leaves out
 * listings that could not be read.
 */
package com.galvano.platform.billing.pg.google.v1.api;

import java.util.List;

/**
 * Hears the outcome of BillingClient.querySkuDetailsAsync, on the main thread.
 */
public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(@BillingClient.BillingResponse int responseCode, List<SkuDetails> skuDetailsList);
}
