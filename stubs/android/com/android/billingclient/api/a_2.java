/*
 * Stand-in for Google Play Billing Library 2.x com.android.billingclient.api.AcknowledgePurchaseParams
 * (shrunk name a, shown as a_2). c() is newBuilder(); the builder a_2.a_3 has a(String)
 * setPurchaseToken, b(String) setDeveloperPayload and a() build.
 */
package com.android.billingclient.api;

public class a_2 {
    private String mPurchaseToken;
    private String mDeveloperPayload;

    public static a_3 c() {
        return new a_3();
    }

    String purchaseToken() {
        return mPurchaseToken;
    }

    String developerPayload() {
        return mDeveloperPayload;
    }

    public static class a_3 {
        private String mPurchaseToken;
        private String mDeveloperPayload;

        public a_3 a(String purchaseToken) {
            mPurchaseToken = purchaseToken;
            return this;
        }

        public a_3 b(String developerPayload) {
            mDeveloperPayload = developerPayload;
            return this;
        }

        public a_2 a() {
            a_2 params = new a_2();
            params.mPurchaseToken = mPurchaseToken;
            params.mDeveloperPayload = mDeveloperPayload;
            return params;
        }
    }
}
