/*
 * Stand-in for Amazon In-App Purchasing API v1 (com.amazon.inapp.purchasing), used because the
 * v1 SDK jar is not served by any package registry. Only the members the app calls; it answers as
 * for a customer who has bought nothing.
 */
package com.amazon.inapp.purchasing;

/**
 * Answer to a purchase request.
 */
public final class PurchaseResponse {

    public enum PurchaseRequestStatus {
        SUCCESSFUL, FAILED
    }

    private final String requestId;
    private final String userId;
    private final PurchaseRequestStatus status;
    private final Receipt receipt;

    PurchaseResponse(String requestId, String userId, PurchaseRequestStatus status, Receipt receipt) {
        this.requestId = requestId;
        this.userId = userId;
        this.status = status;
        this.receipt = receipt;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getUserId() {
        return userId;
    }

    public PurchaseRequestStatus getPurchaseRequestStatus() {
        return status;
    }

    public Receipt getReceipt() {
        return receipt;
    }
}
