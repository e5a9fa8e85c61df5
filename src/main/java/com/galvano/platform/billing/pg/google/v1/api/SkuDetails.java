/*
 * Wraps one listing's JSON and parses it once at construction, so fields can be read without
 * parsing it again.
 */
package com.galvano.platform.billing.pg.google.v1.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product's store listing, kept as the store's JSON.
 */
public class SkuDetails {
    private final String mOriginalJson;
    private final JSONObject mParsedJson;

    /**
     * Throws JSONException for text that is not a JSON object, and BillingClient drops such
     * listings.
     */
    public SkuDetails(String jsonSkuDetails) throws JSONException {
        mOriginalJson = jsonSkuDetails;
        mParsedJson = new JSONObject(jsonSkuDetails);
    }

    /**
     * BillingClient.SkuType.INAPP or SUBS.
     */
    public String getType() {
        // Returns an empty string when the JSON has no type.
        return mParsedJson.optString("type");
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    @Override
    public String toString() {
        return "SkuDetails: " + mOriginalJson;
    }
}
