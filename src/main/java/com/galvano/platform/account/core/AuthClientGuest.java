/*
 * Logs a player in as a guest, with no sign-in provider and no credentials. authorizeByType needs
 * only a device id and, unless the EULA is skipped, an accepted policy screen before the shared
 * joypleAuthorize runs. Its other provider hooks succeed at once or return empty values.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.exception.JoypleRuntimeException;
import com.galvano.platform.account.exception.type.JoypleExceptionType;
import com.galvano.platform.common.AuthType;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.policy.JoyplePolicyInfo;
import com.galvano.platform.common.policy.JoyplePolicyManager;
import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class AuthClientGuest extends AuthClient {
	
	/** default TAG for debug */
	private static final String TAG	= JoypleUtil.GetClassTagName(AuthClientGuest.class);
	
	/**
	 * get singleton instance
	 * 
	 * @return singleton instance
	 */
	public static AuthClientGuest getInstance()
	{
		return AuthClientHolder.instance;
	}

	@Override
	public void authorizeByType(final Activity activity, int authorizeType, JoypleSession.JoypleStatusCallback authorizationCallback)
	{
		if (authorizationCallback == null)
			throw new JoypleRuntimeException("Unable authorize: authorizationCallback is NULL.");

		// Guest identity depends on the device id, so an empty one fails at once with code -511,
		// reported through the callback rather than thrown.
		if(TextUtils.isEmpty(DeviceUtilsManager.getInstance().getJoypleDeviceId()))
		{
			JoypleException exception = new JoypleException(JoypleExceptionType.PERMISSION_USER_DENIED);
			exception.setAPIError(JoypleException.getApiErrorJoypleObject(-511, "Unable to get device unique id. (Guest login requires device unique id.)"));

			authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, exception);
		}
		else
		{
			if(Joyple.getInstance().isIgnoreEURA())
			{
				joypleAuthorize(activity, authorizationCallback);
			}
			else
			{
				// Cleared before the screen is shown, because no account check runs here to report
				// an earlier acceptance.
				Joyple.getInstance().setAllowedEULA(false);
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
							// A declined policy screen ends the session and reports ACCESS_FAILED
							// with code -521.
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
	public void init(Activity activity, JoypleResultCallback<AuthClient> callback)
	{
		// Nothing needs setting up, so the success result carrying the singleton is delivered
		// before init returns.
		if (callback != null)
			callback.onResult(JoypleResult.getSuccessResult(getInstance()));
	}

	@Override
	public void autoIdpLogin(Activity activity, JoypleResultCallback<Void> callback)
	{
		// Unlike init, there is no null check: a null callback throws NullPointerException.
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
		// A new empty map on each call, because guests send no account parameters.
		return new HashMap<String, Object>();
	}

	@Override
	final AuthType getAuthType() 
	{
		return AuthType.GUEST;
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

	@Override
	String getToken() 
	{
		// Empty, not null as in the two email clients.
		return "";
	}

	@Override
	public void setExtraData(Bundle extra) 
	{
		//Not support
	}

	@Override
	void notifySessionStatus() {
		Joyple.getInstance().setAuthType(getAuthType());
	}

	private static final class AuthClientHolder
	{
		/**
		 * Created once by the JVM on the first getInstance call.
		 */
		public static final AuthClientGuest instance = new AuthClientGuest();
	}
}
