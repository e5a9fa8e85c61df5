/*
 * Registers a new email account. authorizeByType first asks the server whether the email is
 * already taken. It then shows the policy screen unless the EULA is skipped. After that,
 * requestJoypleJoin posts the join and hands the returned token to the shared token-storing and
 * profile step. The email and password come only from setExtraData and live in this shared
 * singleton; init does not clear them.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.os.Bundle;

import com.galvano.platform.account.JoypleAccountAPI;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.exception.JoypleRuntimeException;
import com.galvano.platform.account.model.JoypleToken;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.common.AuthType;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.policy.JoyplePolicyInfo;
import com.galvano.platform.common.policy.JoyplePolicyManager;
import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class AuthClientJoin extends AuthClient {

	/** default TAG for debug */
	private static final String TAG	= JoypleUtil.GetClassTagName(AuthClientJoin.class);
	
	
	/**
	 * Set only by setExtraData and kept across init calls, so earlier credentials stay until the
	 * next setExtraData.
	 */
	private String _email	= "";
	private String _pwd		= "";
	
	/**
	 * get singleton instance
	 * 
	 * @return singleton instance
	 */
	public static AuthClientJoin getInstance()
	{
		return AuthClientHolder.instance;
	}
	
	@Override
	public void authorizeByType(final Activity activity, int authorizeType, final JoypleSession.JoypleStatusCallback authorizationCallback)
	{
		if (authorizationCallback == null)
			throw new JoypleRuntimeException("Unable authorize: authorizationCallback is NULL.");

		// The check sends only login_type and email; the password is not sent until the join
		// request.
		Map<String, Object> checkAccountParamMap = new HashMap<String, Object>();
		checkAccountParamMap.put("login_type", AuthType.JOYPLE.getLoginType());
		checkAccountParamMap.put("email", _email);

		checkAccount(activity, Request.RequestType.COMMON, checkAccountParamMap, new CheckAccountCallback() {

			@Override
			public void success(JSONObject data) throws JSONException 
			{
				// A value of 1 means the email is already registered and is reported as
				// DUPLICATED_EMAIL with code -113; any other value goes on to the join.
				if(data.getInt("game_exists")==1)
				{
					JoypleException exception = new JoypleException("DUPLICATED_EMAIL");
					exception.setAPIError(JoypleException.getApiErrorJoypleObject(-113, "DUPLICATED_EMAIL"));

					authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, exception);
				}
				else
				{
					// When the EULA is skipped the join is sent at once; otherwise only a
					// successful policy screen leads to it.
					if(Joyple.getInstance().isIgnoreEURA())
					{
						requestJoypleJoin(activity, authorizationCallback);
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
									requestJoypleJoin(activity, authorizationCallback);
								}
								else
								{
									// A failed policy screen expires the session and reports code
									// -521, so no join request is sent.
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

			@Override
			public void failed(Response response) 
			{
				handleException(response, authorizationCallback);
			}
		});
		
		
	}
	
	private void requestJoypleJoin(final Activity activity, final JoypleSession.JoypleStatusCallback authorizationCallback)
	{
		// A fresh map on each call, built from the current email and password plus device and game
		// settings: mcc, language and market code.
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("mcc", DeviceUtilsManager.getInstance().getMcc());
		param.put("email", _email);
		param.put("pw", _pwd);
		param.put("lan", GameInfoManager.GetInstance().GetJoypleLanguage());
		param.put("device_collect_state", 1);	//alway 1 

		param.put("market", GameInfoManager.GetInstance().GetMarket().GetMarketCode(false));

		// requestAPI runs the request; on success the new token is stored and the profile loaded,
		// and errors go to handleException with the same callback.
		Request request = JoypleAccountAPI.getAuthorizationRequest(JoypleAccountAPI.JOIN_URI, param, new ObjectCallback<JoypleToken>() {

			@Override
			public void onComplete(JoypleToken token, Response response)
			{
				storeTokenNRequestJoypleProfileInfo(activity, token, authorizationCallback);
			}

			@Override
			public void onError(Response response)
			{
				handleException(response, authorizationCallback);
			}
		});

		JoypleAccountAPI.requestAPI(request);
	}

	@Override
	public void init(Activity activity, JoypleResultCallback<AuthClient> callback)
	{
		// Nothing to prepare; credentials already set by setExtraData are kept.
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
		return new HashMap<String, Object>();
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
		//joyple login not required idp token
		return null;
	}

	@Override
	public void setExtraData(Bundle extra)
	{
		// A missing key becomes "" through the default, so a Bundle without "pw" sends an empty
		// password.
		this._email = extra.getString("email", "");
		this._pwd = extra.getString("pw", "");
	}

	@Override
	final void notifySessionStatus() {
		Joyple.getInstance().setAuthType(getAuthType());
	}

	private static final class AuthClientHolder
	{
		/**
		 * Created once by the JVM on the first getInstance call.
		 */
		public static final AuthClientJoin instance = new AuthClientJoin();
	}
}
