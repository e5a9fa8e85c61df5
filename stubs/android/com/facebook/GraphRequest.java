/*
 * Stand-in for the Facebook SDK's com.facebook.GraphRequest, for the /me request. The reply comes
 * from the stand-in's server state (internal.FacebookServerStandIn): the token's user with the
 * fields asked for ("fields"; default id and name), email only with the email permission. The
 * request runs on its own thread and the callback on the main thread.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.internal.FacebookServerStandIn;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GraphRequest {

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	/**
	 * One worker thread serves all requests, so they run one at a time in call order; the SDK runs
	 * them on its shared thread pool.
	 */
	private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

	private final AccessToken mAccessToken;
	private final GraphJSONObjectCallback mCallback;
	private Bundle mParameters = new Bundle();

	private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		mAccessToken = accessToken;
		mCallback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		return new GraphRequest(accessToken, callback);
	}

	public void setParameters(Bundle parameters) {
		mParameters = (parameters != null) ? parameters : new Bundle();
	}

	/**
	 * Returns nothing, unlike the SDK's executeAsync, which returns the GraphRequestAsyncTask it
	 * starts.
	 */
	public void executeAsync() {
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final GraphResponse response = executeMe();
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (mCallback != null) {
							mCallback.onCompleted(response.getJSONObject(), response);
						}
					}
				});
			}
		});
	}

	private GraphResponse executeMe() {
		if (mAccessToken == null) {
			return new GraphResponse(null, new FacebookRequestError(2500, "OAuthException", "An active access token must be used to query information about the current user."));
		}

		FacebookServerStandIn server = FacebookServerStandIn.getInstance(FacebookSdk.getApplicationContext());
		JSONObject info = server.lookupToken(mAccessToken.getToken());
		if (info == null) {
			return new GraphResponse(null, new FacebookRequestError(190, "OAuthException", "Invalid OAuth access token."));
		}

		try {
			String userId = info.getString("user_id");
			JSONArray perms = info.getJSONArray("permissions");
			boolean emailGranted = false;
			for (int i = 0; i < perms.length(); i++) {
				if ("email".equals(perms.getString(i))) {
					emailGranted = true;
				}
			}

			String fields = mParameters.getString("fields", "id,name");
			JSONObject me = new JSONObject();
			for (String field : fields.split(",")) {
				String name = field.trim();
				if (name.equals("id")) {
					me.put("id", userId);
				} else if (name.equals("name")) {
					me.put("name", "Facebook User " + userId.substring(userId.length() - 4));
				} else if (name.equals("email") && emailGranted) {
					me.put("email", server.getEmail(userId));
				}
			}
			return new GraphResponse(me, null);
		} catch (JSONException e) {
			return new GraphResponse(null, new FacebookRequestError(1, "GraphMethodException", e.getMessage()));
		}
	}
}
