/*
 * Stand-in for Google Play's in-app billing service (the Play Store's
 * "com.android.vending.billing.InAppBillingService.BIND" service), used because the Play Store
 * app and its service are not served by any registry. It answers as for an account that has paid
 * for nothing: it owns no purchases, every purchase ends cancelled by the user (response 1), and
 * prices come from the small table below, keyed by product id (the book's repositoryId).
 *
 * It is not declared in the app manifest; a host (e.g. a Robolectric test) hooks it in as the Play
 * Store's service. Tests that need an account that has paid subclass it (in test code only) and
 * override ownedProductIds() and/or buyIntent(...).
 */
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingServiceStandIn extends Service {

    protected static final int RESULT_OK = 0;
    protected static final int RESULT_USER_CANCELED = 1;
    protected static final int RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * Prices as display text, keyed by product id.
     */
    private static final Map<String, String> PRICES = new HashMap<String, String>();

    static {
        PRICES.put("1002", "0,99 €");
        PRICES.put("1003", "1,99 €");
        PRICES.put("1005", "2,99 €");
        PRICES.put("1006", "4,99 €");
        PRICES.put("1008", "0,99 €");
        PRICES.put("1009", "1,99 €");
        PRICES.put("1011", "2,99 €");
        PRICES.put("1012", "4,99 €");
        PRICES.put("1014", "0,99 €");
        PRICES.put("1015", "1,99 €");
        PRICES.put("1017", "2,99 €");
        PRICES.put("1018", "4,99 €");
        PRICES.put("1020", "0,99 €");
        PRICES.put("1021", "1,99 €");
        PRICES.put("1023", "2,99 €");
        PRICES.put("1024", "4,99 €");
        PRICES.put("1026", "0,99 €");
        PRICES.put("1027", "1,99 €");
        PRICES.put("1029", "2,99 €");
        PRICES.put("1030", "4,99 €");
        PRICES.put("1032", "0,99 €");
        PRICES.put("1033", "1,99 €");
        PRICES.put("1035", "2,99 €");
        PRICES.put("1036", "4,99 €");
        PRICES.put("1038", "0,99 €");
        PRICES.put("1039", "1,99 €");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IInAppBillingService.Stub() {
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                ArrayList<String> details = new ArrayList<String>();
                for (String productId : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                    String price = price(productId);
                    if (price != null) {
                        details.add(skuDetails(productId, price));
                    }
                }
                Bundle answer = new Bundle();
                answer.putInt("RESPONSE_CODE", RESULT_OK);
                answer.putStringArrayList("DETAILS_LIST", details);
                return answer;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                return buyIntent(packageName, sku, developerPayload);
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                ArrayList<String> items = new ArrayList<String>();
                ArrayList<String> data = new ArrayList<String>();
                ArrayList<String> signatures = new ArrayList<String>();
                for (String productId : ownedProductIds()) {
                    items.add(productId);
                    data.add(purchaseData(packageName, productId));
                    // No key exists to sign with.
                    signatures.add("");
                }
                Bundle answer = new Bundle();
                answer.putInt("RESPONSE_CODE", RESULT_OK);
                answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
                answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                return answer;
            }
        };
    }

    /**
     * Display price of a product, or null when the store doesn't sell it.
     */
    protected String price(String productId) {
        return PRICES.get(productId);
    }

    /**
     * Product ids the account owns: none.
     */
    protected List<String> ownedProductIds() {
        return Collections.emptyList();
    }

    /**
     * Answer to getBuyIntent: the user cancels every purchase, so no buy screen is shown.
     */
    protected Bundle buyIntent(String packageName, String productId, String developerPayload) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
        return answer;
    }

    /**
     * Purchase data (INAPP_PURCHASE_DATA) of an owned product.
     */
    protected String purchaseData(String packageName, String productId) {
        try {
            JSONObject purchase = new JSONObject();
            purchase.put("orderId", "standin." + productId);
            purchase.put("packageName", packageName);
            purchase.put("productId", productId);
            purchase.put("purchaseTime", System.currentTimeMillis());
            purchase.put("purchaseState", 0);
            purchase.put("purchaseToken", "standin-token-" + productId);
            return purchase.toString();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private static String skuDetails(String productId, String price) {
        try {
            JSONObject details = new JSONObject();
            details.put("productId", productId);
            details.put("type", "inapp");
            details.put("price", price);
            return details.toString();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
