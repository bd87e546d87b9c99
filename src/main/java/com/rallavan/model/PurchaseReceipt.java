/*
 * Holds one purchase record and converts it to and from JSON, storing the purchase state as its
 * enum ordinal. parseReceiptsData reads an "orders" array and parses each element with
 * parseReceiptData. toJSONObject writes the same keys back, but leaves out orderId,
 * notificationId, developerPayload and purchaseToken when they are null. Besides productId,
 * isDownloadRequired is the only mutable field, and it is not part of the JSON.
 */
package com.rallavan.model;

import com.rallavan.util.AndroidUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseReceipt {

	public static enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED;
		/**
		 * Overloads the enum's name-based valueOf with a lookup by ordinal: 0 gives PURCHASED and
		 * 2 gives REFUNDED. Any out-of-range number, such as -1 or 5, gives CANCELED instead of
		 * throwing.
		 */
		public static PurchaseState valueOf(int ordinal) {
			PurchaseState[] values = values();
			if (ordinal >= 0 && ordinal < values.length) {
				return values[ordinal];
			} else {
				return CANCELED;
			}
		}
	}

	public final PurchaseState purchaseState;

	public final String notificationId;

	public String productId;

	public final String orderId;

	public final long purchaseTime;

	public final String developerPayload;

	public final boolean isVerified;

	public final String purchaseToken;

	public final String packageName;
	
	private boolean isDownloadRequired;

	public PurchaseReceipt(
			PurchaseState purchaseState,
			String notificationId, 
			String productId, 
			String orderId, 
			long purchaseTime, 
			String developerPayload,	
			boolean isVerified,
			String purchaseToken,
			String packageName) {
		this.purchaseState = purchaseState;
		this.notificationId = notificationId;
		this.productId = productId;
		this.orderId = orderId;
		this.purchaseTime = purchaseTime;
		this.developerPayload = developerPayload;
		this.isVerified = isVerified;
		this.purchaseToken = purchaseToken;
		this.packageName = packageName;
		// Every receipt starts with no download pending. Only setDownloadRequired changes this,
		// and the flag is not carried in JSON.
		this.isDownloadRequired = false;
	}
	
	public boolean isDownloadRequired() {
		return isDownloadRequired;
	}
	
	public void setDownloadRequired(boolean isDownloadRequired) {
		this.isDownloadRequired = isDownloadRequired;
	}

	public JSONObject toJSONObject() throws JSONException {		
		JSONObject orderJSON = new JSONObject();
		// Written as the ordinal so parseReceiptData can map it back through
		// PurchaseState.valueOf(int). Reordering the enum constants would change the meaning of
		// stored values.
		orderJSON.put("purchaseState", purchaseState.ordinal());
		orderJSON.put("productId", productId);
		orderJSON.put("purchaseTime", purchaseTime);
		if (orderId != null) {
			orderJSON.put("orderId", orderId);
		}
		if (notificationId != null) {
			orderJSON.put("notificationId", notificationId);
		}
		if (developerPayload != null) {
			orderJSON.put("developerPayload", developerPayload);
		}
		orderJSON.put("verified", isVerified);
		orderJSON.put("packageName", packageName);
		if (purchaseToken != null) {
			orderJSON.put("purchaseToken", purchaseToken);
		}
		return orderJSON;
	}

	public static PurchaseReceipt parseReceiptData(JSONObject json) throws JSONException {
		// purchaseState, productId, purchaseTime and packageName are required, and each throws
		// JSONException when absent.
		PurchaseState purchaseState = PurchaseState.valueOf(json.getInt("purchaseState"));
		String productId = json.getString("productId");
		long purchaseTime = json.getLong("purchaseTime");
		String orderId = AndroidUtils.optString(json, "orderId");
		String notificationId;
		// notificationId is null when the key is missing, and is read with getString when the key
		// is present.
		if (!json.has("notificationId")) {
			notificationId = null;
		} else {
			notificationId = json.getString("notificationId");
		}		
		String developerPayload = AndroidUtils.optString(json, "developerPayload");
		// A missing verified key reads as false.
		boolean verified = json.optBoolean("verified");
		String packageName = json.getString("packageName");
		String purchaseToken = AndroidUtils.optString(json, "purchaseToken");
		return new PurchaseReceipt(purchaseState, notificationId, productId, orderId, purchaseTime, developerPayload, verified, purchaseToken, packageName);		
	}
	
	public static List<PurchaseReceipt> parseReceiptsData(String json) throws JSONException  {
		JSONObject obj = new JSONObject(json);
		// A missing "orders" array gives an empty list. Each element must be a JSON object,
		// otherwise getJSONObject throws.
		JSONArray orders = obj.optJSONArray("orders");
		int n = orders != null ? orders.length() : 0;
		List<PurchaseReceipt> result = new ArrayList<PurchaseReceipt>(n);
		for(int i = 0; i < n; i++){
			result.add(parseReceiptData(orders.getJSONObject(i)));
		}
		return result;
	}	
	

}
