/*
 * Stand-in for Google Play Billing Library 2.x com.android.billingclient.api.BillingResult: the
 * response code of one call, a BillingClient.BillingResponseCode.
 */
package com.android.billingclient.api;

public class BillingResult {
    /**
     * Holds only the response code; the library's BillingResult also has a debug message.
     */
    private final int mResponseCode;

    BillingResult(int responseCode) {
        mResponseCode = responseCode;
    }

    public int getResponseCode() {
        return mResponseCode;
    }
}
