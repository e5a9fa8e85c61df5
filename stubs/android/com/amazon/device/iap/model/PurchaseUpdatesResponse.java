/*
 * Stand-in for the Amazon In-App Purchasing API's
 * com.amazon.device.iap.model.PurchaseUpdatesResponse: one page of the user's receipts.
 */
package com.amazon.device.iap.model;

import java.util.List;

public final class PurchaseUpdatesResponse {

    /**
     * The real enum also has NOT_SUPPORTED, which this stub lacks.
     */
    public enum RequestStatus {
        SUCCESSFUL,
        FAILED
    }

    private final RequestId mRequestId;
    private final RequestStatus mRequestStatus;
    private final UserData mUserData;
    private final List<Receipt> mReceipts;
    private final boolean mHasMore;

    public PurchaseUpdatesResponse(RequestId requestId, RequestStatus requestStatus, UserData userData, List<Receipt> receipts, boolean hasMore) {
        mRequestId = requestId;
        mRequestStatus = requestStatus;
        mUserData = userData;
        mReceipts = receipts;
        mHasMore = hasMore;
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

    public List<Receipt> getReceipts() {
        return mReceipts;
    }

    /**
     * True when more receipts wait; getPurchaseUpdates(false) fetches the next page.
     */
    public boolean hasMore() {
        return mHasMore;
    }
}
