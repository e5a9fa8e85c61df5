/*
 * Kakao login client: it keeps the Kakao access token and player id handed in through
 * setExtraData, passes them as account request parameters, and records the player id in
 * GameInfoManager only when the shared Joyple authorization opens a session. Its IdP login steps
 * succeed at once because the tokens come from outside. setExtraData must therefore run after init
 * and before authorizeByType, or the request carries empty values.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.os.Bundle;

import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.common.AuthType;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.HashMap;
import java.util.Map;

public class AuthClientKakao extends AuthClient {

	private static final String TAG = JoypleUtil.GetClassTagName(AuthClientKakao.class);

	private String _kakaoAccessToken = "";
	private String _kakaoPlayId = "";

	public static AuthClientKakao getInstance() {
		return AuthClientHolder.instance;
	}

	private static final class AuthClientHolder {
		public static final AuthClientKakao instance = new AuthClientKakao();
	}

	@Override
	public void setExtraData(Bundle data) {
		// Missing keys leave empty strings, and the values stay until the next setExtraData or
		// init.
		_kakaoAccessToken = data.getString("sns_access_token", "");
		_kakaoPlayId = data.getString("kakao_player_id", "");
	}

	@Override
	void notifySessionStatus() {
		Joyple.getInstance().setAuthType(getAuthType());
	}

	@Override
	public void authorizeByType(final Activity activity, final int authorizeType, final JoypleSession.JoypleStatusCallback authorizationCallback) {

		// authorizeType is not used here; the wrapper only adjusts the stored player id, then
		// forwards the same session, state and exception unchanged.
		joypleAuthorize(activity, new JoypleSession.JoypleStatusCallback() {
			@Override
			public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {
				// Any state but OPEN, such as ACCESS_FAILED, clears the player id so an earlier
				// one is not kept.
				if( state.equals(JoypleSession.State.OPEN) )
					GameInfoManager.GetInstance().SetKakaoPlayerId(_kakaoPlayId);
				else
					GameInfoManager.GetInstance().SetKakaoPlayerId("");

				authorizationCallback.callback(session, state, exception);
			}
		});
	}

	@Override
	Map<String, Object> getAcountInfo() {

		// These become the account request body: the token under sns_access_token and the player
		// id under uid.
		Map<String, Object> requestParam = new HashMap<String, Object>();
		requestParam.put("sns_access_token", _kakaoAccessToken);
		requestParam.put("uid", _kakaoPlayId);

		return requestParam;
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
	AuthType getAuthType() {
		return AuthType.KAKAO;
	}

	@Override
	String getEmail() {
		return null;
	}

	@Override
	String getPwd() {
		return null;
	}

	@Override
	String getToken() {
		return _kakaoAccessToken;
	}

	@Override
	public void init(Activity activity, JoypleResultCallback<AuthClient> callback) {
		// Both fields are reset, so init wipes anything from an earlier setExtraData.
		_kakaoAccessToken = "";
		_kakaoPlayId = "";
		callback.onResult(JoypleResult.getSuccessResult(getInstance()));
	}

}
