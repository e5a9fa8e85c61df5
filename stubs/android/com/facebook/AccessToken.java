/*
 * Stand-in for the Facebook SDK's com.facebook.AccessToken: a user access token with its granted
 * permissions. The current token is kept in the SDK's preferences, as the SDK caches it, so it
 * survives a restart; FacebookSdk.sdkInitialize loads it.
 */
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {

	private static final String PREFS = "com.facebook.AccessTokenManager.SharedPreferences";
	private static final String KEY_CACHED = "com.facebook.AccessTokenManager.CachedAccessToken";

	private static AccessToken sCurrent;

	private final String mToken;
	private final String mApplicationId;
	private final String mUserId;
	private final Set<String> mPermissions;
	private final Date mExpires;

	public AccessToken(String accessToken, String applicationId, String userId, Collection<String> permissions, Date expirationTime) {
		// Unlike the SDK's constructor, this one checks no argument and takes no declined
		// permissions, token source or refresh time; a null permission collection becomes an empty
		// set.
		mToken = accessToken;
		mApplicationId = applicationId;
		mUserId = userId;
		mPermissions = Collections.unmodifiableSet(new HashSet<>(permissions != null ? permissions : Collections.<String>emptySet()));
		mExpires = expirationTime;
	}

	public static synchronized AccessToken getCurrentAccessToken() {
		return sCurrent;
	}

	/**
	 * Sets (or with null clears) the current token and its cached copy.
	 */
	public static synchronized void setCurrentAccessToken(AccessToken token) {
		// Only stores the token and its cached copy; the SDK also broadcasts the change to its
		// AccessTokenTracker instances, which this stub never does.
		sCurrent = token;
		Context context = FacebookSdk.getApplicationContext();
		if (context == null) {
			return;
		}
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
		if (token == null) {
			editor.remove(KEY_CACHED);
		} else {
			editor.putString(KEY_CACHED, token.toJson().toString());
		}
		editor.commit();
	}

	static synchronized void loadCurrentAccessToken(Context context) {
		String cached = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_CACHED, null);
		if (cached == null) {
			return;
		}
		try {
			JSONObject json = new JSONObject(cached);
			JSONArray perms = json.getJSONArray("permissions");
			Set<String> permissions = new HashSet<>();
			for (int i = 0; i < perms.length(); i++) {
				permissions.add(perms.getString(i));
			}
			sCurrent = new AccessToken(json.getString("token"), json.getString("application_id"), json.getString("user_id"), permissions, new Date(json.getLong("expires_at")));
		} catch (JSONException e) {
			sCurrent = null;
		}
	}

	public String getToken() {
		return mToken;
	}

	public String getApplicationId() {
		return mApplicationId;
	}

	public String getUserId() {
		return mUserId;
	}

	public Set<String> getPermissions() {
		return mPermissions;
	}

	public Date getExpires() {
		return mExpires;
	}

	public boolean isExpired() {
		return new Date().after(mExpires);
	}

	private JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("token", mToken);
			json.put("application_id", mApplicationId);
			json.put("user_id", mUserId);
			json.put("permissions", new JSONArray(mPermissions));
			json.put("expires_at", mExpires.getTime());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return json;
	}
}
