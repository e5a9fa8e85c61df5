/*
 * Stand-in for Google Play Billing Library 2.x com.android.billingclient.api.ConsumeParams (shrunk
 * name j). c() is newBuilder(); the builder j.a_2 has a(String) setPurchaseToken and a() build.
 */
package com.android.billingclient.api;

public class j {
    private String mPurchaseToken;

    public static a_2 c() {
        return new a_2();
    }

    String purchaseToken() {
        return mPurchaseToken;
    }

    public static class a_2 {
        private String mPurchaseToken;

        public a_2 a(String purchaseToken) {
            mPurchaseToken = purchaseToken;
            return this;
        }

        public j a() {
            j params = new j();
            params.mPurchaseToken = mPurchaseToken;
            return params;
        }
    }
}
