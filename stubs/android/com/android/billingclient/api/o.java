/*
 * Stand-in for Google Play Billing Library 2.x com.android.billingclient.api.SkuDetails (shrunk
 * name o). a() is getOriginalJson(), c() is getType().
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class o {
    private final String mOriginalJson;
    private final JSONObject mParsedJson;

    public o(String jsonSkuDetails) throws JSONException {
        mOriginalJson = jsonSkuDetails;
        mParsedJson = new JSONObject(jsonSkuDetails);
    }

    public String a() {
        return mOriginalJson;
    }

    public String c() {
        return mParsedJson.optString("type");
    }

    /**
     * getSku(), read by the store when a purchase flow is launched.
     */
    String sku() {
        return mParsedJson.optString("productId");
    }
}
