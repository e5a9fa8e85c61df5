/*
 * Stand-in for the Amazon In-App Purchasing API's com.amazon.device.iap.model.UserDataResponse.
 */
package com.amazon.device.iap.model;

public final class UserDataResponse {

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

    public UserDataResponse(RequestId requestId, RequestStatus requestStatus, UserData userData) {
        mRequestId = requestId;
        mRequestStatus = requestStatus;
        mUserData = userData;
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
}
