/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.CommonStatusCodes (the codes
 * the other stand-ins fail with).
 */
package com.google.android.gms.common.api;

/**
 * Holds only four of the public class's codes, with the same values.
 */
public class CommonStatusCodes {
	public static final int SUCCESS = 0;
	public static final int SIGN_IN_REQUIRED = 4;
	public static final int INTERNAL_ERROR = 8;
	public static final int DEVELOPER_ERROR = 10;
}
