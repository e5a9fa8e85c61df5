/*
 * Stand-in for Google Play Billing Library 2.x com.android.billingclient.api.SkuDetails: one
 * product's store listing, kept as the store's JSON.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String mOriginalJson;
    private final JSONObject mParsedJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        mOriginalJson = jsonSkuDetails;
        mParsedJson = new JSONObject(jsonSkuDetails);
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getType() {
        return mParsedJson.optString("type");
    }

    /**
     * Read by the store when a purchase flow is launched.
     */
    String getSku() {
        // Package-private here, while the library's getSku is public.
        return mParsedJson.optString("productId");
    }
}
