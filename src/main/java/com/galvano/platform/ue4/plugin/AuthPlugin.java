/*
 * Bridges calls from an Unreal Engine game to the Joyple account SDK: quick queries read the
 * `Joyple` singleton and return at once, while each account action runs later and reports back. An
 * asynchronous method takes a game-supplied callbackID and posts the SDK request onto the activity
 * held in `JoypleConfig.UEGameActivity` through `runOnUiThread`, then returns immediately. When
 * the SDK callback fires, it builds a `UE4SendObject` with the same callbackID, status 1 for
 * success or 0 for failure, optional error code, message and response data, a method label and the
 * log tag, and sends it. The class keeps no state of its own beyond `TAG`. It relies on the
 * `Joyple` singleton and on `JoypleConfig.UEGameActivity`, which must be non-null before any
 * method that dereferences it is called.
 */
package com.galvano.platform.ue4.plugin;

import com.galvano.platform.account.api.JoypleEvent;
import com.galvano.platform.account.api.JoypleEventReceiver;
import com.galvano.platform.account.core.AuthClient;
import com.galvano.platform.account.core.EmailOperationType;
import com.galvano.platform.account.core.JProfileUIState;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.core.JoypleSession.JoypleStatusCallback;
import com.galvano.platform.account.core.JoypleSession.State;
import com.galvano.platform.account.core.JoypleUIType;
import com.galvano.platform.account.core.china.JoypleChineseRealNameInfo;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.common.AuthType;
import com.galvano.platform.common.GalvanoEvent;
import com.galvano.platform.common.GalvanoEventReceiver;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.policy.JoyplePolicyInfo;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.ue4.JoypleConfig;
import com.galvano.platform.ue4.UE4SendObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthPlugin {
	/**
	 * Computed once from the class and prepended to every log line in this class, so all bridge
	 * logs can be filtered by one prefix.
	 */
	private static final String TAG = JoypleUtil.GetClassTagName(AuthPlugin.class);

	public AuthPlugin() {

	}

	/**
	 * Asks only whether a token is stored in preferences; unlike IsLoggedIn it does not consult
	 * the active session, so the two answers are read independently.
	 */
	public boolean HasAccessToken() {
		return Joyple.getInstance().hasPreferencesToken();
	}

	/**
	 * Guards against a missing session: with no active session the result is false instead of a
	 * null dereference, and the token getters below depend on this check.
	 */
	public boolean IsLoggedIn() {
		return (JoypleSession.getActiveSession() != null) ? JoypleSession.getActiveSession().isOpened() : false;
	}

	/**
	 * Returns an empty string rather than null whenever IsLoggedIn is false, so the game side can
	 * treat an empty result as "no token".
	 */
	public String GetAccessToken() {
		return IsLoggedIn() ? Joyple.getInstance().getAccessToken() : "";
	}

	/**
	 * Same rule as GetAccessToken: the refresh token is read only while a session is open,
	 * otherwise the result is "".
	 */
	public String GetRefreshToken() {
		return IsLoggedIn() ? Joyple.getInstance().getRefreshToken() : "";
	}

	/**
	 * Uses -1 as the sentinel when the SDK has no current auth type; otherwise the integer login
	 * type of that AuthType is returned, so any non-negative login type code stays distinct from
	 * the sentinel.
	 */
	public int GetCurrentAuthType() {
		return Joyple.getInstance().getCurrentAuthType() == null ? -1 : Joyple.getInstance().getCurrentAuthType().getLoginType();
	}

	public boolean IsAlreadyLogin() {
		return Joyple.getInstance().isAlreadyLogin();
	}

	public boolean IsGuestUser() {
		return Joyple.getInstance().isGuestUser();
	}

	/**
	 * Forwards the flag to the SDK's `setIgnoreEURA` and returns nothing; no callback is sent to
	 * the game.
	 */
	public void SetIgnoreEULA(boolean ignore) {
		Joyple.getInstance().setIgnoreEURA(ignore);
	}

	/**
	 * Starts linking the current account to a third-party service chosen by the integer type; the
	 * outcome is delivered asynchronously under callbackID, not returned.
	 */
	public void Link(int type, String callbackID) {
		// The integer is converted on the calling thread, before the work is posted, so the log
		// line below can print the resolved type.
		final AuthType joypleAuthType = AuthType.valueOf(type);

		// A final copy is taken so the anonymous Runnable and callback classes below can capture
		// it.
		final String _callBackID = callbackID;

		JoypleLogger.v(TAG + "Link ( callbackID : %s, joypleAuthType : %s )", _callBackID, joypleAuthType.toString());

		// Posting to the UI thread means this method returns before the SDK runs; the game must
		// match the later message to its request by callbackID.
		JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Joyple.getInstance().linkServiceWithAuthType(JoypleConfig.UEGameActivity, joypleAuthType, new AuthClient.ThirdConnectServiceCallback() {
					@Override
					public void failed(int errorCode, String errorMessage) {
						// Failure is reported with status 0 and the SDK's own error code and
						// message; on success the returned JSON data is not forwarded, only status
						// 1.
						UE4SendObject.Builder sendObject = new UE4SendObject.Builder(_callBackID, 0);
						sendObject.errorCode(errorCode);
						sendObject.errorMessage(errorMessage);
						sendObject.methodName("Link(joypleAuthType, callbackID)");
						sendObject.logTag(TAG).build().SendUE4Message();
					}

					@Override
					public void success(JSONObject data) {
						(new UE4SendObject.Builder(_callBackID, 1)).methodName("Link(joypleAuthType, callbackID)").logTag(TAG).build().SendUE4Message();
					}
				});
			}
		});
	}

	/**
	 * Logs in with the given auth type; the game receives one message under callbackID once the
	 * SDK's status callback fires.
	 */
	public void Login(int type, String callbackID) {
		final String _callBackID = callbackID;
		final AuthType _authType = AuthType.valueOf(type);

		JoypleLogger.v(TAG + "Login ( callbackID : %s, authType : %s )", _callBackID, _authType.toString());

		JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Joyple.getInstance().loginWithType(JoypleConfig.UEGameActivity, _authType, new JoypleStatusCallback() {
					@Override
					public void callback(JoypleSession session, State state, JoypleException exception) {

						UE4SendObject.Builder sendObject;

						// A null exception is the only success test here; the session and state
						// passed to the callback are not forwarded to the game.
						if (exception == null) {
							sendObject = new UE4SendObject.Builder(_callBackID, 1);
						} else {
							sendObject = new UE4SendObject.Builder(_callBackID, 0);
							// The API error's code goes into errorCode, and its error type string,
							// not a free-text description, goes into errorMessage.
							sendObject.errorCode(exception.getAPIError().getErrorCode());
							sendObject.errorMessage(exception.getAPIError().getErrorType());
						}
						sendObject.methodName("Login(type, callbackID)");
						sendObject.logTag(TAG).build().SendUE4Message();
					}
				});
			}
		});
	}

	/**
	 * Same flow as Login, but the game supplies an access token already obtained from the social
	 * service, which is passed to the SDK.
	 */
	public void LoginWithSnsAccessToken(int type, String snsAccessToken, String callbackID) {
		final String _callBackID = callbackID;
		final String _snsAccessToken = snsAccessToken;
		final AuthType _authType = AuthType.valueOf(type);

		// The token is replaced by a fixed mask in the log so the secret is not written out.
		JoypleLogger.v(TAG + "LoginWithSnsAccessToken ( callbackID : %s, authType : %s, snsAccessToken : %s )", _callBackID, _authType.toString(), "****");

		JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Joyple.getInstance().loginWithType(JoypleConfig.UEGameActivity, _authType, _snsAccessToken, new JoypleStatusCallback() {
					@Override
					public void callback(JoypleSession session, State state, JoypleException exception) {

						UE4SendObject.Builder sendObject;

						if (exception == null) {
							sendObject = new UE4SendObject.Builder(_callBackID, 1);
						} else {
							sendObject = new UE4SendObject.Builder(_callBackID, 0);
							sendObject.errorCode(exception.getAPIError().getErrorCode());
							sendObject.errorMessage(exception.getAPIError().getErrorType());
						}
						sendObject.methodName("LoginWithSnsAccessToken(type, snsAccessToken, callbackID)");
						sendObject.logTag(TAG).build().SendUE4Message();
					}
				});
			}
		});
	}

	/**
	 * Ends the session through the SDK; success is reported only when the callback arrives with no
	 * exception.
	 */
	public void Logout(String callbackID) {
		final String _callBackID = callbackID;

		JoypleLogger.v(TAG + "Logout ( callbackID : %s)", _callBackID);

		JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Joyple.getInstance().logout(JoypleConfig.UEGameActivity, new JoypleStatusCallback() {
					@Override
					public void callback(JoypleSession session, State state, JoypleException exception) {

						UE4SendObject.Builder sendObject;

						if (exception == null) {
							sendObject = new UE4SendObject.Builder(_callBackID, 1);
						} else {
							sendObject = new UE4SendObject.Builder(_callBackID, 0);
							sendObject.errorCode(exception.getAPIError().getErrorCode());
							sendObject.errorMessage(exception.getAPIError().getErrorType());
						}
						sendObject.methodName("Logout(callbackID)");
						sendObject.logTag(TAG).build().SendUE4Message();
					}
				});
			}
		});
	}

	/**
	 * Runs account withdrawal through the SDK and reports it with the same status-callback mapping
	 * as Login and Logout.
	 */
	public void Withdraw(String callbackID) {
		final String _callBackID = callbackID;

		JoypleLogger.v(TAG + "Withdraw ( callbackID : %s)", _callBackID);

		JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Joyple.getInstance().withdraw(JoypleConfig.UEGameActivity, new JoypleStatusCallback() {
					@Override
					public void callback(JoypleSession session, State state, JoypleException exception) {

						UE4SendObject.Builder sendObject;

						if (exception == null) {
							sendObject = new UE4SendObject.Builder(_callBackID, 1);
						} else {
							sendObject = new UE4SendObject.Builder(_callBackID, 0);
							sendObject.errorCode(exception.getAPIError().getErrorCode());
							sendObject.errorMessage(exception.getAPIError().getErrorType());
						}
						sendObject.methodName("Withdraw(callbackID)");
						sendObject.logTag(TAG).build().SendUE4Message();
					}
				});
			}
		});
	}

	/**
	 * Opens the SDK profile screen; on success the game receives the UI state type and its data so
	 * it can react to what the user did there.
	 */
	public void ShowProfileByUI(String callbackID) {
		final String _callBackID = callbackID;

		JoypleLogger.v(TAG + "ShowProfileByUI ( callbackID : %s)", _callBackID);

		JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Joyple.getInstance().showProfileByUI(JoypleConfig.UEGameActivity, new JoypleResultCallback<JProfileUIState>() {
					@Override
					public void onResult(JoypleResult<JProfileUIState> joypleResult) {
						UE4SendObject.Builder sendObject;

						if (joypleResult.isSuccess()) {
							sendObject = new UE4SendObject.Builder(_callBackID, 1);

							JProfileUIState profileUIState = joypleResult.getContent();
							// The response is a two-key map, `profile_ui_state` and
							// `profile_ui_data`, both taken from the returned JProfileUIState.
							Map<String, Object> responseData = new HashMap<>();
							responseData.put("profile_ui_state", profileUIState.getUiStateType());
							responseData.put("profile_ui_data", profileUIState.getUiStateData());
							sendObject.responseData(responseData);
						} else {
							// On failure the code and message come straight from the JoypleResult
							// rather than from an exception.
							sendObject = new UE4SendObject.Builder(_callBackID, 0);
							sendObject.errorCode(joypleResult.getErrorCode());
							sendObject.errorMessage(joypleResult.getErrorMessage());
						}

						sendObject.methodName("ShowProfileByUI(callbackID)");
						sendObject.logTag(TAG).build().SendUE4Message();
					}
				});
			}
		});
	}

	/**
	 * Shows the SDK login UI of the given integer type, converted with `JoypleUIType.valueOf` on
	 * the calling thread, and reports the login outcome under callbackID.
	 */
	public void LoginByUI(int loginUItype, String callbackID) {
		final String _callBackID = callbackID;
		final JoypleUIType _uiType = JoypleUIType.valueOf(loginUItype);

		JoypleLogger.v(TAG + "LoginByUI ( callbackID : %s, loginUItype : %s )", _callBackID, _uiType.toString());

		JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Joyple.getInstance().loginByUI(JoypleConfig.UEGameActivity, _uiType, new JoypleStatusCallback() {
					@Override
					public void callback(JoypleSession session, State state, JoypleException exception) {
						UE4SendObject.Builder sendObject;

						// As with the other status callbacks, a null exception means success and
						// nothing from the session is sent back.
						if (exception == null) {
							sendObject = new UE4SendObject.Builder(_callBackID, 1);
						} else {
							sendObject = new UE4SendObject.Builder(_callBackID, 0);
							sendObject.errorCode(exception.getAPIError().getErrorCode());
							sendObject.errorMessage(exception.getAPIError().getErrorType());
						}
						sendObject.methodName("LoginByUI(loginUItype, callbackID)");
						sendObject.logTag(TAG).build().SendUE4Message();
					}
				});
			}
		});
	}
	/**
	 * Links an account using an access token the game already holds; the token is passed to the
	 * SDK unchanged and masked in the log.
	 */
	public void LinkWithSnsAccessToken(int type, String snsAccessToken, String callbackID) {
		final AuthType joypleAuthType = AuthType.valueOf(type);

		final String _callBackID = callbackID;
		final String _accessToken = snsAccessToken;

		JoypleLogger.v(TAG + "LinkWithSnsAccessToken ( callbackID : %s, joypleAuthType : %s, snsAccessToken : %s )", _callBackID, joypleAuthType.toString(), "****");

		JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Joyple.getInstance().linkServiceWithAuthType(JoypleConfig.UEGameActivity, joypleAuthType, _accessToken, new AuthClient.ThirdConnectServiceCallback() {
					@Override
					public void failed(int errorCode, String errorMessage) {

						// The failure message carries the SDK's error code and message; success
						// sends status 1 with no response data.
						UE4SendObject.Builder sendObject = new UE4SendObject.Builder(_callBackID, 0);
						sendObject.errorCode(errorCode);
						sendObject.errorMessage(errorMessage);
						sendObject.methodName("LinkWithSnsAccessToken(joypleAuthType, snsAccessToken, callbackID)");
						sendObject.logTag(TAG).build().SendUE4Message();
					}

					@Override
					public void success(JSONObject data) {

						(new UE4SendObject.Builder(_callBackID, 1)).methodName("LinkWithSnsAccessToken(joypleAuthType, snsAccessToken, callbackID)").logTag(TAG).build().SendUE4Message();
					}
				});
			}
		});
	}

	public void ManagementEmailAccount(final String emailData, String callbackID) {
		// The whole JSON payload is masked in the log because it may contain the password.
		JoypleLogger.v(TAG + "ManagementEmailAccount ( data : %s, callbackID : %s )", "****", callbackID);

		final String _callBackID = callbackID;

		JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Parsing happens inside the posted Runnable, so a bad payload is reported through
				// the callback instead of throwing back to the caller.
				try {
					JSONObject emailDataJson = new JSONObject(emailData);

					// `optString` yields an empty string when the key is absent, so a payload with
					// no password key still proceeds with "".
					final String email = emailDataJson.optString("email");
					final String password = emailDataJson.optString("password");
					// `getString` throws JSONException when operationType is missing, and
					// `valueOf` throws IllegalArgumentException when the name matches no
					// EmailOperationType constant; both land in the catch below.
					final EmailOperationType operationType = EmailOperationType.valueOf(emailDataJson.getString("operationType"));

					// The SDK event receiver maps directly to status 0 with its error code and
					// message, or to status 1 with no data.
					Joyple.getInstance().managementEmailAccount(JoypleConfig.UEGameActivity, operationType, email, password, new JoypleEventReceiver() {
						@Override
						public void onFailedEvent(JoypleEvent joypleEvent, int errorCode, String errorMessage) {
							UE4SendObject.Builder sendObject = new UE4SendObject.Builder(_callBackID, 0);
							sendObject.errorCode(errorCode);
							sendObject.errorMessage(errorMessage);
							sendObject.methodName("ManagementEmailAccount(emailData)");
							sendObject.logTag(TAG).build().SendUE4Message();
						}

						@Override
						public void onSuccessEvent(JoypleEvent joypleEvent, JSONObject jsonObject) {

							(new UE4SendObject.Builder(_callBackID, 1)).methodName("ManagementEmailAccount(emailData)").logTag(TAG).build().SendUE4Message();
						}
					});
				} catch (JSONException | IllegalArgumentException e) {
					// Any parse or lookup failure is sent to the game as status 0 with error code
					// -500 and the exception message, so every request still gets exactly one
					// reply.
					e.printStackTrace();
					(new UE4SendObject.Builder(_callBackID, 0)).methodName("ManagementEmailAccount(emailData)").errorCode(-500).errorMessage(e.getMessage()).logTag(TAG).build().SendUE4Message();
				}
			}
		});
	}

	/**
	 * Logs in with email and password; the email is logged as is, while the password is masked.
	 */
	public void LoginWithEmail(String email, String password, String callbackID) {
		final String _email = email;
		final String _password = password;
		final String _callBackID = callbackID;

		JoypleLogger.v(TAG + "LoginWithEmail ( callbackID : %s, email : %s, password : %s )", _callBackID, _email, "****");

		JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Uses the same status-callback mapping as Login: a null exception means status 1;
				// otherwise the API error code and type are sent.
				Joyple.getInstance().loginWithEmail(JoypleConfig.UEGameActivity, _email, _password, new JoypleStatusCallback() {
					@Override
					public void callback(JoypleSession session, State state, JoypleException exception) {

						UE4SendObject.Builder sendObject;

						if (exception == null) {
							sendObject = new UE4SendObject.Builder(_callBackID, 1);
						} else {
							sendObject = new UE4SendObject.Builder(_callBackID, 0);
							sendObject.errorCode(exception.getAPIError().getErrorCode());
							sendObject.errorMessage(exception.getAPIError().getErrorType());
						}
						sendObject.methodName("LoginWithEmail(email, password, callbackID)");
						sendObject.logTag(TAG).build().SendUE4Message();
					}
				});
			}
		});
	}

	/**
	 * Registers an email account through `managementEmailAccount` with the operation fixed to
	 * EMAIL_REGISTER. This matches ManagementEmailAccount with that operation, but there is no
	 * JSON step and so no -500 path.
	 */
	public void LinkWithEmail(String email, String password, String callbackID) {
		final String _email = email;
		final String _password = password;
		final String _callBackID = callbackID;

		JoypleLogger.v(TAG + "LinkWithEmail ( callbackID : %s, email : %s, password : %s )", _callBackID, _email, "****");

		JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Joyple.getInstance().managementEmailAccount(JoypleConfig.UEGameActivity, EmailOperationType.EMAIL_REGISTER, _email, _password, new JoypleEventReceiver() {
					@Override
					public void onFailedEvent(JoypleEvent joypleEvent, int errorCode, String errorMessage) {

						// Failure passes the SDK's code and message through; success sends status
						// 1 without response data.
						UE4SendObject.Builder sendObject = new UE4SendObject.Builder(_callBackID, 0);
						sendObject.errorCode(errorCode);
						sendObject.errorMessage(errorMessage);
						sendObject.methodName("LinkServiceWithAuthType(email, password, callbackID)");
						sendObject.logTag(TAG).build().SendUE4Message();
					}

					@Override
					public void onSuccessEvent(JoypleEvent joypleEvent, JSONObject jsonObject) {

						(new UE4SendObject.Builder(_callBackID, 1)).methodName("LinkServiceWithAuthType(email, password, callbackID)").logTag(TAG).build().SendUE4Message();
					}
				});
			}
		});
	}

	/**
	 * Logs in through the SDK's join flow with an id and password, masking only the password in
	 * the log.
	 */
	public void LoginWithJoin(String id, String password, String callbackID) {

		final String _id = id;
		final String _password = password;
		final String _callBackID = callbackID;

		JoypleLogger.v(TAG + "LoginWithJoin ( callbackID : %s, email : %s, password : %s )", _callBackID, _id, "****");

		JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				Joyple.getInstance().loginWithJoin(JoypleConfig.UEGameActivity, _id, _password, new JoypleStatusCallback() {
					@Override
					public void callback(JoypleSession session, State state, JoypleException exception) {

						UE4SendObject.Builder sendObject;
						// Success is decided solely by the absence of an exception, as in the
						// other session-based logins.
						if (exception == null) {
							sendObject = new UE4SendObject.Builder(_callBackID, 1);
						} else {
							sendObject = new UE4SendObject.Builder(_callBackID, 0);
							sendObject.errorCode(exception.getAPIError().getErrorCode());
							sendObject.errorMessage(exception.getAPIError().getErrorType());
						}
						sendObject.methodName("Login(type, callbackID)");
						sendObject.logTag(TAG).build().SendUE4Message();
					}
				});
			}
		});
	}

	/**
	 * Logs in with a Kakao access token and player id already held by the game; the token is
	 * masked in the log but the player id is not.
	 */
	public void LoginWithKakao(String accessToken, String playerId, String callbackID) {

		final String _accessToken = accessToken;
		final String _playerId = playerId;
		final String _callBackID = callbackID;

		JoypleLogger.v(TAG + "LoginWithKakao ( callbackID : %s, kakaoAccessToken : %s, kakaoPlayerID : %s )", _callBackID, "****", _playerId);

		JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The SDK receives both values unchanged; the result mapping is the same
				// exception-based one used by Login.
				Joyple.getInstance().loginWithKakao(JoypleConfig.UEGameActivity, _accessToken, _playerId, new JoypleStatusCallback() {
					@Override
					public void callback(JoypleSession session, State state, JoypleException exception) {

						UE4SendObject.Builder sendObject;

						if (exception == null) {
							sendObject = new UE4SendObject.Builder(_callBackID, 1);
						} else {
							sendObject = new UE4SendObject.Builder(_callBackID, 0);
							sendObject.errorCode(exception.getAPIError().getErrorCode());
							sendObject.errorMessage(exception.getAPIError().getErrorType());
						}
						sendObject.methodName("LoginWithKakao(kakaoAccessToken, kakaoPlayerID, callbackID)");
						sendObject.logTag(TAG).build().SendUE4Message();
					}
				});
			}
		});
	}

	/**
	 * Shows the SDK click-wrap (policy agreement) screen and, on success, returns the policy
	 * entries to the game.
	 */
	public void ShowClickWrapByUI(String callbackID) {
		final String _callbackID = callbackID;

		JoypleLogger.v(TAG + "ShowClickWrapByUI ( callbackID : %s )", callbackID);

		JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Joyple.getInstance().showClickWrap(JoypleConfig.UEGameActivity, new JoypleResultCallback<List<JoyplePolicyInfo>>() {
					@Override
					public void onResult(JoypleResult<List<JoyplePolicyInfo>> joypleResult) {

						// The status is fixed once from isSuccess, and the method label and tag
						// are set before branching, so each branch only adds data or error fields.
						UE4SendObject.Builder sendObject = new UE4SendObject.Builder(_callbackID, joypleResult.isSuccess() ? 1 : 0);
						sendObject.methodName("ShowClickWrapByUI(callbackId)");
						sendObject.logTag(TAG);
						if (joypleResult.isSuccess()) {
							try {
								// Builds a response of the form {"info":[...]}, with one element
								// per JoyplePolicyInfo in list order, taken from its
								// `getJsonData`.
								JSONObject responseData = new JSONObject();
								JSONArray policyInfoArray = new JSONArray();
								for (JoyplePolicyInfo policyInfo : joypleResult.getContent()) {
									policyInfoArray.put(policyInfo.getJsonData());
								}
								responseData.put("info", policyInfoArray);
								sendObject.responseData(responseData);
							} catch (JSONException e) {

							}


						} else {
							// On failure no policy data is attached, only the result's error code
							// and message.
							sendObject.errorCode(joypleResult.getErrorCode());
							sendObject.errorMessage(joypleResult.getErrorMessage());
						}
						sendObject.build().SendUE4Message();
					}
				});
			}
		});
	}

	/**
	 * Opens the SDK customer-service screen with the game's nickname, server name and a
	 * user-fields JSON string, which is passed on unparsed.
	 */
	public void ShowCustomerServiceByUI(String gameNickName, String gameServerName, String userFieldsJson, String callbackID) {
		final String _callBackID = callbackID;
		final String _gameNickName = gameNickName;
		final String _gameServerName = gameServerName;
		final String _userFieldsJson = userFieldsJson;

		// Unlike the login methods, none of these values is masked in the log.
		JoypleLogger.v(TAG + "ShowCustomerServiceByUI ( callbackID : %s,gameNickName : %s, gameServerName : %s, userFieldsJson : %s)", _callBackID, _gameNickName,_gameServerName, _userFieldsJson);
		JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Joyple.getInstance().showCustomerServiceByUI(JoypleConfig.UEGameActivity, _gameNickName,_gameServerName,_userFieldsJson, new JoypleResultCallback<Void>() {
					@Override
					public void onResult(JoypleResult<Void> result) {
						UE4SendObject.Builder sendObject;
						// A successful result carries no content (Void), so success is reported
						// with status 1 and no response data.
						if (result.isSuccess()) {
							sendObject = new UE4SendObject.Builder(_callBackID, 1);
						} else {
							sendObject = new UE4SendObject.Builder(_callBackID, 0);
							sendObject.errorCode(result.getErrorCode());
							sendObject.errorMessage(result.getErrorMessage());
						}
						sendObject.methodName("ShowCustomerServiceByUI(callbackID)");
						sendObject.logTag(TAG).build().SendUE4Message();
					}
				});
			}
		});
	}

	/**
	 * Requests account verification from the SDK; the integer type appears in the log, and the
	 * request itself takes only the activity and receiver.
	 */
	public void RequestVerifyAccount(int type, String callbackID) {
		final String _callbackID = callbackID;

		JoypleLogger.v(TAG + "RequestVerifyAccount ( callbackID : %s, authType : %d )", callbackID, type);

		JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Joyple.getInstance().requestVerityAccount(JoypleConfig.UEGameActivity, new GalvanoEventReceiver() {

					@Override
					public void onFailedEvent(GalvanoEvent joypleEvent, int errorCode, String errorMessage) {
						// Failure reports the event's error code and message with status 0.
						UE4SendObject.Builder sendObject = new UE4SendObject.Builder(_callbackID, 0);
						sendObject.errorCode(errorCode);
						sendObject.errorMessage(errorMessage);
						sendObject.methodName("RequestVerifyAccount(authType, callbackID)");
						sendObject.logTag(TAG).build().SendUE4Message();
					}

					@Override
					public void onSuccessEvent(GalvanoEvent joypleEvent, JSONObject resultJson) {
						// Success forwards the SDK's result JSON unchanged as response data, so
						// its shape is whatever the SDK returns.
						UE4SendObject sendObject = new UE4SendObject.Builder(_callbackID, 1).methodName("RequestVerifyAccount(authType, callbackID)").responseData(resultJson).logTag(TAG).build();
						sendObject.SendUE4Message();
					}
				});
			}
		});
	}

	/**
	 * Asks the SDK to merge the current account with the account identified by userKey; the key is
	 * logged unmasked.
	 */
	public void RequestMergeAccount(String userKey, String callbackID) {
		final String _callbackID = callbackID;
		final String _userKey = userKey;

		JoypleLogger.v(TAG + "RequestMergeAccount ( userKey : %s, callbackID : %s )", _userKey, callbackID);

		JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Joyple.getInstance().requestMergeAccount(JoypleConfig.UEGameActivity, _userKey, new GalvanoEventReceiver() {
					@Override
					public void onFailedEvent(GalvanoEvent galvanoEvent, int errorCode, String errorMessage) {
						// On failure the SDK error code and message are forwarded; on success only
						// status 1 is sent, and the result JSON is dropped.
						UE4SendObject.Builder sendObject = new UE4SendObject.Builder(_callbackID, 0);
						sendObject.errorCode(errorCode);
						sendObject.errorMessage(errorMessage);
						sendObject.methodName("LinkWithSnsAccessToken(userKey, callbackID)");
						sendObject.logTag(TAG).build().SendUE4Message();
					}

					@Override
					public void onSuccessEvent(GalvanoEvent galvanoEvent, JSONObject resultJson) {
						(new UE4SendObject.Builder(_callbackID, 1)).methodName("RequestMergeAccount(userKey, callbackID)").logTag(TAG).build().SendUE4Message();
					}
				});
			}
		});
	}

	/**
	 * Resets the guest account through the SDK and reports status 1 or 0 from the result.
	 */
	public void ResetGuest(String callbackID) {

		JoypleLogger.v(TAG + "ResetGuest ( callbackID : %s )", callbackID);
		final String _callbackID = callbackID;
		JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Joyple.getInstance().resetGuest(JoypleConfig.UEGameActivity, new JoypleResultCallback<Void>() {
					@Override
					public void onResult(JoypleResult<Void> result) {
						// The status comes straight from isSuccess; the error fields are added
						// only when it is false, so a successful reply has none.
						UE4SendObject.Builder sendObject = new UE4SendObject.Builder(_callbackID, result.isSuccess()? 1:0);
						sendObject.methodName("GuestReset(callbackId)");
						sendObject.logTag(TAG);
						if (!result.isSuccess()) {
							sendObject.errorCode(result.getErrorCode());
							sendObject.errorMessage(result.getErrorMessage());
						}
						sendObject.build().SendUE4Message();
					}
				});
			}
		});
	}

	/**
	 * Lets the user update the profile image and forwards the SDK's JSON result to the game on
	 * success.
	 */
	public void UpdateProfileImage(String callbackID) {
		final String _callbackID = callbackID;

		JoypleLogger.v(TAG + "UpdateProfileImage ( callbackID : %s )", _callbackID);

		// This request is handed to the SDK directly from the calling thread; the reply still
		// arrives through the callback under callbackID.
		Joyple.getInstance().updateProfileImage(JoypleConfig.UEGameActivity, new JoypleResultCallback<JSONObject>() {
			@Override
			public void onResult(JoypleResult<JSONObject> joypleResult) {
				UE4SendObject.Builder sendObject;
				if (joypleResult.isSuccess()) {
					sendObject = new UE4SendObject.Builder(_callbackID, 1);
					// The JSONObject content becomes the response data as is, so its keys are
					// defined by the SDK.
					sendObject.responseData(joypleResult.getContent());
				} else {
					sendObject = new UE4SendObject.Builder(_callbackID, 0);
					sendObject.errorCode(joypleResult.getErrorCode());
					sendObject.errorMessage(joypleResult.getErrorMessage());
				}
				sendObject.methodName("UpdateProfileImage(callbackID)");
				sendObject.logTag(TAG).build().SendUE4Message();
			}
		});
	}

	/**
	 * Synchronously hands nickname, server name and user fields to the SDK; it has no callbackID,
	 * and nothing is sent back to the game.
	 */
	public void SetCustomerServiceInfo(String nickName, String serverName, String userFields) {
		JoypleLogger.v(TAG + "SetCustomerServiceInfo ( nickName : %s, serverName : %s, userFields : %s )", nickName, serverName, userFields);
		Joyple.getInstance().setCustomerServiceInfo(nickName, serverName, userFields);
	}

	/**
	 * callbackID is a final parameter here, so the callbacks capture it directly without a local
	 * copy.
	 */
	public void CheckExistGuest(final String callbackID) {
		JoypleLogger.v(TAG + "CheckExistGuest ( callbackID : %s )", callbackID);
		JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Joyple.getInstance().checkExistGuest(JoypleConfig.UEGameActivity, new JoypleResultCallback<Boolean>() {

					@Override
					public void onResult(JoypleResult<Boolean> result) {
						UE4SendObject.Builder sendObject = new UE4SendObject.Builder(callbackID, result.isSuccess() ? 1 : 0);
						sendObject.methodName("CheckExistGuest(callbackId)").logTag(TAG);

						if (result.isSuccess()) {
							Map<String, Object> responseData = new HashMap<>();
							// The Boolean content is turned into 1 or 0 under `game_exists`; for
							// example, a true result produces {"game_exists":1}.
							responseData.put("game_exists", result.getContent() ? 1 : 0);
							sendObject.responseData(responseData);
						} else {
							// Failure carries only the error code and message; no `game_exists`
							// key is sent.
							sendObject.errorCode(result.getErrorCode());
							sendObject.errorMessage(result.getErrorMessage());
						}
						sendObject.build().SendUE4Message();
					}
				});
			}
		});
	}

	/**
	 * Shows the SDK's Chinese real-name verification screen and returns the resulting info as raw
	 * JSON.
	 */
	public void ShowChineseRealNameAuthByUI(final String callbackID) {
		JoypleLogger.v(TAG + "ShowChineseRealNameAuthByUI ( callbackID : %s )", callbackID);

		JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Joyple.getInstance().showChineseRealNameAuthUI(JoypleConfig.UEGameActivity, new JoypleResultCallback<JoypleChineseRealNameInfo>() {
					@Override
					public void onResult(JoypleResult<JoypleChineseRealNameInfo> result) {
						UE4SendObject.Builder sendObject;
						if (result.isSuccess()) {
							// When the result succeeds but has no content, response data is null
							// rather than an empty object; otherwise it is the info's raw JSON.
							sendObject = new UE4SendObject.Builder(callbackID, 1).methodName("ShowChineseRealNameAuthByUI(callbackId)").responseData(result.getContent() != null ? result.getContent().getJsonRawData() : null);
						} else {
							sendObject = new UE4SendObject.Builder(callbackID, 0).methodName("ShowChineseRealNameAuthByUI(callbackId)").errorCode(result.getErrorCode()).errorMessage(result.getErrorMessage());
						}
						sendObject.logTag(TAG).build().SendUE4Message();
					}
				});
			}
		});
	}

	/**
	 * Checks whether a Chinese ID number is already registered; the number is masked in the log
	 * and passed to the SDK unchanged.
	 */
	public void CheckDuplicateExistChineseIDNumber(final String idNumber, final String callbackID) {
		JoypleLogger.v(TAG + "CheckDuplicateExistChineseIDNumber ( callbackID : %s, idNumber : %s )", callbackID, "****");
		JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Joyple.getInstance().checkDuplicateExistChineseIDNumber(JoypleConfig.UEGameActivity, idNumber, new JoypleResultCallback<JoypleChineseRealNameInfo>() {

					@Override
					public void onResult(JoypleResult<JoypleChineseRealNameInfo> result) {
						UE4SendObject.Builder sendObject;
						if (result.isSuccess()) {
							// The null-content rule matches ShowChineseRealNameAuthByUI: raw JSON
							// when content exists, otherwise null response data.
							sendObject = new UE4SendObject.Builder(callbackID, 1).methodName("CheckDuplicateExistChineseIDNumber(idNumber, callbackId)").responseData(result.getContent() != null ? result.getContent().getJsonRawData() : null);
						} else {
							sendObject = new UE4SendObject.Builder(callbackID, 0).methodName("CheckDuplicateExistChineseIDNumber(idNumber, callbackId)").errorCode(result.getErrorCode()).errorMessage(result.getErrorMessage());
						}
						sendObject.logTag(TAG).build().SendUE4Message();
					}
				});
			}
		});
	}

	/**
	 * Queries whether real-name information already exists for the current user, with no UI and no
	 * extra input.
	 */
	public void CheckExistChineseRealName(final String callbackID) {
		JoypleLogger.v(TAG + "CheckExistChineseRealName ( callbackID : %s )", callbackID);

		JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Joyple.getInstance().checkExistChineseRealName(JoypleConfig.UEGameActivity, new JoypleResultCallback<JoypleChineseRealNameInfo>() {
					@Override
					public void onResult(JoypleResult<JoypleChineseRealNameInfo> result) {
						UE4SendObject.Builder sendObject;
						if (result.isSuccess()) {
							// The success path sends the info's raw JSON, or null when the SDK
							// returns no content.
							sendObject = new UE4SendObject.Builder(callbackID, 1).methodName("CheckExistChineseRealName(callbackId)").responseData(result.getContent() != null ? result.getContent().getJsonRawData() : null);
						} else {
							sendObject = new UE4SendObject.Builder(callbackID, 0).methodName("CheckExistChineseRealName(callbackId)").errorCode(result.getErrorCode()).errorMessage(result.getErrorMessage());
						}
						sendObject.logTag(TAG).build().SendUE4Message();
					}
				});
			}
		});
	}

	/**
	 * Submits a real name and ID number to the SDK; both are masked in the log.
	 */
	public void AddChineseRealName(final String realName, final String idNumber, final String callbackID) {
		JoypleLogger.v(TAG + "AddChineseRealName ( callbackID : %s, realName : %s, idNumber : %s )", callbackID, "****", "****");

		JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Joyple.getInstance().addChineseRealName(JoypleConfig.UEGameActivity, realName, idNumber, new JoypleResultCallback<String>() {
					@Override
					public void onResult(JoypleResult<String> result) {
						UE4SendObject.Builder sendObject;
						if (result.isSuccess()) {
							Map<String, Object> responseData = new HashMap<>();
							// The string result goes under `value`, with null replaced by "", so
							// the game always receives a string; for example, a null result gives
							// {"value":""}.
							responseData.put("value", result.getContent() != null ? result.getContent() : "");
							sendObject = new UE4SendObject.Builder(callbackID, 1).methodName("AddChineseRealName(realName, idNumber, callbackId)").responseData(responseData);
						} else {
							// Failure sends the result's error code and message with status 0 and
							// no value.
							sendObject = new UE4SendObject.Builder(callbackID, 0).methodName("AddChineseRealName(realName, idNumber, callbackId)").errorCode(result.getErrorCode()).errorMessage(result.getErrorMessage());
						}
						sendObject.logTag(TAG).build().SendUE4Message();
					}
				});
			}
		});
	}

	/**
	 * Opens the SDK UI that links a guest account to another login, and reports the result through
	 * the same exception-based mapping as LoginByUI.
	 */
	public void LinkWithGuestByUI(String callbackID) {
		final String _callbackID = callbackID;
		JoypleLogger.v(TAG + "LinkWithGuestByUI ( callbackID : %s )", callbackID);
		JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Joyple.getInstance().linkServiceWithGuestByUI(JoypleConfig.UEGameActivity, new JoypleStatusCallback() {
					@Override
					public void callback(JoypleSession session, State state, JoypleException exception) {
						UE4SendObject.Builder sendObject;

						// A null exception means status 1; otherwise the API error code and error
						// type are sent, and the session itself is never forwarded.
						if (exception == null) {
							sendObject = new UE4SendObject.Builder(_callbackID, 1);
						} else {
							sendObject = new UE4SendObject.Builder(_callbackID, 0);
							sendObject.errorCode(exception.getAPIError().getErrorCode());
							sendObject.errorMessage(exception.getAPIError().getErrorType());
						}
						sendObject.methodName("LoginByUI(loginUItype, callbackID)");
						sendObject.logTag(TAG).build().SendUE4Message();
					}
				});
			}
		});
	}
}
