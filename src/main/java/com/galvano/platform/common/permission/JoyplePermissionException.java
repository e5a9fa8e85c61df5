/*
 * Exception for permission requests that either carries a fixed error type with a numeric code and
 * message, or a plain message and optional cause. The code and message getters and toString read
 * the type when one is set and otherwise fall back.
 */
package com.galvano.platform.common.permission;

public class JoyplePermissionException extends Exception {
	private JoyplePermissionExceptionType exceptionType = null;

	/**
	 * The implicit super() sets no message, so getMessage() is null here; the text is read through
	 * getErrorMessage instead.
	 */
	public JoyplePermissionException(JoyplePermissionExceptionType type) {
		exceptionType = type;
	}

	public JoyplePermissionException(String msg) {
		super(msg);
	}

	public JoyplePermissionException(String msg, Exception e) {
		super(msg, e);
	}

	/**
	 * Each type pairs a code from -600 to -606 with fixed text.
	 */
	public enum JoyplePermissionExceptionType {
		PERMISSION_ERROR(-600, "permission defulat error"),
		ACTIVITY_NULL(-601, "activity is null"),
		NOT_BULID_VERSION(-602, "Request Dangerous Permission enabled Build version 23+"),
		PERMISSION_NOT_EXIST(-603, "Not android Dangerous Permission or not exist AndroidManifest.xml"),
		USER_DENIED(-604, "The user denied android permission"),
		NOT_DESC(-605, "Not description"),
		SNACKBAR_ALREADY_PERMISSION(-606, "Already permission. not show snack bar");

		private String errorMessage;
		private int errorCode;

		JoyplePermissionExceptionType(int errorCode, String errorMessage) {
			this.errorCode = errorCode;
			this.errorMessage = errorMessage;
		}

		public String getErrorMessage() {
			return errorMessage;
		}

		public int getErrorcode() {
			return errorCode;
		}
	}

	public static JoyplePermissionException getExceptionTemplate(JoyplePermissionExceptionType type) {
		return new JoyplePermissionException(type);
	}

	/**
	 * Returns an Integer so that exceptions built from a message give null instead of a code.
	 */
	public Integer getErrorCode() {
		return (exceptionType != null) ? exceptionType.getErrorcode() : null;
	}

	public String getErrorMessage() {
		return (exceptionType != null) ? exceptionType.getErrorMessage() : null;
	}

	@Override
	public String toString() {
		// Exceptions built from a message print through the standard Throwable form.
		if (exceptionType == null) {
			return super.toString();
		}
		return " ErrorCode : " + exceptionType.getErrorcode() + "  ,  ErrorMessage : " + exceptionType.getErrorMessage();
	}
}
