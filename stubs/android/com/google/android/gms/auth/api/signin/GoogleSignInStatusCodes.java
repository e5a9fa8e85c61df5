/*
 * Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class GoogleSignInStatusCodes extends CommonStatusCodes {
	/**
	 * Play services also defines SIGN_IN_CURRENTLY_IN_PROGRESS (12502), which is missing here.
	 */
	public static final int SIGN_IN_FAILED = 12500;
	public static final int SIGN_IN_CANCELLED = 12501;

	/**
	 * Extra of a sign-in result intent that carries the status code of a failed sign-in.
	 */
	public static final String EXTRA_STATUS = "googleSignInStatus";

	private GoogleSignInStatusCodes() {
	}
}
