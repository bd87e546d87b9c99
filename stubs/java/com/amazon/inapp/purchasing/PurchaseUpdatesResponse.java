/*
 * Stand-in for Amazon In-App Purchasing API v1 (com.amazon.inapp.purchasing), used because the
 * v1 SDK jar is not served by any package registry. Only the members the app calls; it answers as
 * for a customer who has bought nothing.
 */
package com.amazon.inapp.purchasing;

import java.util.Set;

/**
 * Answer to a purchase updates request.
 */
public final class PurchaseUpdatesResponse {

    public enum PurchaseUpdatesRequestStatus {
        SUCCESSFUL, FAILED
    }

    private final String requestId;
    private final String userId;
    private final PurchaseUpdatesRequestStatus status;
    private final Set<Receipt> receipts;

    PurchaseUpdatesResponse(String requestId, String userId, PurchaseUpdatesRequestStatus status, Set<Receipt> receipts) {
        this.requestId = requestId;
        this.userId = userId;
        this.status = status;
        this.receipts = receipts;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getUserId() {
        return userId;
    }

    public Set<Receipt> getReceipts() {
        return receipts;
    }

    public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "PurchaseUpdatesResponse(requestId=" + requestId + ", status=" + status + ")";
    }
}
