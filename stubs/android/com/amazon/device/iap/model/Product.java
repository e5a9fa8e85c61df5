/*
 * Stand-in for the Amazon In-App Purchasing API's com.amazon.device.iap.model.Product: one
 * catalogue entry, with its price already formatted for the user's marketplace.
 */
package com.amazon.device.iap.model;

public final class Product {
    private final String mSku;
    private final ProductType mProductType;
    private final String mTitle;
    private final String mDescription;
    private final String mPrice;
    private final String mSmallIconUrl;

    public Product(String sku, ProductType productType, String title, String description, String price, String smallIconUrl) {
        mSku = sku;
        mProductType = productType;
        mTitle = title;
        mDescription = description;
        mPrice = price;
        mSmallIconUrl = smallIconUrl;
    }

    public String getSku() {
        return mSku;
    }

    public ProductType getProductType() {
        return mProductType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getPrice() {
        return mPrice;
    }

    /**
     * The real class also has toJSON(), which this stub lacks.
     */
    public String getSmallIconUrl() {
        return mSmallIconUrl;
    }
}
