/*
 * Stand-in for Amazon In-App Purchasing API v1 (com.amazon.inapp.purchasing), used because the
 * v1 SDK jar is not served by any package registry. Only the members the app calls; it answers as
 * for a customer who has bought nothing.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * Entry point: one registered observer gets every answer, on the main thread.
 */
public final class PurchasingManager {

    private static volatile BasePurchasingObserver observer;

    private PurchasingManager() {
    }

    /**
     * Registers the observer (replacing any earlier one) and tells it the SDK is available, not in
     * sandbox mode.
     */
    public static void registerObserver(final BasePurchasingObserver purchasingObserver) {
        observer = purchasingObserver;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                purchasingObserver.onSdkAvailable(false);
            }
        });
    }

    /**
     * Asks for the customer's purchases since the offset; the observer gets a successful answer
     * with no receipts (this customer has bought nothing). Returns the request id.
     */
    public static String initiatePurchaseUpdatesRequest(Offset offset) {
        final String requestId = UUID.randomUUID().toString();
        final BasePurchasingObserver target = observer;
        if (target != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    target.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId,
                            PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL));
                }
            });
        }
        return requestId;
    }
}
