/*
 * Stand-in for Amazon In-App Purchasing API v1 (com.amazon.inapp.purchasing), used because the
 * v1 SDK jar is not served by any package registry. Only the members the app calls; it answers as
 * for a customer who has bought nothing and whose purchases fail. Test code (in this package) may
 * put in a customer who owns or buys books.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;

/**
 * Entry point: one registered observer gets every answer, on the main thread.
 */
public final class PurchasingManager {

    private static volatile BasePurchasingObserver observer;

    /** Whom the answers are for; replaced only by test code. */
    static Customer customer = new Customer();

    /** A customer who has bought nothing and whose purchases fail. */
    static class Customer {
        final String userId = UUID.randomUUID().toString();

        Set<Receipt> receipts() {
            return Collections.emptySet();
        }

        /** The receipt of a purchase that went through, or null. */
        Receipt purchase(String sku) {
            return null;
        }
    }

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
     * with the customer's receipts. Returns the request id.
     */
    public static String initiatePurchaseUpdatesRequest(Offset offset) {
        final String requestId = UUID.randomUUID().toString();
        final BasePurchasingObserver target = observer;
        final Customer buyer = customer;
        if (target != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    target.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId, buyer.userId,
                            PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, buyer.receipts()));
                }
            });
        }
        return requestId;
    }

    /**
     * Asks to buy the SKU; the observer gets SUCCESSFUL with the receipt when the customer buys it,
     * else FAILED. Returns the request id.
     */
    public static String initiatePurchaseRequest(final String sku) {
        final String requestId = UUID.randomUUID().toString();
        final BasePurchasingObserver target = observer;
        final Customer buyer = customer;
        if (target != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Receipt receipt = buyer.purchase(sku);
                    target.onPurchaseResponse(new PurchaseResponse(requestId, buyer.userId, receipt != null
                            ? PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL : PurchaseResponse.PurchaseRequestStatus.FAILED, receipt));
                }
            });
        }
        return requestId;
    }
}
