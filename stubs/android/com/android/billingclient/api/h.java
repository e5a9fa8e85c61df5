/*
 * Stand-in for Google Play Billing Library 2.x com.android.billingclient.api.BillingResult, under
 * the shrunk name h that the code uses. a() is getResponseCode().
 */
package com.android.billingclient.api;

public class h {
    private final int mResponseCode;

    h(int responseCode) {
        mResponseCode = responseCode;
    }

    public int a() {
        return mResponseCode;
    }
}
