/*
 * Stand-in for Google Play Billing Library 2.x com.android.billingclient.api.SkuDetailsParams: the
 * products and type that BillingClient.querySkuDetailsAsync asks about.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {
    private String mSkuType;
    private List<String> mSkusList;

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Package-private here, as is getSkusList; both are public in the library.
     */
    String getSkuType() {
        return mSkuType;
    }

    List<String> getSkusList() {
        return mSkusList;
    }

    public static class Builder {
        private String mSkuType;
        private List<String> mSkusList;

        public Builder setSkusList(List<String> skusList) {
            mSkusList = new ArrayList<>(skusList);
            return this;
        }

        public Builder setType(String type) {
            mSkuType = type;
            return this;
        }

        public SkuDetailsParams build() {
            SkuDetailsParams params = new SkuDetailsParams();
            params.mSkuType = mSkuType;
            params.mSkusList = mSkusList;
            return params;
        }
    }
}
