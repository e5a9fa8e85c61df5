/*
 * Logs an existing email account in. authorizeByType sends the email and password to checkAccount.
 * It turns the server's game_exists and password_match flags into error codes and records the
 * policy flag. After the optional policy screen it runs the shared joypleAuthorize. setExtraData
 * sets the credentials and init clears them, so setExtraData must come after init for them to
 * reach the server.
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
import com.galvano.platform.common.policy.JoyplePolicyInfo;
import com.galvano.platform.common.policy.JoyplePolicyManager;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class AuthClientJoyple extends AuthClient {

	/** default TAG for debug */
	private static final String TAG				= JoypleUtil.GetClassTagName(AuthClientJoyple.class);
	
	/** client variables */
	private String _email;
	/**
	 * Like _email, null until init or setExtraData assigns it.
	 */
	private String _pwd;
	
	/**
	 * get singleton instance
	 * 
	 * @return singleton instance
	 */
	public static AuthClientJoyple getInstance()
	{
		return AuthClientHolder.instance;
	}
	
	@Override
	public void authorizeByType(Activity activity, int authorizeType, final JoypleSession.JoypleStatusCallback authorizationCallback)
	{
		if (authorizationCallback == null)
			throw new JoypleRuntimeException("Unable authorize: authorizationCallback is NULL.");
	
	
		Map<String, Object> checkAccountParamMap = new HashMap<String, Object>();
		checkAccountParamMap.put("login_type", getAuthType().getLoginType());
		checkAccountParamMap.put("email", _email);
		// Unlike the join check, the password goes along so the server can report password_match.
		checkAccountParamMap.put("password", _pwd);

		checkAccount(activity, Request.RequestType.COMMON, checkAccountParamMap, new CheckAccountCallback() {

			@Override
			public void success(JSONObject data) throws JSONException 
			{
				// Flags are checked in order. If game_exists is 0 the result is UNREGISTERD_USER
				// (-100), before the password is looked at. If password_match is then 0 the result
				// is WRONG_PWD (-101).
				if(data.getInt("game_exists")==0)
				{
					JoypleException exception = new JoypleException("UNREGISTERD_USER");
					exception.setAPIError(JoypleException.getApiErrorJoypleObject(-100, "UNREGISTERD_USER"));

					authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, exception);
				}
				else
				{
					if(data.getInt("password_match")==0)
					{
						JoypleException exception = new JoypleException("WRONG_PWD");
						exception.setAPIError(JoypleException.getApiErrorJoypleObject(-101, "WRONG_PWD"));

						authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, exception);
					}
					else
					{
						// Only 1 marks the EULA as accepted; any other value clears it.
						if(data.getInt("policy")==1)
						{
							Joyple.getInstance().setAllowedEULA(true);
						}
						else
						{
							Joyple.getInstance().setAllowedEULA(false);
						}

						// Skipping the EULA authorizes at once; otherwise the policy screen must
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
										// A failed policy screen expires the session and reports
										// code -521.
										doExpiresSession();
										JoypleException exception = new JoypleException(result.getErrorMessage());
										exception.setAPIError(JoypleException.getApiErrorJoypleObject(-521, result.getErrorMessage()));
										authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, exception);
									}
								}
							});
						}

					}
				}
			}

			@Override
			public void failed(Response response) 
			{
				handleException(response, authorizationCallback);
			}

		});
	}

	@Override
	public void init(Activity activity, JoypleResultCallback<AuthClient> callback)
	{
		// Clears the credentials, so any set by an earlier setExtraData are lost.
		_email = "";
		_pwd = "";
		
		if (callback != null)
			callback.onResult(JoypleResult.getSuccessResult(getInstance()));
	}

	@Override
	public void autoIdpLogin(Activity activity, JoypleResultCallback<Void> callback)
	{
		callback.onResult(JoypleResult.getSuccessResult());
	}

	@Override
	public void idpLogin(Activity activity, JoypleResultCallback<Void> callback)
	{
		//Not support
		callback.onResult(JoypleResult.getSuccessResult());
	}

	@Override
	Map<String, Object> getAcountInfo()
	{
		// Login parameters for the shared flow: the email goes under "uid", the password under
		// "pw", and device_collect_state is fixed at 1.
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("uid", getEmail());
		param.put("pw", getPwd());
		param.put("device_collect_state", 1);

		return param;
	}

	@Override
	AuthType getAuthType()
	{
		return AuthType.JOYPLE;
	}

	@Override
	String getEmail()
	{
		return _email;
	}

	@Override
	String getPwd()
	{
		return _pwd;
	}

	@Override
	public String getToken()
	{
		// Null, because email login uses no provider token.
		return null;
	}

	@Override
	public void setExtraData(Bundle extra)
	{
		this._email = extra.getString("email", "");
		this._pwd = extra.getString("pw", "");
	}

	@Override
	void notifySessionStatus()
	{
		Joyple.getInstance().setAuthType(getAuthType());
	}

	private static final class AuthClientHolder
	{
		/**
		 * Created once by the JVM on the first getInstance call.
		 */
		public static final AuthClientJoyple instance = new AuthClientJoyple();
	}
}
