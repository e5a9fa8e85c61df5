/*
 * Stand-in state of Facebook's servers for the Facebook SDK stand-in (no class of the real SDK):
 * the device user, with an app-scoped user id made once per app id, and the access tokens issued
 * to it. Kept in the stand-in's own preferences. FacebookActivity logs in through it and
 * GraphRequest answers from it.
 */
package com.facebook.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.Collection;

public final class FacebookServerStandIn {

	private static final String PREFS = "com.facebook.standin.server";
	private static final String KEY_USER_PREFIX = "user_";
	private static final String KEY_TOKEN_PREFIX = "token_";

	/**
	 * Lifetime of a user access token (60 days, as long-lived tokens).
	 */
	public static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

	private static FacebookServerStandIn sInstance;

	private final SharedPreferences mPrefs;
	private final SecureRandom mRandom = new SecureRandom();

	private FacebookServerStandIn(Context context) {
		mPrefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static synchronized FacebookServerStandIn getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new FacebookServerStandIn(context);
		}
		return sInstance;
	}

	/**
	 * The device user's id for this app, made on first use.
	 */
	public synchronized String getUserId(String applicationId) {
		String key = KEY_USER_PREFIX + applicationId;
		String id = mPrefs.getString(key, null);
		if (id == null) {
			StringBuilder sb = new StringBuilder();
			sb.append(1 + mRandom.nextInt(9));
			for (int i = 0; i < 15; i++) {
				sb.append(mRandom.nextInt(10));
			}
			id = sb.toString();
			mPrefs.edit().putString(key, id).commit();
		}
		return id;
	}

	/**
	 * Issues a token for the device user of the app with the permissions asked for; returns
	 * {token, user_id, permissions, expires_at}.
	 */
	public synchronized JSONObject login(String applicationId, Collection<String> permissions) {
		byte[] b = new byte[48];
		mRandom.nextBytes(b);
		String token = "EAA" + Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
		JSONObject info = new JSONObject();
		try {
			info.put("token", token);
			info.put("application_id", applicationId);
			info.put("user_id", getUserId(applicationId));
			info.put("permissions", new JSONArray(permissions));
			info.put("expires_at", System.currentTimeMillis() + TOKEN_LIFETIME_MS);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		mPrefs.edit().putString(KEY_TOKEN_PREFIX + token, info.toString()).commit();
		return info;
	}

	/**
	 * What the server knows of a token it issued and that has not expired, or null.
	 */
	public synchronized JSONObject lookupToken(String token) {
		String stored = mPrefs.getString(KEY_TOKEN_PREFIX + token, null);
		if (stored == null) {
			return null;
		}
		try {
			JSONObject info = new JSONObject(stored);
			if (info.getLong("expires_at") < System.currentTimeMillis()) {
				return null;
			}
			return info;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * The device user's email address.
	 */
	public String getEmail(String userId) {
		return "fb" + userId.substring(userId.length() - 8) + "@example.com";
	}
}
