/*
 * Signs a user in to the account service with Apple, or links Apple to an existing account. It
 * either reuses a token stored earlier by setExtraData or opens a login web view whose result
 * carries a token and an SNS key. The account id is read from the decoded token and sent to
 * checkAccount. On success the EULA flag is set, and authorization goes ahead either at once or
 * after the policy UI. The three private fields are the state shared between this flow and
 * getEmail, getToken and getAcountInfo.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.galvano.platform.account.JoypleAccountAPI;
import com.galvano.platform.account.net.JoypleApp;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.exception.JoypleRuntimeException;
import com.galvano.platform.account.exception.type.JoypleExceptionType;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.common.AuthType;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.policy.JoyplePolicyInfo;
import com.galvano.platform.common.policy.JoyplePolicyManager;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.webview.JoypleWebViewInfo;
import com.galvano.platform.common.webview.JoypleWebViewManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthClientApple extends AuthClient {
	private final static String TAG = JoypleUtil.GetClassTagName(AuthClientApple.class);

	/**
	 * The nested holder class creates the single instance the first time getInstance is called,
	 * relying on Java class initialization to make that creation happen once.
	 */
	private static final class AuthClientHolder {
		public static final AuthClientApple instance = new AuthClientApple();
	}

	public static AuthClientApple getInstance() {
		return AuthClientHolder.instance;
	}

	/**
	 * Empty strings rather than null, so getAcountInfo and getToken return "" until a login or
	 * setExtraData fills them.
	 */
	private String _appleAccessToken = "";
	private String _appleSnsKey = "";
	private String _appleId = "";

	public AuthClientApple() {
	}

	@Override
	AuthType getAuthType() {
		return AuthType.APPLE;
	}

	@Override
	protected
	void authorizeByType(final Activity activity, final int authorizeType, final JoypleSession.JoypleStatusCallback authorizationCallback) {
		if (authorizationCallback == null) {
			throw new JoypleRuntimeException("Unable authorize: authorizationCallback is NULL.");
		}

		// Stored in the inherited field because the web-view callback runs later and reads this
		// value to choose between the account check and linking.
		_authorizeType = authorizeType;

		// A token that the game holds logs in (2) or links (4) as it is, without the web view.
		if (authorizeType == Joyple.AUTH_LOGIN_ACCESS_TOKEN_TYPE) {
			joypleAuthorize(activity, authorizationCallback);
			return;
		} else if (authorizeType == Joyple.AUTH_CONNECT_ACCESS_TOKEN_TYPE) {
			thirdPartyAccountLink(activity, _appleAccessToken);
			return;
		}

		// The web view reports back through this callback. A close event is handled first, then
		// missing data, then the token parsing.
		JoypleWebViewManager.getInstance().showWebViewByAppleLogin(activity, JoypleApp.getUrl(JoypleAccountAPI.APPLE_LOGIN_URI), new JoypleResultCallback<JoypleWebViewInfo>() {
			@Override
			public void onResult(JoypleResult<JoypleWebViewInfo> result) {

                JoypleWebViewInfo joypleWebViewInfo = result.getContent();
				// Closing the view is reported with the USER_LOGIN_CANCELED code, so callers can
				// tell a cancel apart from a login error.
				if(JoypleWebViewInfo.eWebViewEvent.CLOSE_VIEW == joypleWebViewInfo.getEvent())
                {
                    String errmsg = "User canceled log in.";
                    //사용자 닫음
                    JoypleException exception = new JoypleException(errmsg);
                    exception.setAPIError(JoypleException.getApiErrorJoypleObject(JoypleExceptionType.USER_LOGIN_CANCELED.getErrorCode(), errmsg));
                    authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, exception);
                    return;

                }

				// No data means no token came back, so this fails with -522 and leaves the stored
				// token, key and id untouched.
				if (TextUtils.isEmpty(joypleWebViewInfo.getData())) {
					String errmsg = "LOGIN_ERROR";
					JoypleException exception = new JoypleException(errmsg);
					exception.setAPIError(JoypleException.getApiErrorJoypleObject(-522, errmsg));
					authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, exception);
					return;
				}

				// The data is split at ':' and only the first two parts are used. For example,
				// "aaa.bbb.ccc:k1" gives the token "aaa.bbb.ccc" and the SNS key "k1".
				String[] appleResponses = joypleWebViewInfo.getData().split(":");
				Map<String, Object> acountInfo = new HashMap<String,Object>();

				_appleAccessToken = appleResponses[0];
				_appleSnsKey = appleResponses[1];

                acountInfo.put("login_type", getAuthType().getLoginType());

                // Decode the token payload and pick out its fields
                String encodedPayload = _appleAccessToken.split("\\.")[1];
				// URL_SAFE decodes the '-' and '_' alphabet, and the decoded bytes become the text
				// that is parsed below.
				String payload = new String(Base64.decode(encodedPayload, Base64.URL_SAFE));
				String[] mapValues = payload.split(",");
				HashMap<String,String> appleInfo = new HashMap<String,String>();

				// Each comma-separated piece loses its quotes and braces and is then split at ':'.
				// For example, {"iss":"x","sub":"123"} becomes the pieces iss:x and sub:123, which
				// are stored as iss→x and sub→123.
				for(int i = 0; i < mapValues.length; i++)
				{
					mapValues[i] = mapValues[i].replace("\"", "");
					mapValues[i] = mapValues[i].replace("{", "");
					mapValues[i] = mapValues[i].replace("}", "");
					String[] realValues = mapValues[i].split(":");
					appleInfo.put(realValues[0], realValues[1]);
				}

				// The "sub" value becomes both the id sent to checkAccount and what getEmail
				// returns.
				_appleId = appleInfo.get("sub");
				acountInfo.put("id", _appleId);

				// Only a plain login runs the account check. Every other type that reaches this
				// point links the account with the token just parsed, which getToken returns.
				if(_authorizeType == Joyple.AUTH_LOGIN_TYPE) {
					checkAccount(activity, Request.RequestType.COMMON, acountInfo, new CheckAccountCallback() {

						@Override
						public void success(JSONObject response) throws JSONException {
							// A policy value of 1 sets the allowed-EULA flag and any other value
							// clears it; this happens before the ignore check below.
							if(response.getInt("policy") == 1) {
								Joyple.getInstance().setAllowedEULA(true);
							} else {
								Joyple.getInstance().setAllowedEULA(false);
							}

							// When the ignore flag is set, authorization goes straight ahead.
							// Otherwise the policy UI must succeed, and if it fails the session is
							// expired and the -521 error is reported.
							if (Joyple.getInstance().isIgnoreEURA()) {
								joypleAuthorize(activity, authorizationCallback);
							} else {
								JoyplePolicyManager.GetInstance().ShowSelectPolicyUI(activity, new JoypleResultCallback<List<JoyplePolicyInfo>>() {
									@Override
									public void onResult(JoypleResult<List<JoyplePolicyInfo>> result) {
										if (!result.isSuccess()) {
											doExpiresSession();
											JoypleException exception = new JoypleException(result.getErrorMessage());
											exception.setAPIError(JoypleException.getApiErrorJoypleObject(-521, result.getErrorMessage()));
											authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, exception);
										} else {
											joypleAuthorize(activity, authorizationCallback);
										}
									}
								});
							}
						}

						@Override
						public void failed(Response response) {
							handleException(response, authorizationCallback);
						}
					});

				} else {
					thirdPartyAccountLink(activity, getToken());
				}

			}
		});
	}

    /**
     * Needs no setup: it reports success with the singleton at once, and a null callback is
     * allowed.
     */
    public void init(final Activity activity, JoypleResultCallback<AuthClient> callback) {
		if(callback != null)
			callback.onResult(JoypleResult.getSuccessResult(getInstance()));
	}

    /**
     * Does no work and reports success. Unlike init, it calls the callback without a null check.
     */
    public void idpLogin(final Activity activity, JoypleResultCallback<Void> callback) {


		callback.onResult(JoypleResult.getSuccessResult());
    }

    String getEmail() {
		return _appleId;
	}

	String getPwd() {
		return null;
	}

    String getToken() {
		return _appleAccessToken;
	}

	@Override
	Map<String, Object> getAcountInfo() {
		Map<String, Object> acountInfo = new HashMap<String, Object>();
		acountInfo.put("sns_access_token", getToken());
		acountInfo.put("sns_key", _appleSnsKey);
		return acountInfo;
	}

	@Override
	void notifySessionStatus() {
		Joyple.getInstance().setAuthType(getAuthType());
	}

    public void autoIdpLogin(Activity activity, JoypleResultCallback<Void> callback) {
    	callback.onResult(JoypleResult.getSuccessResult());
    }

	@Override
	public void setExtraData(Bundle data) {
		_appleAccessToken = data.getString("sns_access_token", "");
		_appleSnsKey = "";
	}
}
