/*
 * Stand-in for the Amazon In-App Purchasing API's com.amazon.device.iap.model.RequestId: the id a
 * PurchasingService call returns and its answer carries.
 */
package com.amazon.device.iap.model;

import java.util.UUID;

public final class RequestId {
    private final String mId;

    public RequestId() {
        mId = UUID.randomUUID().toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RequestId && mId.equals(((RequestId) other).mId);
    }

    @Override
    public int hashCode() {
        return mId.hashCode();
    }

    @Override
    public String toString() {
        return mId;
    }
}
