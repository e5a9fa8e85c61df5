/*
 * Immutable value read by BillingClient.launchBillingFlow. The product id keys the flow record,
 * the type selects the details lookup and the later purchase query, and the payload is written
 * into the acknowledgement. The fields are set only through the Builder and read only inside the
 * package.
 */
package com.galvano.platform.billing.pg.google.v1.api;

/**
 * The product to buy and the developer payload that the purchase carries from then on.
 */
public class BillingFlowParams {
    private String mSku;
    private String mSkuType;
    private String mDeveloperPayload;

    public static Builder newBuilder() {
        return new Builder();
    }

    String getSku() {
        return mSku;
    }

    String getSkuType() {
        return mSkuType;
    }

    String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public static class Builder {
        private String mSku;
        private String mSkuType;
        private String mDeveloperPayload;

        private Builder() {
        }

        public Builder setSku(String sku) {
            mSku = sku;
            return this;
        }

        /**
         * BillingClient.SkuType.INAPP or SUBS.
         */
        public Builder setType(String type) {
            mSkuType = type;
            return this;
        }

        public Builder setDeveloperPayload(String developerPayload) {
            mDeveloperPayload = developerPayload;
            return this;
        }

        /**
         * Copies the builder's current values, so the builder can be changed and reused without
         * touching params already built. Fields that were never set stay null.
         */
        public BillingFlowParams build() {
            BillingFlowParams params = new BillingFlowParams();
            params.mSku = mSku;
            params.mSkuType = mSkuType;
            params.mDeveloperPayload = mDeveloperPayload;
            return params;
        }
    }
}
