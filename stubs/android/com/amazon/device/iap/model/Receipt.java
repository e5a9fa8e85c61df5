/*
 * Stand-in for the Amazon In-App Purchasing API's com.amazon.device.iap.model.Receipt: one
 * purchase, identified by its receipt id.
 */
package com.amazon.device.iap.model;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class Receipt {
    private final String mReceiptId;
    private final String mSku;
    private final ProductType mProductType;
    private final Date mPurchaseDate;
    private final Date mCancelDate;

    public Receipt(String receiptId, String sku, ProductType productType, Date purchaseDate, Date cancelDate) {
        mReceiptId = receiptId;
        mSku = sku;
        mProductType = productType;
        mPurchaseDate = purchaseDate;
        mCancelDate = cancelDate;
    }

    public String getReceiptId() {
        return mReceiptId;
    }

    public String getSku() {
        return mSku;
    }

    public ProductType getProductType() {
        return mProductType;
    }

    /**
     * Unlike the real class, there is no getPurchaseDate() or getCancelDate(); the dates are
     * reached only through isCanceled() and toJSON().
     */
    public boolean isCanceled() {
        return mCancelDate != null;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("receiptId", mReceiptId);
            json.put("sku", mSku);
            json.put("itemType", mProductType.name());
            json.put("purchaseDate", mPurchaseDate.getTime());
            if (mCancelDate != null) {
                json.put("cancelDate", mCancelDate.getTime());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
