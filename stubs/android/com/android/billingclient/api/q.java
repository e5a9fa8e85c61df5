/*
 * Stand-in for Google Play Billing Library 2.x com.android.billingclient.api.SkuDetailsResponseListener
 * (shrunk name q). Called on the main thread.
 */
package com.android.billingclient.api;

import java.util.List;

public interface q {
    void onSkuDetailsResponse(h billingResult, List<o> skuDetailsList);
}
