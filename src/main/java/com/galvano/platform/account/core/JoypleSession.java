package com.galvano.platform.account.core;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.common.AuthType;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JoypleSharedPreferenceManager;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.utils.ObjectUtils;

import java.io.Serializable;

/**
 * The Class JoypleSession. 조이플 세션을 관리하는 Class이다.
 */
public class JoypleSession implements Serializable {

	/**
	 * Each action string equals its State name, e.g. SESSION_OPEN_ACTION is "OPEN", so
	 * State.valueOf maps a received action back to a state.
	 */
	public static final String SESSION_ACCESS_ACTION = State.ACCESS.name();
	public static final String SESSION_OPEN_ACTION = State.OPEN.name();
	public static final String SESSION_REISSUED_ACTION = State.TOKEN_REISSUED.name();
	public static final String SESSION_CLOSED_ACTION = State.CLOSED.name();
	public static final String SESSION_FAILED_ACTION = State.ACCESS_FAILED.name();

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = -7873223811928351235L;

	/** The Constant TAG. */
	private static final String TAG = JoypleUtil.GetClassTagName(JoypleSession.class);

	/** Active session information */
	private static JoypleSession activeSession;

	/** Session state */
	private static State sessionState = State.CLOSED;

	/** lock Object */
	private static final Object LOCK = new Object();

	/**
	 * 조이플 플랫폼 허용된 로그인 단계
	 * @see JoypleSession.JoypleStatusCallback
	 */
	public static enum State {

		/** Joyple Player Access */
		ACCESS,
		
		/** Joyple Player Access Fail */
		ACCESS_FAILED,

		/** Session is Opened */
		OPEN,

		/** Joyple Player Token Refresh */
		TOKEN_REISSUED,

		/** Session is Closed. */
		CLOSED,

		/** Session is Withdraw */
		WITHDRAW,

		/** Session is Join */
		JOIN;

	}

	/** The refresh token. */
	private String refreshToken;

	/** The access token. */
	private String accessToken;

	/** The client secret. */
	private String clientSecret;

	/**
	 * JoypleStatusCallback 클래스호출시 callback 함수...
	 */
	public interface JoypleStatusCallback {

		/**
		 * It is passed JoypleSession, State to enum.
		 * @param session the session
		 * @param state the state
		 * @param exception the exception
		 */
		void callback(JoypleSession session, State state, JoypleException exception);
	}

	/**
	 * Restore session by last token information. accessToken, refreshToken을
	 * 기준으로 Session 복원....
	 */
	public static void restoreSessionByTokenInfo() {
		restoreSessionByTokenInfo( JoypleSharedPreferenceManager.getAccessToken(Joyple.getContext()),
				JoypleSharedPreferenceManager.getRefreshToken(Joyple.getContext()) );
	}

	/**
	 * 입력받은 accessToken, refreshToken을 기준으로 seesion을 활성화 한다.
	 * @param accessToken Access Token
	 * @param refreshToken Refresh Token
	 */
	public static void restoreSessionByTokenInfo(String accessToken, String refreshToken) {
		// If either token is empty, the stored tokens and agreement flags are wiped instead of a
		// half session being kept.
		if( ObjectUtils.isEmpty(accessToken) || ObjectUtils.isEmpty(refreshToken) ) {
			expires();

		} else {
			setActiveSession( new JoypleSession(Joyple.getInstance().getClientSecret(), accessToken, refreshToken) );

		}
	}

	/**
	 * 현재 SNS로그인에 사용된 타입을 반환한다.
	 *
	 * @return
	 */
	public static AuthType getLoginType() {
		// valueOf throws if the stored string is not an AuthType name.
		return AuthType.valueOf(JoypleSharedPreferenceManager.getLoginType(Joyple.getContext()));
	}

	/**
	 * Check joyple session is opened.
	 * @return if joyple session is Opened true, other hands false
	 */
	public boolean isOpened() {
		// Reads only static state, so any instance, including the empty one from getActiveSession,
		// gives the same answer.
		synchronized (LOCK) {
			return activeSession != null
					&& sessionState == State.OPEN;
		}
	}

	/**
	 * Sets the active session.
	 * @param session the new active session
	 */
	final static void setActiveSession(JoypleSession session) {
		// A null session throws here, before anything is stored.
		String accessToken = session.getAccessToken();
		String refreshToken = session.getRefreshToken();

		// Tokens are saved to preferences and TokenManager before the state turns OPEN, so
		// listeners of the OPEN broadcast can read them.
		JoypleSharedPreferenceManager.setTokens(Joyple.getContext(), accessToken, refreshToken);
		TokenManager.getInstance().setAccessToken(accessToken);
		TokenManager.getInstance().setRefreshToken(refreshToken);

		synchronized (LOCK) {
			activeSession = session;
			sessionState = State.OPEN;
		}

		notifySessionChanged(SESSION_OPEN_ACTION);

		JoypleLogger.i(TAG + "%s", "Session has been active!");
	}

	/**
	 * Expires session. 조이플 세션을 만료 시킨다. 로컬에 저장된 약관 동의 정보와 토큰을 초기화한다.
	 */
	final static void expires() {
		// Also resets both agreement flags, so the next login goes through agreement again.
		GameInfoManager.GetInstance().SetKakaoPlayerId("");
		JoypleSharedPreferenceManager.setAgreementStatus(Joyple.getContext(),false);
		JoypleSharedPreferenceManager.setAgreementPushMarketing(Joyple.getContext(),false);
		JoypleSharedPreferenceManager.clearTokens(Joyple.getContext());
		TokenManager.getInstance().expiresTokens();

		// activeSession is not cleared. getActiveSession still returns the old session object
		// after expiry, and later broadcasts still fire.
		synchronized (LOCK) {
			sessionState = State.CLOSED;
		}
		notifySessionChanged(SESSION_CLOSED_ACTION);

		JoypleLogger.i(TAG + "%s", "Session has been expired!");
	}

	/**
	 * 세션만 만료 시킨다. 만약 리로그인에 실패한 경우에 토큰정보는 살리가 위해서 Session Close와 EpxireToken으로 구분하여
	 * 만든다.
	 */
	final static void expireOnlySessionState() {
		// Stored tokens and agreement flags are kept, so a failed re-login can still retry with
		// them.
		GameInfoManager.GetInstance().SetKakaoPlayerId("");
		synchronized (LOCK) {
			sessionState = State.CLOSED;
		}
		notifySessionChanged(SESSION_CLOSED_ACTION);

		JoypleLogger.i(TAG + "%s", "Session has been expired (Only Session State)");
	}

	/**
	 * Gets the j session.
	 *
	 * @return the j session
	 */
	static final public JoypleSession getActiveSession() {
		synchronized (LOCK) {
			// Never returns null. Before any session is set, callers get an empty session whose
			// tokens are null.
			return (activeSession == null) ? new JoypleSession() : activeSession;
		}
	}

	static void notifySessionChanged(String action) {

		// No broadcast is sent before the first setActiveSession or while there is no context.
		if( activeSession == null ) {
			return;
		}

		if( Joyple.getContext() == null ) {
			return;
		}

		Intent intent = new Intent(action);

		LocalBroadcastManager.getInstance(Joyple.getContext()).sendBroadcast(intent);
	}

	final static public State getState() {
		synchronized (LOCK) {
			return sessionState;
		}
	}

	/**
	 * Instantiates a new j session.
	 */
	JoypleSession() {
	}

	/**
	 * Instantiates a new j session.
	 * @param clientSecret the client secret
	 * @param accessToken the access token
	 * @param refreshToken the refresh token
	 */
	JoypleSession(String clientSecret, String accessToken, String refreshToken) {
		this.clientSecret = clientSecret;
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
	}

	/**
	 * Gets the refresh token.
	 * @return the refresh token
	 */
	public String getRefreshToken() {
		return refreshToken;
	}

	/**
	 * Gets the access token.
	 * @return the access token
	 */
	public String getAccessToken() {
		return accessToken;
	}

	/**
	 * Gets the client secret.
	 * @return the client secret
	 */
	public String getClientSecret() {
		return clientSecret;
	}

	@Override
	public String toString() {
		String strClientSecret = "{client_secret:" + this.clientSecret;
		String strAcccessToken = "accessToken:" + this.accessToken;
		String strRefreshToken = "refreshToken:" + this.refreshToken;
		StringBuilder sb = new StringBuilder();

		sb.append("{SessionInfo:");
		sb.append(strClientSecret);
		sb.append(",");
		sb.append(strAcccessToken);
		sb.append(",");
		sb.append(strRefreshToken);
		sb.append("}}\n");

		return sb.toString();
	}
}
