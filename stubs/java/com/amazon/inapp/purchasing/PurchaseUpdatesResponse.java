/*
 * Stand-in for Amazon In-App Purchasing API v1 (com.amazon.inapp.purchasing), used because the
 * v1 SDK jar is not served by any package registry. Only the members the app calls; it answers as
 * for a customer who has bought nothing.
 */
package com.amazon.inapp.purchasing;

/**
 * Answer to a purchase updates request.
 */
public final class PurchaseUpdatesResponse {

    public enum PurchaseUpdatesRequestStatus {
        SUCCESSFUL, FAILED
    }

    private final String requestId;
    private final PurchaseUpdatesRequestStatus status;

    PurchaseUpdatesResponse(String requestId, PurchaseUpdatesRequestStatus status) {
        this.requestId = requestId;
        this.status = status;
    }

    public String getRequestId() {
        return requestId;
    }

    public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "PurchaseUpdatesResponse(requestId=" + requestId + ", status=" + status + ")";
    }
}
