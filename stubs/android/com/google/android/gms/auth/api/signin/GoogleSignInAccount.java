/*
 * Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInAccount:
 * the signed-in Google account. The ID token is present only when the sign-in asked for one.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInAccount {

	static final String EXTRA_ID = "com.google.android.gms.auth.api.signin.standin.ACCOUNT_ID";
	static final String EXTRA_EMAIL = "com.google.android.gms.auth.api.signin.standin.ACCOUNT_EMAIL";
	static final String EXTRA_ID_TOKEN = "com.google.android.gms.auth.api.signin.standin.ACCOUNT_ID_TOKEN";

	private final String mId;
	private final String mEmail;
	private final String mIdToken;

	public GoogleSignInAccount(String id, String email, String idToken) {
		mId = id;
		mEmail = email;
		mIdToken = idToken;
	}

	public String getId() {
		return mId;
	}

	/**
	 * null unless the sign-in asked for the email.
	 */
	public String getEmail() {
		return mEmail;
	}

	public String getIdToken() {
		return mIdToken;
	}

	/**
	 * Puts the account into a sign-in result intent.
	 */
	public void writeTo(Intent intent) {
		intent.putExtra(EXTRA_ID, mId);
		intent.putExtra(EXTRA_EMAIL, mEmail);
		intent.putExtra(EXTRA_ID_TOKEN, mIdToken);
	}

	static GoogleSignInAccount fromIntent(Intent intent) {
		String id = intent.getStringExtra(EXTRA_ID);
		if (id == null) {
			return null;
		}
		return new GoogleSignInAccount(id, intent.getStringExtra(EXTRA_EMAIL), intent.getStringExtra(EXTRA_ID_TOKEN));
	}
}
