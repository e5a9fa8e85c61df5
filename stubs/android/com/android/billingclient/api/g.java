/*
 * Stand-in for Google Play Billing Library 2.x com.android.billingclient.api.BillingFlowParams
 * (shrunk name g). j() is newBuilder(); the builder g.a_2 has a(o) setSkuDetails and a() build.
 */
package com.android.billingclient.api;

public class g {
    private o mSkuDetails;

    public static a_2 j() {
        return new a_2();
    }

    o skuDetails() {
        return mSkuDetails;
    }

    public static class a_2 {
        private o mSkuDetails;

        public a_2 a(o skuDetails) {
            mSkuDetails = skuDetails;
            return this;
        }

        public g a() {
            g params = new g();
            params.mSkuDetails = mSkuDetails;
            return params;
        }
    }
}
