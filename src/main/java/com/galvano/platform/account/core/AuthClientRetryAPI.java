/*
 * Retries authorization by asking the server to reissue tokens with no extra parameters, then
 * restores the session from the new pair and reports TOKEN_REISSUED. Errors go to handleException
 * with the caller's callback. It is a singleton with no login data of its own, so its IdP steps
 * and init succeed at once and its account info is always an empty map.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.os.Bundle;

import com.galvano.platform.account.JoypleAccountAPI;
import com.galvano.platform.account.exception.JoypleRuntimeException;
import com.galvano.platform.account.model.JoypleToken;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.common.AuthType;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.HashMap;
import java.util.Map;

final class AuthClientRetryAPI extends AuthClient {
	private static final String TAG = JoypleUtil.GetClassTagName( AuthClientRetryAPI.class );

	private static final class AuthClientHolder {
		public static final AuthClientRetryAPI instance = new AuthClientRetryAPI();
	}

	/**
	 * Kept on the singleton: the callback of the latest call. The response handlers answer the
	 * callback of their own call, so calls that overlap each hear once.
	 */
	JoypleSession.JoypleStatusCallback _authorizationCallback;

	public static AuthClientRetryAPI getInstance() {
		return AuthClientHolder.instance;
	}

	@Override
	public void setExtraData(Bundle data) {
	}

	@Override
	public void authorizeByType(final Activity activity, final int authorizeType,
			final JoypleSession.JoypleStatusCallback authorizationCallback) {

		// A null callback throws before any request is made, since results are only delivered
		// through it.
		if( authorizationCallback == null ) {
			throw new JoypleRuntimeException("Unable authorize: authorizationCallback is NULL.");
		}

		_authorizationCallback = authorizationCallback;
		JoypleAccountAPI.requestAPI(
				JoypleAccountAPI.getAuthorizationRequest(JoypleAccountAPI.REISSUED_URI, null, new ObjectCallback<JoypleToken>() {

					@Override
					public void onComplete(final JoypleToken joypleToken, final Response response) {
						// When both new tokens are non-empty, restoring first stores them and
						// marks the session OPEN, so getActiveSession in the callback returns the
						// refreshed session.
						JoypleSession.restoreSessionByTokenInfo( joypleToken.getAccessToken(), joypleToken.getRefreshToken() );
						authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.TOKEN_REISSUED, null);
					}

					@Override
					public void onError(final Response error) {
						handleException(error, authorizationCallback);
					}
				}));
	}

	@Override
	public void idpLogin(Activity activity, JoypleResultCallback<Void> callback) {
		callback.onResult(JoypleResult.getSuccessResult());
	}

	@Override
	public void autoIdpLogin(Activity activity, JoypleResultCallback<Void> callback) {
		callback.onResult(JoypleResult.getSuccessResult());
	}

	@Override
	void notifySessionStatus() {
		// do Nothing....
		// 여기서 Session State에 대한 관리는 하지 않는다.
		// 세션상태 관리는 각 AuthClient의 구현에서 직접 관리함.
	}
	
	@Override
	Map<String, Object> getAcountInfo() {
		// An empty map, so an account request built from it carries no client-specific fields.
		return new HashMap<String, Object>();
	}

	@Override
	final AuthType getAuthType() {
		return AuthType.RETRY_API;
	}

	@Override
	String getEmail() {
		return "";
	}

	@Override
	String getPwd() {
		return "";
	}

	@Override
	String getToken() {
		// This client has no token of its own, so callers get null here, unlike the empty strings
		// from getEmail and getPwd.
		return null;
	}

	@Override
	public void init(Activity activity, JoypleResultCallback<AuthClient> callback) {
		callback.onResult(JoypleResult.getSuccessResult(getInstance()));
	}
}
