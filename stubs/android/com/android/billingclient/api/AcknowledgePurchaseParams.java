/*
 * Stand-in for Google Play Billing Library 2.x com.android.billingclient.api.AcknowledgePurchaseParams:
 * the purchase token to acknowledge and the developer payload that the purchase carries from then on.
 */
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    private String mPurchaseToken;
    private String mDeveloperPayload;

    public static Builder newBuilder() {
        return new Builder();
    }

    String getPurchaseToken() {
        return mPurchaseToken;
    }

    String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public static class Builder {
        private String mPurchaseToken;
        private String mDeveloperPayload;

        public Builder setPurchaseToken(String purchaseToken) {
            mPurchaseToken = purchaseToken;
            return this;
        }

        public Builder setDeveloperPayload(String developerPayload) {
            mDeveloperPayload = developerPayload;
            return this;
        }

        public AcknowledgePurchaseParams build() {
            AcknowledgePurchaseParams params = new AcknowledgePurchaseParams();
            params.mPurchaseToken = mPurchaseToken;
            params.mDeveloperPayload = mDeveloperPayload;
            return params;
        }
    }
}
