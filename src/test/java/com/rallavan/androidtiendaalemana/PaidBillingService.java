package com.rallavan.androidtiendaalemana;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.BillingServiceStandIn;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Test code only: the Play billing stand-in for an account that has paid. It owns the books in
 * {@link #owned}, and while {@link #pays} is set a purchase opens Play's (recorded) purchase screen
 * instead of ending cancelled; {@link #purchaseResult} is what that screen hands back.
 */
class PaidBillingService extends BillingServiceStandIn {
    final List<String> owned = new ArrayList<>();
    boolean pays;

    @Override
    protected List<String> ownedProductIds() {
        return owned;
    }

    @Override
    protected Bundle buyIntent(String packageName, String productId, String developerPayload) {
        if (!pays) {
            return super.buyIntent(packageName, productId, developerPayload);
        }
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("productId", productId);
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, screen,
                PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    /** The data Play's purchase screen returns after the user paid for the product. */
    Intent purchaseResult(String productId) {
        return new Intent()
                .putExtra("RESPONSE_CODE", RESULT_OK)
                .putExtra("INAPP_PURCHASE_DATA", purchaseData(RuntimeEnvironment.getApplication().getPackageName(), productId))
                .putExtra("INAPP_DATA_SIGNATURE", "");
    }
}
