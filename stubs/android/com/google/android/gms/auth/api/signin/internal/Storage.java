/*
 * Stand-in for Google Play services' com.google.android.gms.auth.api.signin.internal.Storage: the
 * sign-in state of this app. It also holds the stand-in's device account: its id is made once
 * (a 21-digit number, as Google account ids are) and kept in the stand-in's preferences.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public class Storage {

	private static final String PREFS = "com.google.android.gms.signin";
	private static final String KEY_ACCOUNT_ID = "standin_device_account_id";
	private static final String KEY_SIGNED_IN = "signed_in";

	private static Storage sInstance;

	private final SharedPreferences mPrefs;

	private Storage(Context context) {
		mPrefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static synchronized Storage getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new Storage(context);
		}
		return sInstance;
	}

	/**
	 * The id of the device's Google account, made on first use.
	 */
	public synchronized String getDeviceAccountId() {
		String id = mPrefs.getString(KEY_ACCOUNT_ID, null);
		if (id == null) {
			SecureRandom random = new SecureRandom();
			StringBuilder sb = new StringBuilder("1");
			for (int i = 0; i < 20; i++) {
				sb.append(random.nextInt(10));
			}
			id = sb.toString();
			mPrefs.edit().putString(KEY_ACCOUNT_ID, id).commit();
		}
		return id;
	}

	public String getDeviceAccountEmail() {
		String id = getDeviceAccountId();
		return "user" + id.substring(id.length() - 8) + "@gmail.com";
	}

	public synchronized boolean isSignedIn() {
		return mPrefs.getBoolean(KEY_SIGNED_IN, false);
	}

	/**
	 * Signs this app in with the device account and returns the account as the options ask for it:
	 * an ID token only with requestIdToken, the email only with requestEmail or an ID token.
	 */
	public synchronized GoogleSignInAccount signIn(GoogleSignInOptions options) {
		mPrefs.edit().putBoolean(KEY_SIGNED_IN, true).commit();

		String id = getDeviceAccountId();
		String email = getDeviceAccountEmail();
		String idToken = null;
		if (options.getServerClientId() != null) {
			idToken = makeIdToken(options.getServerClientId(), id, email);
		}
		boolean withEmail = options.isEmailRequested() || idToken != null;
		return new GoogleSignInAccount(id, withEmail ? email : null, idToken);
	}

	public synchronized void signOut() {
		mPrefs.edit().putBoolean(KEY_SIGNED_IN, false).commit();
	}

	/**
	 * An unsigned JWT ("alg":"none") with the claims of a Google ID token; a server stand-in reads
	 * sub (the account id) and aud (its client id) from the payload.
	 */
	private static String makeIdToken(String audience, String subject, String email) {
		long now = System.currentTimeMillis() / 1000L;
		JSONObject header = new JSONObject();
		JSONObject payload = new JSONObject();
		try {
			// Google's real ID tokens are signed with RS256, so a verifier that checks Google's
			// keys rejects this unsigned token.
			header.put("alg", "none");
			header.put("typ", "JWT");
			payload.put("iss", "https://accounts.google.com");
			payload.put("azp", audience);
			payload.put("aud", audience);
			payload.put("sub", subject);
			payload.put("email", email);
			payload.put("email_verified", true);
			payload.put("iat", now);
			payload.put("exp", now + 3600);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return encode(header) + "." + encode(payload) + ".";
	}

	private static String encode(JSONObject json) {
		return Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
	}
}
