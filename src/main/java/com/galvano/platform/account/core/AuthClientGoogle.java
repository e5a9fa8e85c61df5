/*
 * Signs a player in or links an account through Google, then hands the resulting ID token to the
 * shared login flow. authorizeByType chooses the path. The access-token types skip the Google
 * sign-in. Every other type runs init, then idpLogin, and then either checkAccount and the
 * optional policy screen before joypleAuthorize, or an account link. The token lives in
 * _googleIdToken: init clears it, idpLogin and setExtraData fill it, and getToken falls back to it
 * when the Google service has none.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.os.Bundle;

import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.exception.JoypleRuntimeException;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.common.AuthType;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.idp.google.JoypleGoogleService;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.policy.JoyplePolicyInfo;
import com.galvano.platform.common.policy.JoyplePolicyManager;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.utils.ObjectUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthClientGoogle extends AuthClient {

	/** default TAG for debug */
	private static final String TAG	= JoypleUtil.GetClassTagName(AuthClientGoogle.class);

	/** google ID token holder */
	private String	_googleIdToken	= "";


	/**
	 * get singleton instance
	 * 
	 * @return singleton instance
	 */
	public static AuthClientGoogle getInstance()
	{
		return AuthClientHolder.instance;
	}


	@Override
	public void authExpires()
	{
		JoypleLogger.d(TAG + "authExpires()");
		// Only the Google service is expired here; _googleIdToken keeps its value, so getToken may
		// still return it.
		JoypleGoogleService.getInstance().expires();
	}


	@Override
	public void authorizeByType(Activity activity, int authorizeType, JoypleSession.JoypleStatusCallback authorizationCallback)
	{
		if (authorizationCallback == null)
			throw new JoypleRuntimeException("Unable authorize: authorizationCallback is NULL.");

		JoypleLogger.d(TAG + "thidPartyLogin!!");
		// Kept in the inherited field because the nested callbacks below read it later to choose
		// login or link.
		_authorizeType = authorizeType;

		// A token that the game holds logs in (2) or links (4) as it is, without the SDK's own sign-in.
		if (authorizeType == Joyple.AUTH_LOGIN_ACCESS_TOKEN_TYPE) {
			joypleAuthorize(activity, authorizationCallback);
			return;
		} else if (authorizeType == Joyple.AUTH_CONNECT_ACCESS_TOKEN_TYPE) {
			thirdPartyAccountLink(activity, _googleIdToken);
			return;
		}

		// All other types first initialise the Google service; a failed init is reported as
		// ACCESS_FAILED with the service's own error code and message.
		init(activity, new JoypleResultCallback<AuthClient>() {

			@Override
			public void onResult(JoypleResult<AuthClient> result)
			{
				if (result.isSuccess() == false)
				{
					JoypleException exception = new JoypleException(result.getErrorMessage());
					exception.setAPIError(JoypleException.getApiErrorJoypleObject(result.getErrorCode(), result.getErrorMessage()));

					authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, exception);
					return;
				}

				idpLogin(activity, new JoypleResultCallback<Void>() {

					@Override
					public void onResult(JoypleResult<Void> result)
					{
						if (result.isSuccess() == false)
						{
							JoypleException exception = new JoypleException(result.getErrorMessage());
							exception.setAPIError(JoypleException.getApiErrorJoypleObject(result.getErrorCode(), result.getErrorMessage()));

							authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, exception);
							return;
						}
						else
						{
							_googleIdToken = JoypleGoogleService.getInstance().getIdToken();
							// Only a plain login runs the account check and login; a link requests
							// an account link with the current token.
							if( _authorizeType == Joyple.AUTH_LOGIN_TYPE)
							{
								Map<String, Object> checkAccountParamMap = new HashMap<String, Object>();
								checkAccountParamMap.put("login_type", getAuthType().getLoginType());
								// The account check identifies the player by the Google user id,
								// not by the token.
								checkAccountParamMap.put("id", JoypleGoogleService.getInstance().getUserId());

								checkAccount(activity, Request.RequestType.COMMON, checkAccountParamMap, new CheckAccountCallback() 
								{
									@Override
									public void success(JSONObject data) throws JSONException 
									{
										// Only a value of exactly 1 marks the EULA as accepted; a
										// missing "policy" key makes getInt throw JSONException,
										// which success passes to its caller.
										if(data.getInt("policy")==1)
										{
											Joyple.getInstance().setAllowedEULA(true);
										}
										else
										{
											Joyple.getInstance().setAllowedEULA(false);
										}

										// When the game skips the EULA, login goes ahead whatever
										// the server reported; otherwise the policy screen must
										// succeed first.
										if(Joyple.getInstance().isIgnoreEURA())
										{
											joypleAuthorize(activity, authorizationCallback);
										}
										else
										{
											//show UI
											JoyplePolicyManager.GetInstance().ShowSelectPolicyUI(activity, new JoypleResultCallback<List<JoyplePolicyInfo>>() 
											{
												@Override
												public void onResult(JoypleResult<List<JoyplePolicyInfo>> result)
												{
													if (result.isSuccess())
													{
														joypleAuthorize(activity, authorizationCallback);
													}
													else
													{
														// A declined or failed policy screen expires the
														// session before reporting ACCESS_FAILED, always
														// with code -521 in place of the screen's own error
														// code.
														doExpiresSession();
														JoypleException exception = new JoypleException(result.getErrorMessage());
														exception.setAPIError(JoypleException.getApiErrorJoypleObject(-521, result.getErrorMessage()));
														authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, exception);
													}
												}
											});
										}
									}

									@Override
									public void failed(Response response) 
									{
										// A failed account check goes to the shared handler with
										// the same status callback.
										handleException(response, authorizationCallback);
									}

								});
							}
							else
							{
								//request third party account link
								thirdPartyAccountLink(activity, getToken());
							}
						}
					}
				});
			}

		});
	}


	@Override
	public void autoIdpLogin(Activity activity, JoypleResultCallback<Void> callback)
	{
		JoypleGoogleService.getInstance().googleAutoLogin(activity, callback);
	}


	@Override
	Map<String, Object> getAcountInfo()
	{
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("sns_access_token", getToken());

		return param;
	}


	@Override
	AuthType getAuthType()
	{
		return AuthType.GOOGLE;
	}


	@Override
	String getEmail()
	{
		return "";
	}


	@Override
	String getPwd()
	{
		return "";
	}


	/*
	 * Prefer the current id token of the Google service, fall back to the stored one
	 */
	@Override
	public String getToken()
	{	
		String strToken = JoypleGoogleService.getInstance().getIdToken();
		// Example: if the service returns an empty token and the field holds one passed in by
		// setExtraData, the stored one is returned; if both are empty the result is empty.
		if (ObjectUtils.isEmpty(strToken) == true)
			return _googleIdToken;
		else
			return strToken;
	}


	@Override
	public void idpLogin(Activity activity, final JoypleResultCallback<Void> callback)
	{
		JoypleGoogleService.getInstance().goolgeLogin(activity, new JoypleResultCallback<Void>() {

			@Override
			public void onResult(JoypleResult<Void> result)
			{
				if (result.isSuccess())
				{
					// Only a successful sign-in overwrites the stored token; on failure the old
					// value stays and the result is passed through unchanged.
					_googleIdToken = JoypleGoogleService.getInstance().getIdToken();
				}

				callback.onResult(result);
			}
		});
	}


	@Override
	public void init(Activity activity, final JoypleResultCallback<AuthClient> callback)
	{
		// Cleared before the service init, so getToken cannot fall back to a token from before
		// this init.
		_googleIdToken = "";

		JoypleGoogleService.getInstance().init(activity, new JoypleResultCallback<Void>() {

			@Override
			public void onResult(JoypleResult<Void> result)
			{
				if (callback != null)
				{
					// Turns the Void result into one carrying this singleton: status 1 on success
					// and 0 on failure, with the service's error code and message copied either
					// way.
					JoypleResult<AuthClient> authClientResult = new JoypleResult.Builder<AuthClient>()
					.status(result.isSuccess() ? 1 : 0)
					.content(getInstance())
					.error(result.getErrorCode(), result.getErrorMessage())
					.build();

					callback.onResult(authClientResult);
				}
			}
		});
	}


	@Override
	final void notifySessionStatus()
	{
		JoypleLogger.d(TAG + "notify Session status");
		Joyple.getInstance().setAuthType(getAuthType());
	}


	@Override
	public void setExtraData(Bundle extra)
	{
		// A missing key yields "" through the default argument, which empties the token; a null
		// Bundle throws NullPointerException.
		_googleIdToken = extra.getString("sns_access_token", "");
	}


	private static final class AuthClientHolder
	{
		/**
		 * The JVM creates the instance once, the first time getInstance touches this holder.
		 */
		public static final AuthClientGoogle instance = new AuthClientGoogle();
	}

}
