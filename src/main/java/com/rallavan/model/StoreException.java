/*
 * Exception carrying a message, a status code and an error code, built either directly or from a
 * JSON error object through fromJson and fromJsonObject. applicationMessage turns errorCode into
 * user-facing text by looking up a string resource named after the code and falling back to a
 * generic server error.
 */
package com.rallavan.model;

import android.content.Context;

import com.rallavan.androidtiendaalemana.R;
import com.rallavan.androidtiendaalemana.utils.AndroidResources;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreException extends Exception {
	private static final long serialVersionUID = 1L;
	private final String message;
	private int statusCode;
	private int errorCode;
	/**
	 * Set only by fromJsonObject. Otherwise the getLocalizedMessage override returns null instead
	 * of Throwable's default of the plain message.
	 */
	private String localizedMessage;

	public int getErrorCode() {
		return errorCode;
	}

	public int getStatusCode() {
		return statusCode;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public String getLocalizedMessage() {
		return localizedMessage;
	}

	public StoreException(String detailMessage) {
		super(detailMessage);
		this.message = detailMessage;
	}

	public StoreException(int statusCode, String detailMessage, Exception inner) {
		super(detailMessage, inner);
		this.message = detailMessage;
		this.statusCode = statusCode;
	}
	
	public StoreException(int statusCode, String detailMessage) {
		super(detailMessage);
		this.message = detailMessage;
		this.statusCode = statusCode;
	}

	public String applicationMessage(Context context) {
		// Locale.US keeps the digits ASCII: errorCode 404 gives "error_404". A constructor-built
		// exception has errorCode 0 and looks up "error_0".
		String serverErrorResName = String.format(Locale.US, "error_%d", errorCode);
		int id = AndroidResources.getStringId(serverErrorResName);
		if (id == -1)
			id = R.string.server_error;

		return context.getString(id);
	}

	public static StoreException fromJson(String information) throws JSONException {
		return fromJsonObject(new JSONObject(information));
	}

	/**
	 * All four keys are required, and getString or getInt throws JSONException when any is
	 * missing.
	 */
	public static StoreException fromJsonObject(JSONObject jObject) throws JSONException {
		String message = jObject.getString("message");
		StoreException ex = new StoreException(message);

		ex.localizedMessage = jObject.getString("localizedMessage");
		ex.statusCode = jObject.getInt("statusCode");
		ex.errorCode = jObject.getInt("errorCode");
		return ex;
	}
}
