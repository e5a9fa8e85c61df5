/*
 * Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInOptions
 * (play-services-auth): what a sign-in asks for. DEFAULT_GAMES_SIGN_IN is the Play Games sign-in;
 * requestIdToken asks for an ID token whose audience is the server's client id.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInOptions {

	static final String EXTRA_GAMES = "com.google.android.gms.auth.api.signin.standin.GAMES";
	static final String EXTRA_SERVER_CLIENT_ID = "com.google.android.gms.auth.api.signin.standin.SERVER_CLIENT_ID";
	static final String EXTRA_EMAIL = "com.google.android.gms.auth.api.signin.standin.EMAIL";

	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, null, false);
	public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions(true, null, false);

	private final boolean mGames;
	private final String mServerClientId;
	private final boolean mEmail;

	private GoogleSignInOptions(boolean games, String serverClientId, boolean email) {
		mGames = games;
		mServerClientId = serverClientId;
		mEmail = email;
	}

	public boolean isGames() {
		return mGames;
	}

	/**
	 * The client id given to requestIdToken, or null when no ID token is asked for.
	 */
	public String getServerClientId() {
		return mServerClientId;
	}

	public boolean isEmailRequested() {
		return mEmail;
	}

	void writeTo(Intent intent) {
		intent.putExtra(EXTRA_GAMES, mGames);
		intent.putExtra(EXTRA_SERVER_CLIENT_ID, mServerClientId);
		intent.putExtra(EXTRA_EMAIL, mEmail);
	}

	/**
	 * The options that getSignInIntent wrote into the intent.
	 */
	public static GoogleSignInOptions fromIntent(Intent intent) {
		return new GoogleSignInOptions(intent.getBooleanExtra(EXTRA_GAMES, false),
				intent.getStringExtra(EXTRA_SERVER_CLIENT_ID), intent.getBooleanExtra(EXTRA_EMAIL, false));
	}

	public static final class Builder {
		private boolean mGames;
		private String mServerClientId;
		private boolean mEmail;

		public Builder(GoogleSignInOptions options) {
			mGames = options.mGames;
			mServerClientId = options.mServerClientId;
			mEmail = options.mEmail;
		}

		public Builder requestIdToken(String serverClientId) {
			// A second, different id simply replaces the first here; the Play services Builder
			// throws IllegalArgumentException for two different server client ids.
			mServerClientId = serverClientId;
			return this;
		}

		public Builder requestEmail() {
			mEmail = true;
			return this;
		}

		public GoogleSignInOptions build() {
			return new GoogleSignInOptions(mGames, mServerClientId, mEmail);
		}
	}
}
