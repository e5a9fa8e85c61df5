/*
 * Stand-in for the Facebook SDK's com.facebook.login.LoginManager. logInWithReadPermissions opens
 * the login screen (FacebookActivity) for a result with request code 64206; the result, handed
 * to the CallbackManager by the app's onActivityResult, becomes the current access token and
 * reaches the registered FacebookCallback.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class LoginManager {

	public static final String EXTRA_APPLICATION_ID = "com.facebook.standin.APPLICATION_ID";
	public static final String EXTRA_PERMISSIONS = "com.facebook.standin.PERMISSIONS";
	public static final String EXTRA_TOKEN = "com.facebook.standin.TOKEN";
	public static final String EXTRA_ERROR = "com.facebook.standin.ERROR";

	private static final LoginManager INSTANCE = new LoginManager();

	private Set<String> mRequestedPermissions = new HashSet<>();

	public static LoginManager getInstance() {
		return INSTANCE;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		synchronized (this) {
			mRequestedPermissions = new HashSet<>(permissions);
		}
		Intent intent = new Intent(activity, FacebookActivity.class);
		intent.putExtra(EXTRA_APPLICATION_ID, FacebookSdk.getApplicationId());
		intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
		activity.startActivityForResult(intent, CallbackManagerImpl.LOGIN_REQUEST_CODE);
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
		((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.LOGIN_REQUEST_CODE, new CallbackManagerImpl.Callback() {
			@Override
			public boolean onActivityResult(int resultCode, Intent data) {
				return LoginManager.this.onActivityResult(resultCode, data, callback);
			}
		});
	}

	/**
	 * Clears the current access token.
	 */
	public void logOut() {
		// Clears only the token here; the SDK's logOut also clears the current Profile.
		AccessToken.setCurrentAccessToken(null);
	}

	boolean onActivityResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
		if (resultCode == Activity.RESULT_CANCELED) {
			callback.onCancel();
			return true;
		}
		if (data == null || resultCode != Activity.RESULT_OK) {
			callback.onError(new FacebookException("Unexpected call to LoginManager.onActivityResult"));
			return true;
		}
		if (data.hasExtra(EXTRA_ERROR)) {
			callback.onError(new FacebookException(data.getStringExtra(EXTRA_ERROR)));
			return true;
		}

		try {
			JSONObject info = new JSONObject(data.getStringExtra(EXTRA_TOKEN));
			JSONArray perms = info.getJSONArray("permissions");
			Set<String> granted = new HashSet<>();
			for (int i = 0; i < perms.length(); i++) {
				granted.add(perms.getString(i));
			}
			AccessToken token = new AccessToken(info.getString("token"), info.getString("application_id"), info.getString("user_id"), granted, new Date(info.getLong("expires_at")));
			AccessToken.setCurrentAccessToken(token);

			Set<String> denied;
			synchronized (this) {
				denied = new HashSet<>(mRequestedPermissions);
			}
			denied.removeAll(granted);
			// Succeeds here even when no permission was granted; the SDK calls onCancel instead
			// when the login granted no permission.
			callback.onSuccess(new LoginResult(token, granted, denied));
		} catch (JSONException | NullPointerException e) {
			callback.onError(new FacebookException("Invalid login result"));
		}
		return true;
	}
}
