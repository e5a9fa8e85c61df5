/*
 * Stand-in for the Amazon In-App Purchasing API's com.amazon.device.iap.model.ProductDataResponse:
 * the catalogue entries found, by sku.
 */
package com.amazon.device.iap.model;

import java.util.Map;

public final class ProductDataResponse {

    public enum RequestStatus {
        SUCCESSFUL,
        FAILED
    }

    private final RequestId mRequestId;
    private final RequestStatus mRequestStatus;
    /**
     * The real class also has getUnavailableSkus() and a NOT_SUPPORTED status; this stub has
     * neither.
     */
    private final Map<String, Product> mProductData;

    public ProductDataResponse(RequestId requestId, RequestStatus requestStatus, Map<String, Product> productData) {
        mRequestId = requestId;
        mRequestStatus = requestStatus;
        mProductData = productData;
    }

    public RequestId getRequestId() {
        return mRequestId;
    }

    public RequestStatus getRequestStatus() {
        return mRequestStatus;
    }

    public Map<String, Product> getProductData() {
        return mProductData;
    }
}
