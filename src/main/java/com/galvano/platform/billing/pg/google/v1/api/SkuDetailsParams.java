/*
 * Immutable request that querySkuDetailsAsync copies into the library's own parameters. It is
 * built only through the Builder.
 */
package com.galvano.platform.billing.pg.google.v1.api;

import java.util.ArrayList;
import java.util.List;

/**
 * The products and type that BillingClient.querySkuDetailsAsync asks about.
 */
public class SkuDetailsParams {
    private List<String> mSkusList;
    private String mSkuType;

    public static Builder newBuilder() {
        return new Builder();
    }

    List<String> getSkusList() {
        return mSkusList;
    }

    String getSkuType() {
        return mSkuType;
    }

    public static class Builder {
        private List<String> mSkusList;
        private String mSkuType;

        private Builder() {
        }

        public Builder setSkusList(List<String> skusList) {
            // Copies the caller's list, so later changes to that list do not affect the request. A
            // null list throws NullPointerException from the ArrayList constructor.
            mSkusList = new ArrayList<>(skusList);
            return this;
        }

        /**
         * BillingClient.SkuType.INAPP or SUBS.
         */
        public Builder setType(String type) {
            mSkuType = type;
            return this;
        }

        public SkuDetailsParams build() {
            SkuDetailsParams params = new SkuDetailsParams();
            // Fields that were never set stay null and are passed to the library as null.
            params.mSkusList = mSkusList;
            params.mSkuType = mSkuType;
            return params;
        }
    }
}
