/*
 * Stand-in for the Facebook SDK's com.facebook.FacebookRequestError: the error of a Graph request.
 */
package com.facebook;

public final class FacebookRequestError {
	private final int mErrorCode;
	private final String mErrorType;
	private final String mErrorMessage;

	public FacebookRequestError(int errorCode, String errorType, String errorMessage) {
		mErrorCode = errorCode;
		mErrorType = errorType;
		mErrorMessage = errorMessage;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public String getErrorType() {
		return mErrorType;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	/**
	 * This makes a new message-only exception on each call, unlike the SDK's stored one.
	 */
	public FacebookException getException() {
		return new FacebookException(mErrorMessage);
	}
}
