/*
 * Stand-in for the Amazon In-App Purchasing API's com.amazon.device.iap.model.PurchaseResponse.
 * FAILED is also what a buyer who cancels gives.
 */
package com.amazon.device.iap.model;

public final class PurchaseResponse {

    /**
     * The real enum also has NOT_SUPPORTED, which this stub never answers.
     */
    public enum RequestStatus {
        SUCCESSFUL,
        FAILED,
        INVALID_SKU,
        ALREADY_PURCHASED
    }

    private final RequestId mRequestId;
    private final RequestStatus mRequestStatus;
    private final UserData mUserData;
    private final Receipt mReceipt;

    public PurchaseResponse(RequestId requestId, RequestStatus requestStatus, UserData userData, Receipt receipt) {
        mRequestId = requestId;
        mRequestStatus = requestStatus;
        mUserData = userData;
        mReceipt = receipt;
    }

    public RequestId getRequestId() {
        return mRequestId;
    }

    public RequestStatus getRequestStatus() {
        return mRequestStatus;
    }

    public UserData getUserData() {
        return mUserData;
    }

    /**
     * Null unless the status is SUCCESSFUL.
     */
    public Receipt getReceipt() {
        return mReceipt;
    }
}
