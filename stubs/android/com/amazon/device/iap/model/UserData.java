/*
 * Stand-in for the Amazon In-App Purchasing API's com.amazon.device.iap.model.UserData: the
 * Appstore user and marketplace.
 */
package com.amazon.device.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserData {
    private final String mUserId;
    private final String mMarketplace;

    public UserData(String userId, String marketplace) {
        mUserId = userId;
        mMarketplace = marketplace;
    }

    public String getUserId() {
        return mUserId;
    }

    /**
     * The real class also has getMarketplace(); in this stub the marketplace is reached only
     * through toJSON().
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("userId", mUserId);
            json.put("marketplace", mMarketplace);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
