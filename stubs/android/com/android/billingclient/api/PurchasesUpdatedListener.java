/*
 * Stand-in for Google Play Billing Library 2.x com.android.billingclient.api.PurchasesUpdatedListener.
 * Called on the main thread with the result of a purchase flow, and when a pending purchase
 * completes.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
