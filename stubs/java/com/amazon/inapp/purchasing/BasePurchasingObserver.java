/*
 * Stand-in for Amazon In-App Purchasing API v1 (com.amazon.inapp.purchasing), used because the
 * v1 SDK jar is not served by any package registry. Only the members the app calls; it answers as
 * for a customer who has bought nothing.
 */
package com.amazon.inapp.purchasing;

import android.content.Context;

/**
 * Receives the answers of PurchasingManager on the main thread; subclasses override the callbacks
 * they need.
 */
public abstract class BasePurchasingObserver {

    public BasePurchasingObserver(Context context) {
    }

    public void onSdkAvailable(boolean isSandboxMode) {
    }

    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
    }

    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
    }
}
