/*
 * Stores one local purchase record: a requested in-app item, the store's Purchase and the record's
 * creation time. It converts to and from a JSON string. The builder stamps the current time, while
 * the JSON constructor restores the saved time. The payment key and order ID form the map key, and
 * isDeleteData judges expiry from the saved time.
 */
package com.galvano.platform.billing.pg.google.v2;

import com.android.billingclient.api.Purchase;
import com.galvano.platform.billing.JoypleInAppItem;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleLocalDataInfo {
    private static final String TAG = JoypleUtil.GetClassTagName(GoogleLocalDataInfo.class);
    /**
     * Number of whole calendar days a record may age before isDeleteData reports it as expired.
     */
    private static final int DELETE_TERM = 4;
    private JoypleInAppItem mJoypleInAppItem;
    private Purchase mGooglePurchase;
    /**
     * Epoch milliseconds of the record's first creation, kept through JSON round trips so age
     * counts from the original save.
     */
    private long mSaveTime;

    public static class Builder {
        private JoypleInAppItem joypleInAppItem;
        private Purchase googlePurchase;
        private int state;

        public Builder() {
        }

        public Builder joypleInAppItem(JoypleInAppItem joypleInAppItem) {
            this.joypleInAppItem = joypleInAppItem;
            return this;
        }

        public Builder googlePurchase(Purchase googlePurchase) {
            this.googlePurchase = googlePurchase;
            return this;
        }

        public Builder state(int state) {
            this.state = state;
            return this;
        }

        public GoogleLocalDataInfo build() {
            return new GoogleLocalDataInfo(this);
        }
    }

    private GoogleLocalDataInfo(Builder builder) {
        mJoypleInAppItem = builder.joypleInAppItem;
        mGooglePurchase = builder.googlePurchase;
        mSaveTime = System.currentTimeMillis();
    }

    /**
     * Reads the object written by getInfoJson. A missing time reads as 0 and missing purchase
     * fields as empty strings. If the purchase JSON fails to parse, the Purchase stays null and
     * its getters here return empty strings.
     */
    public GoogleLocalDataInfo(JSONObject jsonObject) {
        mJoypleInAppItem = JoypleInAppItem.createJoypleInAppItemWithJson(jsonObject.optJSONObject("jopyle_inapp"));
        mSaveTime = jsonObject.optLong("local_date");
        try {
            mGooglePurchase = new Purchase(jsonObject.optString("google_purchase"), jsonObject.optString("google_signature"));
        } catch (JSONException e) {
        }
    }

    public String getGoogleDeveloperPayload() {
        return mJoypleInAppItem != null ? mJoypleInAppItem.getPGDeveloperPayload() : "";
    }

    public Purchase getGooglePurchase() {
        return mGooglePurchase;
    }

    public String getInfoJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Absent parts are written as empty strings so every key exists when the JSON
            // constructor reads it back.
            jsonObject.put("jopyle_inapp", mJoypleInAppItem != null ? mJoypleInAppItem.getInfoWithJson() : "");
            jsonObject.put("google_purchase", mGooglePurchase != null ? mGooglePurchase.getOriginalJson() : "");
            jsonObject.put("google_signature", mGooglePurchase != null ? mGooglePurchase.getSignature() : "");
            jsonObject.put("local_date", mSaveTime);
        } catch (Exception e) {
        }
        return jsonObject.toString();
    }

    public String getOrderID() {
        return mGooglePurchase != null ? mGooglePurchase.getOrderId() : "";
    }

    public String getPaymentKey() {
        return mJoypleInAppItem != null ? mJoypleInAppItem.getPaymentKey() : "";
    }

    public String getProductID() {
        return mJoypleInAppItem != null ? mJoypleInAppItem.getProductId() : "";
    }

    public JoypleInAppItem getRequestInappItem() {
        return mJoypleInAppItem;
    }

    public long getSaveTime() {
        return mSaveTime;
    }

    /**
     * Map key for the manager: payment key, "#", order ID, with a side left empty when its source
     * is null; payment key "p1" with no purchase gives "p1#".
     */
    public String getUniqID() {
        return (mJoypleInAppItem != null ? mJoypleInAppItem.getPaymentKey() : "") + "#" + (mGooglePurchase != null ? mGooglePurchase.getOrderId() : "");
    }

    /**
     * Compares whole days since the epoch, not elapsed milliseconds. A record saved on day 100 is
     * kept on day 104 (difference 4) and expires on day 105 (5 > 4).
     */
    public boolean isDeleteData() {
        long now = System.currentTimeMillis();
        JoypleLogger.d(TAG + "[ curTime : %d, day : %d ], [saveTime : %d, day :%d ]" , now ,
                TimeUnit.MILLISECONDS.toDays(now ) , mSaveTime , TimeUnit.MILLISECONDS.toDays(mSaveTime));
        return TimeUnit.MILLISECONDS.toDays(now) - TimeUnit.MILLISECONDS.toDays(mSaveTime) > DELETE_TERM;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return "{\nSaveTime : " + mSaveTime
                + "\nJoypleInappItem : " + mJoypleInAppItem
                + "\nGoogle Purchase : " + mGooglePurchase
                + "\n}";
    }
}
