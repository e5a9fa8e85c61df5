/*
 * Stand-in for Google Play Billing Library 2.x com.android.billingclient.api.SkuDetailsParams
 * (shrunk name p). c() is newBuilder(); the builder p.a_2 has a(List) setSkusList, a(String)
 * setType and a() build.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class p {
    private String mSkuType;
    private List<String> mSkusList;

    public static a_2 c() {
        return new a_2();
    }

    String skuType() {
        return mSkuType;
    }

    List<String> skusList() {
        return mSkusList;
    }

    public static class a_2 {
        private String mSkuType;
        private List<String> mSkusList;

        public a_2 a(List<String> skusList) {
            mSkusList = new ArrayList<>(skusList);
            return this;
        }

        public a_2 a(String type) {
            mSkuType = type;
            return this;
        }

        public p a() {
            p params = new p();
            params.mSkuType = mSkuType;
            params.mSkusList = mSkusList;
            return params;
        }
    }
}
