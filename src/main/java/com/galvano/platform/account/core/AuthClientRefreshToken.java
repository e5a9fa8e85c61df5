/*
 * Automatic re-login from locally stored tokens. It restores the session from the saved access and
 * refresh tokens and re-initializes the client of the last login type. It then runs that client's
 * silent IdP login and an account check, settles the EULA state, and asks the server to reissue
 * tokens. Every outcome goes through the one JoypleStatusCallback passed to authorizeByType, with
 * ACCESS_FAILED on each failure path. onActivityResult and authExpires are forwarded to the client
 * of the last login type, read from Joyple's current auth type, so that value must be set before
 * they are called.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.galvano.platform.account.JoypleAccountAPI;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.exception.JoypleRuntimeException;
import com.galvano.platform.account.exception.type.JoypleExceptionType;
import com.galvano.platform.account.model.JoypleToken;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.common.AuthType;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.JoypleSharedPreferenceManager;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.policy.JoyplePolicyInfo;
import com.galvano.platform.common.policy.JoyplePolicyManager;
import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class AuthClientRefreshToken extends AuthClient {

	private static final String TAG = JoypleUtil.GetClassTagName( AuthClientRefreshToken.class );

	public static AuthClientRefreshToken getInstance() {
		return AuthClientHolder.instance;
	}

	private static final class AuthClientHolder {
		public static final AuthClientRefreshToken instance = new AuthClientRefreshToken();
	}

	@Override
	void notifySessionStatus() {
		// do Nothing....
		// 여기서 Session State에 대한 관리는 하지 않는다.
		// 세션상태 관리는 각 AuthClient의 구현에서 직접 관리함.
	}

	@Override
	public void setExtraData(Bundle data) {
		// right now. do Nothing....
	}

	@Override
	public void authorizeByType(final Activity activity, final int authorizeType, final JoypleSession.JoypleStatusCallback authorizationCallback) {
		// A null callback throws at once, since every later outcome, including the empty-token
		// case, is delivered only through it.
		if (authorizationCallback == null) {
			throw new JoypleRuntimeException("Unable authorize: authorizationCallback is NULL.");
		}

		// 로컬에서 토큰을 가져온다.
		String accessToken = JoypleSharedPreferenceManager.getAccessToken(activity);
		String refreshToken = JoypleSharedPreferenceManager.getRefreshToken(activity);

		// 비어있으면 에러.
		if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(refreshToken)) {
			// Both tokens are required: if either is null or empty, nothing is restored and the
			// caller gets ACCESS_FAILED with the auto-login failure template.
			authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.CLIENT_AUTO_LOGIN_FAIL));
			return;
		}

		// 토큰 세션 복원
		JoypleSession.restoreSessionByTokenInfo(accessToken, refreshToken);
		// By this point the session has been restored from the stored tokens, which marks it OPEN
		// and broadcasts that before any server check has run.
		JoypleLogger.d(TAG + "requestTokenRefresh:%s", Joyple.getInstance().getAuthType());

		DeviceUtilsManager.getInstance().initialize(activity);

		// 마지막 로그인 타입의 AuthClient 초기화
		AuthClient.getInstance(Joyple.getInstance().getAuthType().getLoginType()).init(activity, new JoypleResultCallback<AuthClient>() {
			@Override
			public void onResult(JoypleResult<AuthClient> result) {

				// If the last-login client fails to initialize, the session is expired and its
				// error code and message are passed on as the API error of an ACCESS_FAILED
				// result.
				if( !result.isSuccess() ) {
					doExpiresSession();
					JoypleException exception = new JoypleException(result.getErrorMessage());
					exception.setAPIError(JoypleException.getApiErrorJoypleObject(result.getErrorCode(), result.getErrorMessage()));

					authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, exception);
					return;
				}

				// Google Play Games auto-login is started with an empty callback, so its outcome
				// never affects this flow.
				JoypleGooglePlayGame.getInstance().autoLogin(activity, new JoypleResultCallback<Void>() {
					@Override
					public void onResult(JoypleResult<Void> result) {
					}
				});

				// The client returned by init runs its silent IdP login; checkAccount follows
				// whatever result it gives, because the inner result is not read.
				result.getContent().autoIdpLogin(activity, new JoypleResultCallback<Void>() {
					@Override
					public void onResult(JoypleResult<Void> result) {

						checkAccount(activity, Request.RequestType.AUTHORIZATION, null, new CheckAccountCallback() {
							// policy가 1이면 EULA 동의 상태로 설정한다.
							@Override
							public void success(JSONObject joApiResponse) throws JSONException {
								// Any policy value other than 1, for example 0, stores the EULA as
								// not allowed.
								if (joApiResponse.getInt("policy") == 1) {
									Joyple.getInstance().setAllowedEULA(true);
								} else {
									Joyple.getInstance().setAllowedEULA(false);
								}

								// EULA 무시 설정이면 바로 토큰 갱신
								if(Joyple.getInstance().isIgnoreEURA()) {
									// With isIgnoreEURA set, the policy screen is skipped and
									// tokens are reissued right away, whatever the policy value
									// was.
									requestAutoLogin(activity, authorizationCallback);
								}
								else {
									// 이용약관 선택 화면 표시 후 토큰 갱신
									JoyplePolicyManager.GetInstance().ShowSelectPolicyUI(activity, new JoypleResultCallback<List<JoyplePolicyInfo>>() {
										@Override
										public void onResult(JoypleResult<List<JoyplePolicyInfo>> result) {
											// A failed policy screen expires the session and
											// reports ACCESS_FAILED with the fixed API error code
											// -521 and the screen's message.
											if (!result.isSuccess()) {
												doExpiresSession();
												JoypleException exception = new JoypleException(result.getErrorMessage());
												exception.setAPIError(JoypleException.getApiErrorJoypleObject(-521, result.getErrorMessage()));

												authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, exception);
												return;
											}

											requestAutoLogin(activity, authorizationCallback);
										}
									});
								}
							}

							@Override
							public void failed(Response error) {
								// Account check failures are handed to handleException along with
								// the same callback.
								handleException(error, authorizationCallback);
							}
						});
					}
				});
			}
		});
	}

	/**
	 * Refresh Token으로 토큰을 갱신 요청하는 부분.
	 * @param activity
	 * @param authorizationCallback
	 */

	private void requestAutoLogin(final Activity activity, final JoypleSession.JoypleStatusCallback authorizationCallback)
	{
		// 성공시 새로 토큰을 저장... 그리고 다시 로그인 진행....
		Map<String, Object> requestParam = new HashMap<String, Object>();
		// The reissue request always carries the device mcc and the market code from
		// GetMarketCode(false).
		requestParam.put("mcc", DeviceUtilsManager.getInstance().getMcc());
		requestParam.put("market", GameInfoManager.GetInstance().GetMarket().GetMarketCode(false));

		String jdid = DeviceUtilsManager.getJoypleDeviceId(activity);

		// extra_data is sent only when the current device id and the stored _localJDID are both
		// non-empty and differ. For example, current B and stored A send the JSON text
		// {"old_jdid":"A"}.
		if (!TextUtils.isEmpty(jdid) && !TextUtils.isEmpty(_localJDID) && !jdid.equals(_localJDID)) {

			JSONObject extraData = new JSONObject();
			try {
				extraData.put("old_jdid", _localJDID);

				requestParam.put("extra_data", extraData.toString());

			} catch (JSONException e) {
				// If building the JSON fails, extra_data is left out and the request still goes
				// ahead.
				JoypleLogger.d(TAG + "JSONException = %s", e.getMessage());
			}

			JoypleLogger.d(TAG + "extra data = %s", extraData.toString());
		}

		JoypleAccountAPI.requestAPI(JoypleAccountAPI.getAuthorizationRequest(JoypleAccountAPI.REISSUED_URI, requestParam, new ObjectCallback<JoypleToken>() {
			@Override
			public void onComplete(final JoypleToken joypleToken, final Response response) {
				// Restoring with the reissued pair stores them and marks the session OPEN with its
				// own broadcast; the reissued broadcast follows after that.
				JoypleSession.restoreSessionByTokenInfo(joypleToken.getAccessToken(), joypleToken.getRefreshToken());
				JoypleSession.notifySessionChanged(JoypleSession.SESSION_REISSUED_ACTION);

				JoypleLogger.d(TAG + "%s", "tokens reissued");
				// The new token and the same callback are passed on to the profile request step.
				storeTokenNRequestJoypleProfileInfo(activity,joypleToken, authorizationCallback);
			}

			@Override
			public void onError(Response error) {
				handleException(error, authorizationCallback);
			}
		}));
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// Base handling runs first. The result is then forwarded to the client of the last login
		// type, which runs the IdP flow.
		super.onActivityResult(activity, requestCode, resultCode, data);

		AuthClient.getInstance(Joyple.getInstance().getAuthType().getLoginType()).onActivityResult(activity, requestCode, resultCode, data);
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
	Map<String, Object> getAcountInfo() {
		return new HashMap<String, Object>();
	}

	@Override
	AuthType getAuthType() {
		return AuthType.REFRESH_TOKEN;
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
	public String getToken() {
		return null;
	}

	@Override
	public void authExpires() {
		super.authExpires();

		JoypleLogger.d(TAG + "authExpires()");

		// Expiry is also forwarded to the last-login client so its own expiry handling runs too.
		AuthType authType = Joyple.getInstance().getAuthType();
		AuthClient.getInstance(authType.getLoginType()).authExpires();
	}

	@Override
	public void init(Activity activity, JoypleResultCallback<AuthClient> callback) {
		// There is nothing to set up, so this succeeds at once with the singleton.
		callback.onResult(JoypleResult.getSuccessResult(getInstance()));
	}
}
