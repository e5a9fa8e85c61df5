/*
 * Holds a purchase as the store's JSON and signature, which callers can verify and parse
 * themselves. BillingClient creates it, and PurchasesResult pairs a list of them with a code for
 * queryPurchases.
 */
package com.galvano.platform.billing.pg.google.v1.api;

import java.util.List;

/**
 * One purchase as the store reports it: its JSON and the store's signature of that JSON.
 */
public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;

    /**
     * Package-private, so only BillingClient builds purchases, from the library's original JSON
     * and signature.
     */
    Purchase(String jsonPurchaseInfo, String signature) {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        // Prints only the JSON and leaves the signature out.
        return "Purchase. Json: " + mOriginalJson;
    }

    /**
     * Answer of BillingClient.queryPurchases. The list is null when the code is not OK.
     */
    public static class PurchasesResult {
        private final int mResponseCode;
        private final List<Purchase> mPurchaseList;

        PurchasesResult(int responseCode, List<Purchase> purchaseList) {
            mResponseCode = responseCode;
            mPurchaseList = purchaseList;
        }

        @BillingClient.BillingResponse
        public int getResponseCode() {
            return mResponseCode;
        }

        public List<Purchase> getPurchasesList() {
            return mPurchaseList;
        }
    }
}
