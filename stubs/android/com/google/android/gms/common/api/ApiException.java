/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.ApiException: a failed API
 * call with its status code (CommonStatusCodes or an API's own codes).
 */
package com.google.android.gms.common.api;

public class ApiException extends Exception {
	private final int mStatusCode;

	/**
	 * Built from a code and a message here, whereas the public class is built from a Status.
	 */
	public ApiException(int statusCode, String statusMessage) {
		super(statusCode + ": " + (statusMessage != null ? statusMessage : ""));
		mStatusCode = statusCode;
	}

	public int getStatusCode() {
		return mStatusCode;
	}
}
