package com.rallavan.androidtiendaalemana.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.rallavan.androidtiendaalemana.provider.LibraryManager;
import com.rallavan.androidtiendaalemana.service.DownloaderClientMarshaller;
import com.rallavan.model.PurchaseReceipt;
import com.rallavan.model.StoreBook;
import com.rallavan.util.AndroidUtils;
import com.rallavan.util.Constants;
import com.rallavan.util.http.IgnitedHttp;
import com.rallavan.util.http.IgnitedHttpResponse;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to Google Play's in-app billing service (API version 3): binds it, reads prices, restores
 * and buys books. Every purchase is checked by the store server (verify.json) before the book is
 * added to the library and its download is started.
 */
public class IabHelper {

    private static final String TAG = IabHelper.class.getName();

    // Billing response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    // Helper error codes
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    // Keys of the billing service's bundles and of the purchase activity result
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    /**
     * getSkuDetails accepts at most this many product ids per call.
     */
    private static final int SKU_DETAILS_BATCH = 20;

    /**
     * How long the blocking calls wait for a setup still in progress.
     */
    private static final long SETUP_TIMEOUT_SECONDS = 10;

    /**
     * Prices already read from the billing service, shared by all helpers of the process.
     */
    private static final Inventory sPriceCache = new Inventory();

    /**
     * Purchase responses run one at a time, so two syncs cannot insert the same book twice.
     */
    private static final Executor sPurchaseExecutor = Executors.newSingleThreadExecutor();

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /**
     * Called on the main thread when a purchase ends. book is the library's book after a verified
     * purchase, null otherwise.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, StoreBook book);
    }

    private final Context mContext;
    private final CountDownLatch mSetupLatch = new CountDownLatch(1);
    private volatile IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    private volatile IabResult mSetupResult;
    private volatile boolean mDisposed;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx) {
        mContext = ctx.getApplicationContext();
    }

    /**
     * Binds Google Play's billing service and checks that it supports in-app items. The listener,
     * if any, is called on the main thread; response 3 means billing is unavailable.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (mDisposed) return;
                if (service == null) {
                    finishSetup(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
                    return;
                }
                mService = IInAppBillingService.Stub.asInterface(service);
                try {
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        finishSetup(listener, new IabResult(response, "Error checking for billing v3 support."));
                    } else {
                        finishSetup(listener, new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
                    }
                } catch (RemoteException e) {
                    finishSetup(listener, new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            finishSetup(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    private void finishSetup(OnIabSetupFinishedListener listener, IabResult result) {
        if (Constants.DO_LOGGING) Log.d(TAG, "Billing setup finished: " + result);
        mSetupResult = result;
        mSetupLatch.countDown();
        if (listener != null) {
            listener.onIabSetupFinished(result);
        }
    }

    /**
     * Unbinds the billing service; the helper can't be used afterwards.
     */
    public void dispose() {
        mDisposed = true;
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
            mServiceConn = null;
        }
        mService = null;
        mPurchaseListener = null;
        mSetupLatch.countDown();
    }

    /**
     * Waits for the setup and returns the connected service, or throws with the setup's failure.
     */
    private IInAppBillingService waitForSetup() throws IabException {
        try {
            mSetupLatch.await(SETUP_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IabException(IABHELPER_UNKNOWN_ERROR, "Interrupted waiting for billing setup.", e);
        }
        IInAppBillingService service = mService;
        IabResult setupResult = mSetupResult;
        if (setupResult != null && !setupResult.isSuccess()) {
            throw new IabException(setupResult);
        }
        if (mDisposed || setupResult == null || service == null) {
            throw new IabException(IABHELPER_UNKNOWN_ERROR, "Billing helper is not set up.");
        }
        return service;
    }

    /**
     * Prices already known for the given product ids (repositoryIds), as display text; never null.
     */
    public Map<String, String> getCachedPriceDetails(List<String> skus) {
        Map<String, String> prices = new HashMap<String, String>();
        synchronized (sPriceCache) {
            for (String sku : skus) {
                String price = sPriceCache.getPrice(sku);
                if (price != null) {
                    prices.put(sku, price);
                }
            }
        }
        return prices;
    }

    /**
     * Asks the billing service for the prices of the given product ids (blocking, not on the main
     * thread). Products the store doesn't sell are left out of the answer.
     */
    public Map<String, String> getPriceDetails(List<String> skus) throws IabException {
        IInAppBillingService service = waitForSetup();
        Map<String, String> prices = new HashMap<String, String>();
        for (int start = 0; start < skus.size(); start += SKU_DETAILS_BATCH) {
            ArrayList<String> batch = new ArrayList<String>(skus.subList(start, Math.min(start + SKU_DETAILS_BATCH, skus.size())));
            Bundle query = new Bundle();
            query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, batch);
            Bundle details;
            try {
                details = service.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
            } catch (RemoteException e) {
                throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while querying prices.", e);
            }
            int response = getResponseCodeFromBundle(details);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error querying prices.");
            }
            ArrayList<String> detailsList = details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
            if (detailsList == null) {
                throw new IabException(IABHELPER_BAD_RESPONSE, "getSkuDetails() returned a bundle with neither an error nor a details list.");
            }
            try {
                for (String json : detailsList) {
                    JSONObject skuDetails = new JSONObject(json);
                    prices.put(skuDetails.getString("productId"), skuDetails.getString("price"));
                }
            } catch (JSONException e) {
                throw new IabException(IABHELPER_BAD_RESPONSE, "Failed to parse price details.", e);
            }
        }
        synchronized (sPriceCache) {
            for (Map.Entry<String, String> price : prices.entrySet()) {
                sPriceCache.addPrice(price.getKey(), price.getValue());
            }
        }
        return prices;
    }

    /**
     * Reads the books the Play account owns (blocking, not on the main thread), starting at the
     * given continuation token (null: from the first page), and adds each one the store server
     * verifies to the library.
     */
    public IabResult restorePurchases(String continuationToken) {
        IInAppBillingService service;
        try {
            service = waitForSetup();
        } catch (IabException e) {
            return e.getResult();
        }
        IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchases restored.");
        String token = continuationToken;
        do {
            Bundle owned;
            try {
                owned = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, token);
            } catch (RemoteException e) {
                return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while restoring purchases.");
            }
            int response = getResponseCodeFromBundle(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error restoring purchases.");
            }
            if (!owned.containsKey(RESPONSE_INAPP_ITEM_LIST)
                    || !owned.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST)
                    || !owned.containsKey(RESPONSE_INAPP_SIGNATURE_LIST)) {
                return new IabResult(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
            }
            ArrayList<String> purchaseDataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            for (int i = 0; i < purchaseDataList.size(); i++) {
                try {
                    purchaseResponse(mContext, createPlayReceipt(mContext, purchaseDataList.get(i), signatureList.get(i)), false, false, true);
                } catch (IabException e) {
                    result = e.getResult();
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
            token = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(token));
        return result;
    }

    /**
     * Starts Google Play's purchase screen for one product id (the book's repositoryId). The
     * result comes back through the activity's onActivityResult (request code
     * Constants.ACTIVITY_IAB_RESULT), which must be handed to handleActivityResult; the listener
     * is then called once the store server has verified the purchase.
     */
    public void launchPurchaseFlow(Activity act, String productId, OnIabPurchaseFinishedListener listener) {
        IInAppBillingService service = mService;
        IabResult setupResult = mSetupResult;
        if (setupResult == null || !setupResult.isSuccess() || service == null) {
            notifyPurchaseFinished(listener, setupResult != null && !setupResult.isSuccess() ? setupResult
                    : new IabResult(IABHELPER_UNKNOWN_ERROR, "Billing helper is not set up."), null);
            return;
        }
        try {
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, mContext.getPackageName(), productId, ITEM_TYPE_INAPP, "");
            int response = getResponseCodeFromBundle(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                notifyPurchaseFinished(listener, new IabResult(response, "Unable to buy item."), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), Constants.ACTIVITY_IAB_RESULT, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            mPurchaseListener = null;
            notifyPurchaseFinished(listener, new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            notifyPurchaseFinished(listener, new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow."), null);
        }
    }

    /**
     * Handles the purchase screen's result; returns false for any other request code.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != Constants.ACTIVITY_IAB_RESULT) return false;

        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;

        if (data == null) {
            notifyPurchaseFinished(listener, new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result."), null);
            return true;
        }
        int responseCode = getResponseCodeFromBundle(data.getExtras());
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || dataSignature == null) {
                notifyPurchaseFinished(listener, new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature."), null);
                return true;
            }
            try {
                purchaseResponseAsync(mContext, createPlayReceipt(mContext, purchaseData, dataSignature), false, listener, false, true);
            } catch (JSONException e) {
                notifyPurchaseFinished(listener, new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            notifyPurchaseFinished(listener, new IabResult(responseCode, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            notifyPurchaseFinished(listener, new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            notifyPurchaseFinished(listener, new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * Verifies the receipts with the store server and adds every verified book to the library,
     * off the main thread; the listener (may be null) gets the result on the main thread.
     *
     * @param ctx           context
     * @param receipts      body for verify.json: {"receipts": "{nonce, orders}", "signature": ...}
     * @param isFree        the receipts are for free books (free=true on verify.json)
     * @param listener      told the result, or null
     * @param isSync        the call comes from the library sync: books are marked with the
     *                      logged-in user's e-mail as syncSource, so they go at logout
     * @param startDownload start the download of each added book
     */
    public static void purchaseResponseAsync(final Context ctx, final byte[] receipts, final boolean isFree,
                                             final OnIabPurchaseFinishedListener listener,
                                             final boolean isSync, final boolean startDownload) {
        new AsyncTask<Void, Void, IabResult>() {
            private StoreBook book;

            @Override
            protected IabResult doInBackground(Void... params) {
                try {
                    book = purchaseResponse(ctx, receipts, isFree, isSync, startDownload);
                    return new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase verified.");
                } catch (IabException e) {
                    return e.getResult();
                }
            }

            @Override
            protected void onPostExecute(IabResult result) {
                notifyPurchaseFinished(listener, result, book);
            }
        }.executeOnExecutor(sPurchaseExecutor);
    }

    /**
     * Blocking part of purchaseResponseAsync; returns the last verified book.
     */
    private static StoreBook purchaseResponse(Context ctx, byte[] receipts, boolean isFree,
                                              boolean isSync, boolean startDownload) throws IabException {
        IgnitedHttp http = new IgnitedHttp(ctx, true);
        try {
            IgnitedHttpResponse response = StoreUrl.storeUrlVerifyRequestForProducts(http, receipts, isFree, ctx)
                    .expecting(200).send();
            List<PurchaseReceipt> verified = PurchaseReceipt.parseReceiptsData(response.getResponseBodyAsString());
            String syncSource = isSync ? UserAccountHelper.loggedInUser(ctx) : null;
            StoreBook book = null;
            for (PurchaseReceipt receipt : verified) {
                if (!receipt.isVerified || receipt.purchaseState != PurchaseReceipt.PurchaseState.PURCHASED) {
                    continue;
                }
                StoreBook libraryBook = LibraryManager.getStoreBookFromRepositoryId(ctx.getContentResolver(), receipt.productId);
                if (libraryBook != null) {
                    // Already in the library (an earlier purchase or sync): left as it is.
                    book = libraryBook;
                    continue;
                }
                String url = StoreUrl.storeUrlFromRelativeUrlString(String.format(Locale.US, Constants.URL_BOOK, receipt.productId), ctx);
                IgnitedHttpResponse bookResponse = http.get(url, null, true, true, true).retries(1).expecting(200).send();
                StoreBook storeBook = StoreBook.createFromJSON(new JSONObject(bookResponse.getResponseBodyAsString()).getJSONObject("book"));
                storeBook.setSyncSource(syncSource);
                book = LibraryManager.insertBookWithStatus(ctx, storeBook, StoreBook.Status.METADATA_DOWNLOAD_REQUIRED);
                if (startDownload) {
                    DownloaderClientMarshaller.startDownloadServiceIfRequired(ctx, book);
                }
            }
            if (book == null) {
                throw new IabException(IABHELPER_VERIFICATION_FAILED, "The store did not verify the purchase.");
            }
            return book;
        } catch (IabException e) {
            throw e;
        } catch (Exception e) {
            if (Constants.DO_LOGGING) Log.e(TAG, "Purchase response failed", e);
            throw new IabException(IABHELPER_UNKNOWN_ERROR, "Failed to verify the purchase with the store.", e);
        } finally {
            http.release();
        }
    }

    /**
     * Wraps one Google Play purchase (INAPP_PURCHASE_DATA and its signature) in the body that
     * verify.json takes; signedData is Play's exact signed text, for the server to check the
     * signature.
     */
    private static byte[] createPlayReceipt(Context ctx, String purchaseData, String signature) throws JSONException {
        JSONObject receiptsJsonObject = new JSONObject();
        receiptsJsonObject.put("nonce", AndroidUtils.getLongUUID(ctx));
        JSONArray orders = new JSONArray();
        orders.put(PurchaseReceipt.parseReceiptData(new JSONObject(purchaseData)).toJSONObject());
        receiptsJsonObject.put("orders", orders);

        JSONObject data = new JSONObject();
        data.put("receipts", receiptsJsonObject.toString());
        data.put("signature", signature);
        data.put("signedData", purchaseData);
        return data.toString().getBytes(Charset.forName("UTF-8"));
    }

    private static void notifyPurchaseFinished(OnIabPurchaseFinishedListener listener, IabResult result, StoreBook book) {
        if (Constants.DO_LOGGING) Log.d(TAG, "Purchase finished: " + result);
        if (listener != null) {
            listener.onIabPurchaseFinished(result, book);
        }
    }

    /**
     * The service leaves RESPONSE_CODE out when it is OK; it may come as int or long.
     */
    private static int getResponseCodeFromBundle(Bundle b) {
        Object o = b == null ? null : b.get(RESPONSE_CODE);
        if (o == null) {
            return BILLING_RESPONSE_RESULT_OK;
        } else if (o instanceof Number) {
            return ((Number) o).intValue();
        } else {
            return IABHELPER_BAD_RESPONSE;
        }
    }

    /**
     * Text for a response code, for IabResult's message.
     */
    public static String getResponseDesc(int code) {
        switch (code) {
            case BILLING_RESPONSE_RESULT_OK: return "0:OK";
            case BILLING_RESPONSE_RESULT_USER_CANCELED: return "1:User canceled";
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: return "3:Billing unavailable";
            case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE: return "4:Item unavailable";
            case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR: return "5:Developer error";
            case BILLING_RESPONSE_RESULT_ERROR: return "6:Error";
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: return "7:Item already owned";
            case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED: return "8:Item not owned";
            case IABHELPER_REMOTE_EXCEPTION: return "-1001:Remote exception";
            case IABHELPER_BAD_RESPONSE: return "-1002:Bad response";
            case IABHELPER_VERIFICATION_FAILED: return "-1003:Verification failed";
            case IABHELPER_SEND_INTENT_FAILED: return "-1004:Send intent failed";
            case IABHELPER_USER_CANCELLED: return "-1005:User cancelled";
            case IABHELPER_UNKNOWN_PURCHASE_RESPONSE: return "-1006:Unknown purchase response";
            case IABHELPER_MISSING_TOKEN: return "-1007:Missing token";
            case IABHELPER_UNKNOWN_ERROR: return "-1008:Unknown error";
            default: return code + ":Unknown";
        }
    }
}
