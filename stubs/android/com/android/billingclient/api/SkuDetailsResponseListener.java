/*
 * Stand-in for Google Play Billing Library 2.x com.android.billingclient.api.SkuDetailsResponseListener.
 * Called on the main thread.
 */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
