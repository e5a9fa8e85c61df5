/*
 * Stand-in for Google Play Billing Library 2.x com.android.billingclient.api.Purchase (shrunk name
 * l): a() getOrderId, b() getSku, c() getPurchaseToken, d() getPurchaseState (1 purchased,
 * 2 pending, 0 unspecified), e() getDeveloperPayload, f() isAcknowledged, g() getOriginalJson,
 * h() getSignature. The nested a_2 stands for Purchase.PurchasesResult.
 */
package com.android.billingclient.api;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class l {
    private final String mOriginalJson;
    private final String mSignature;
    private final JSONObject mParsedJson;

    public l(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mParsedJson = new JSONObject(jsonPurchaseInfo);
    }

    public String a() {
        return mParsedJson.optString("orderId");
    }

    public String b() {
        return mParsedJson.optString("productId");
    }

    public String c() {
        return mParsedJson.optString("token", mParsedJson.optString("purchaseToken"));
    }

    /**
     * The JSON keeps the store's raw state: 0 purchased, 4 pending.
     */
    public int d() {
        switch (mParsedJson.optInt("purchaseState", 0)) {
            case 0:
                return 1;
            case 4:
                return 2;
            default:
                return 0;
        }
    }

    public String e() {
        return mParsedJson.optString("developerPayload");
    }

    public boolean f() {
        return mParsedJson.optBoolean("acknowledged", true);
    }

    public String g() {
        return mOriginalJson;
    }

    public String h() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + mOriginalJson;
    }

    /**
     * Purchase.PurchasesResult: b() getResponseCode, c() getPurchasesList (null on error).
     */
    public static class a_2 {
        private final h mBillingResult;
        private final List<l> mPurchaseList;

        a_2(h billingResult, List<l> purchaseList) {
            mBillingResult = billingResult;
            mPurchaseList = purchaseList;
        }

        public int b() {
            return mBillingResult.a();
        }

        public List<l> c() {
            return mPurchaseList;
        }
    }
}
