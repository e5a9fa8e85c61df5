/*
 * Holds a Google payment made outside the normal purchase flow, marked as either a promotion or a
 * Google Point payment. The type, product id, item type and raw purchase JSON are set once in the
 * constructor and only read afterwards.
 */
package com.galvano.platform.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleExternalPayment {
    public enum PaymentType {
        GOOGLE_PROMOTION, GOOGLE_POINT
    }
    private PaymentType mPaymentType;
    private String mProductId;
    private String mItemType;
    private String mOriginalJson;

    public GoogleExternalPayment(PaymentType type, String productId, String itemType, String originalJson) {
        mPaymentType = type;
        mProductId = productId;
        mItemType = itemType;
        mOriginalJson = originalJson;
    }

    public PaymentType getmPaymentType() {
        return mPaymentType;
    }

    public String getProductId() {
        return mProductId;
    }

    public String getItemType() {
        return mItemType;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    /**
     * Builds a summary from the type name, product id and item type only, leaving out the raw
     * JSON. A JSONException is swallowed, so the object may come back partly filled.
     */
    public JSONObject getInfoJson() {
        JSONObject paymentJson = new JSONObject();
        try {
            paymentJson.put("payment_type", mPaymentType.name());
            paymentJson.put("product_id", mProductId);
            paymentJson.put("item_type", mItemType);
        } catch (JSONException ignored) {
        }
        return paymentJson;
    }
}
