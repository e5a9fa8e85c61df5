/*
 * Callback that BillingClient uses for every purchase outcome, whether it came from
 * launchBillingFlow or arrived later from the store.
 */
package com.galvano.platform.billing.pg.google.v1.api;

import java.util.List;

/**
 * Hears the outcome of each purchase flow, and of purchases completed later, on the main thread.
 * The list is null when the code is not OK.
 */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(@BillingClient.BillingResponse int responseCode, List<Purchase> purchases);
}
