/*
 * Stand-in for ONE store IAP v4 (SK planet) com.skplanet.dodo.helper.PaymentParams: what a payment
 * request buys, built with PaymentParams.Builder(appId, productId).addTid(tid).build().
 */
package com.skplanet.dodo.helper;

public class PaymentParams {
    private final String mAppId;
    private final String mProductId;
    private final String mTid;

    private PaymentParams(Builder builder) {
        mAppId = builder.mAppId;
        mProductId = builder.mProductId;
        mTid = builder.mTid;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getProductId() {
        return mProductId;
    }

    /**
     * The developer's transaction id, returned with the payment.
     */
    public String getTid() {
        return mTid;
    }

    public static class Builder {
        private final String mAppId;
        private final String mProductId;
        private String mTid;

        public Builder(String appId, String productId) {
            mAppId = appId;
            mProductId = productId;
        }

        public Builder addTid(String tid) {
            mTid = tid;
            return this;
        }

        public PaymentParams build() {
            return new PaymentParams(this);
        }
    }
}
