/*
 * Receives Amazon Appstore in-app purchase callbacks and hands each successful purchase, or each
 * receipt of a successful purchase-updates response, to IabHelper.purchaseResponseAsync as a UTF-8
 * JSON body. That body holds a "receipts" string, carrying a nonce and one order, and a
 * "signature" built from the book id and the same nonce. Each response is handled on an AsyncTask
 * so receipt building and hand-off run off the callback thread. onSdkAvailable stores the sandbox
 * flag that both tasks read, so responses handled before it arrives see false. Book ids are the
 * SKU text after its last dot, which getAmazonSku reverses by adding the package prefix.
 */
package com.rallavan.androidtiendaalemana.amazon;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.Receipt;
import com.rallavan.androidtiendaalemana.utils.IabHelper;
import com.rallavan.model.PurchaseReceipt;
import com.rallavan.util.AndroidUtils;
import com.rallavan.util.Constants;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmazonPurchasingObserver extends BasePurchasingObserver {
    private static final String TAG = "Amazon-IAP";
    /**
     * Only the application context is kept, so the observer holds no reference to the Context
     * passed in.
     */
    private final Context context;
    /**
     * Written by onSdkAvailable and read by both background tasks; it starts as false.
     */
    private boolean isSandboxMode;

	public AmazonPurchasingObserver(Context context) {
		super(context);
		this.context = context.getApplicationContext();
	}

    /**
     * For example "1234" becomes "com.rallavan.androidtiendaalemana.1234", which
     * repositoryIdFromSku turns back into "1234".
     */
    public static String getAmazonSku(String sku) {
        return "com.rallavan.androidtiendaalemana." + sku;
    }


    @Override
	public void onSdkAvailable(boolean isSandboxMode){
        if (Constants.DO_LOGGING) Log.v(TAG, "onSdkAvailable recieved: Response -" + isSandboxMode);
        this.isSandboxMode = isSandboxMode;
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
        if (Constants.DO_LOGGING) Log.v(TAG, "onPurchaseResponse recieved");
        if (Constants.DO_LOGGING) Log.v(TAG, "PurchaseRequestStatus:" + response.getPurchaseRequestStatus());
        new PurchaseAsyncTask().execute(response);
    }

    private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> {

        @Override
        protected Boolean doInBackground(PurchaseResponse... params) {
            boolean result = false;
            PurchaseResponse response = params[0];
            // Any status other than SUCCESSFUL is ignored and the task returns false.
            if (response.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {
                try {
                    // Verified with the store and added to the library, as a Google Play purchase is.
                    IabHelper.purchaseResponseAsync(context, createAmazonReceipt(context, response, isSandboxMode,
                            repositoryIdFromSku(response.getReceipt().getSku())), false, null, false, true);
                    // True means the receipt was handed to IabHelper, not that the store accepted
                    // it.
                    result = true;
                } catch (JSONException e) {
                    if (Constants.DO_LOGGING) Log.e(TAG, "Amazon receipt failed", e);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
        }

    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        if (Constants.DO_LOGGING) Log.v(TAG, "onPurchaseUpdatesRecived recieved: Response -" + response);
        if (Constants.DO_LOGGING) Log.v(TAG, "PurchaseUpdatesRequestStatus:" + response.getPurchaseUpdatesRequestStatus());
        if (Constants.DO_LOGGING) Log.v(TAG, "RequestID:" + response.getRequestId());
        new PurchaseUpdatesAsyncTask().execute(response);
    }

    private class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean> {

        @Override
        protected Boolean doInBackground(PurchaseUpdatesResponse... params) {
            boolean result = false;
            PurchaseUpdatesResponse response = params[0];
            // A JSONException on one receipt is logged and the loop goes on, so result is true if
            // at least one receipt was handed over.
            if (response.getPurchaseUpdatesRequestStatus() == PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL) {
                // Each owned book is verified and added the way Google Play's restore adds it.
                for (Receipt receipt : response.getReceipts()) {
                    try {
                        IabHelper.purchaseResponseAsync(context, createAmazonReceipt(context, receipt, isSandboxMode,
                                repositoryIdFromSku(receipt.getSku()), response.getUserId(), response.getRequestId()),
                                false, null, false, true);
                        result = true;
                    } catch (JSONException e) {
                        if (Constants.DO_LOGGING) Log.e(TAG, "Amazon receipt failed", e);
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
        }

    }

    /**
     * Takes the text after the last dot, e.g. "com.rallavan.androidtiendaalemana.1234" gives
     * "1234"; with no dot lastIndexOf is -1, so the whole SKU comes back.
     */
    private static String repositoryIdFromSku(String sku) {
        int index = sku.lastIndexOf('.');
        return sku.substring(index + 1);
    }

    public static byte[] createAmazonReceipt(Context applicationContext, PurchaseResponse response, boolean isSandboxMode, String repositoryId) throws JSONException {
        // The same nonce goes into the receipt and into the signature, so both must use this one
        // value.
        long now = AndroidUtils.getLongUUID(applicationContext);
        JSONObject receipt = new JSONObject();
        receipt.put("nonce", now);

        JSONArray orders = new JSONArray();
        // Both callers pass repositoryIdFromSku of the same SKU, so the two branches give the same
        // id in practice. In sandbox mode the caller's value is used.
        String bookRepositoryId = isSandboxMode ? repositoryId : repositoryIdFromSku(response.getReceipt().getSku());
        PurchaseReceipt order = new PurchaseReceipt(
                PurchaseReceipt.PurchaseState.PURCHASED,
                null,
                bookRepositoryId,
                response.getRequestId(),
                System.currentTimeMillis(),
                response.getUserId(),
                false,
                isSandboxMode ? null : response.getReceipt().getPurchaseToken(),
                "com.rallavan.androidtiendaalemana");
        orders.put(order.toJSONObject());

        receipt.put("orders", orders);

        JSONObject postData = new JSONObject();
        // The receipt is put in as a string, so the orders JSON travels as escaped text inside
        // postData rather than as a nested object.
        postData.put("receipts", receipt.toString());
        postData.put("signature", AndroidUtils.createBookSignature(bookRepositoryId, Long.toString(now), "androidtiendaalemana"));
        try {
            return postData.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Should never happen
            throw new RuntimeException(e);
        }
    }

    /**
     * Same as the PurchaseResponse overload, but the user and request ids come from the enclosing
     * PurchaseUpdatesResponse, passed in by the caller.
     */
    public static byte[] createAmazonReceipt(Context applicationContext, Receipt response, boolean isSandboxMode, String repositoryId, String userId, String requestId) throws JSONException {
        long now = AndroidUtils.getLongUUID(applicationContext);
        JSONObject receipt = new JSONObject();
        receipt.put("nonce", now);

        JSONArray orders = new JSONArray();
        String bookRepositoryId = isSandboxMode ? repositoryId : repositoryIdFromSku(response.getSku());
        PurchaseReceipt order = new PurchaseReceipt(
                PurchaseReceipt.PurchaseState.PURCHASED,
                null,
                bookRepositoryId,
                requestId,
                System.currentTimeMillis(),
                userId,
                false,
                isSandboxMode ? null : response.getPurchaseToken(),
                "com.rallavan.androidtiendaalemana");
        orders.put(order.toJSONObject());

        receipt.put("orders", orders);

        JSONObject postData = new JSONObject();
        postData.put("receipts", receipt.toString());
        postData.put("signature", AndroidUtils.createBookSignature(bookRepositoryId, Long.toString(now), "androidtiendaalemana"));
        try {
            return postData.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Should never happen
            throw new RuntimeException(e);
        }
    }
}
