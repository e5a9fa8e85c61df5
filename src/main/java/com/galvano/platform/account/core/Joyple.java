/*
 * Gives a game one shared object for account work: sign-in and sign-out, account linking and
 * merging, guest handling, withdrawal, and the profile and customer-service screens. It also reads
 * and writes a few preference flags. Most public methods pick or reuse an AuthClient kept in
 * currentAuthClient, show a loading indicator, start the work, and hide the indicator in a
 * wrapping callback before passing the result on, either unchanged or lightly remapped. Screen
 * flows start an activity whose class is looked up by name, then turn the activity's result code
 * into a session state or a result object. initialize must run first: it stores the context that
 * all preference reads and writes here use, and the client secret that TokenManager holds.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.galvano.platform.account.JoypleAccountAPI;
import com.galvano.platform.account.api.JoypleEvent;
import com.galvano.platform.account.api.JoypleEventReceiver;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.core.china.JoypleChinaManager;
import com.galvano.platform.account.core.china.JoypleChineseRealNameInfo;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.exception.JoypleRuntimeException;
import com.galvano.platform.account.exception.type.JoypleExceptionType;
import com.galvano.platform.account.image.ImagePicker;
import com.galvano.platform.account.internal.JoypleAccountLogger;
import com.galvano.platform.account.model.JoypleUser;
import com.galvano.platform.account.model.common.JoypleAPIError;
import com.galvano.platform.account.model.local.JoypleData;
import com.galvano.platform.account.net.JoypleApp;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.common.ActivityResultHelper;
import com.galvano.platform.common.AuthType;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.GalvanoEvent;
import com.galvano.platform.common.GalvanoEventReceiver;
import com.galvano.platform.common.JoypleProxyActivity;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.JoypleSharedPreferenceManager;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.idp.IIdpAuthInfo;
import com.galvano.platform.common.idp.JoypleEmailAuthInfo;
import com.galvano.platform.common.internal.JoypleLoadingManager;
import com.galvano.platform.common.internal.JoypleStatusManager;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.permission.IPermissionCallback;
import com.galvano.platform.common.permission.JoyplePermissionException;
import com.galvano.platform.common.permission.JoyplePermissionHelper;
import com.galvano.platform.common.permission.PermissionStatus;
import com.galvano.platform.common.permission.RuntimePermissions;
import com.galvano.platform.common.policy.JoyplePolicyInfo;
import com.galvano.platform.common.policy.JoyplePolicyManager;
import com.galvano.platform.common.utils.CryptoInfo;
import com.galvano.platform.common.utils.CryptoUtil;
import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.utils.ObjectUtils;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Joyple {
    private static final String TAG = JoypleUtil.GetClassTagName(Joyple.class);

    /**
     * Both screens are found with Class.forName on these names. If a class is renamed or missing,
     * the screen methods fall into their ClassNotFoundException branches instead of opening
     * anything.
     */
    private static final String JOYPLE_MAIN_ACTIVITY = "com.galvano.platform.account.ui.JoypleMainActivity";
    private static final String JOYPLE_CUSTOMER_ACTIVITY = "com.galvano.platform.account.ui.JoypleCustomerServiceActivity";

    /**
     * Mode values passed to AuthClient.authorize, as used below. Mode 1 is plain sign-in: login,
     * loginWithType without a token, email, join and Kakao. Mode 2 is sign-in where a third-party
     * access token is supplied in the extra data. Mode 3 is linking through the provider's own
     * flow. Mode 4 is linking with a supplied access token.
     */
    public static final int AUTH_LOGIN_TYPE = 1;
    public static final int AUTH_LOGIN_ACCESS_TOKEN_TYPE = 2;
    public static final int AUTH_CONNECT_TYPE = 3;
    public static final int AUTH_CONNECT_ACCESS_TOKEN_TYPE = 4;
    /**
     * Bundle key under which the main activity receives the JoypleUIType code that selects the
     * screen it shows.
     */
    public static final String JOYPLE_MAIN_UI_TYPE = "joyple_main_ui_type";

    /**
     * Process-wide context, set once by initializeStaticContext and handed to every
     * JoypleSharedPreferenceManager call in this class. It is volatile so a value written on one
     * thread is seen by the others. Until initialize has run it is null.
     */
    private static volatile Context sContext;

    /**
     * These three hold what setCustomerServiceInfo last stored and are read back by the getters. A
     * null or empty input is stored as an empty string, so the getters never return null.
     */
    private String _gameNickName = "";
    private String _gameServerName = "";
    private String _userFieldsJson = "";

    /**
     * Client of the most recent sign-in, join or link call. logout, withdraw,
     * requestVerityAccount, requestMergeAccount and onActivityResult all act on whatever this
     * holds, so any later sign-in or link call changes their target.
     */
    private AuthClient currentAuthClient;

    private Activity _mainActivity;
    /**
     * Registered identity providers. Index 0 is always a JoypleEmailAuthInfo, both at construction
     * and after registerAuthProviders, so lookups for its type succeed even when nothing else has
     * been registered.
     */
    private IIdpAuthInfo[] _IAuthProviders = {new JoypleEmailAuthInfo()};

    private Joyple() {
    }

    public static Joyple getInstance() {
        return JoypleHolder.instance;
    }

    // 정적 홀더 클래스
    private static final class JoypleHolder {
        /**
         * Created when JoypleHolder is first loaded, which happens on the first getInstance call.
         * JVM class initialization runs that once, so every caller shares this one object and its
         * fields.
         */
        public static final Joyple instance = new Joyple();
    }

    /**
     * Scans the providers declared for this app's own package for one whose authority is the
     * package name followed by ".joyplefileprovider". For example, package com.example.game needs
     * authority com.example.game.joyplefileprovider. It returns false when no provider matches,
     * when the app declares none, or when the package lookup throws. updateProfileImage refuses to
     * pick an image unless this returns true.
     */
    private boolean checkJoypleProvider(Activity activity) {
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PROVIDERS);
            ProviderInfo[] providers = packageInfo.providers;

            if (providers != null && providers.length != 0) {
                for (ProviderInfo info : providers) {
                    if (info.authority.equals(activity.getPackageName() + ".joyplefileprovider")) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return false;
    }

    /*
     * Customer Service
     */

    /**
     * Open CustomerService UI
     *
     * @param activity - Activity Instance
     * @param callback - Result Callback
     */
    public void showCustomerServiceByUI(final Activity activity, final JoypleResultCallback<Void> callback) {
        // Passes null for the encrypted user key, nickname, server and fields.
        // showCustomerServiceView turns each null into an empty string, so the screen opens
        // without identifying the user.
        showCustomerServiceView(activity, null, null, null, null, callback);
    }

    /**
     * Open CustomerService UI with Game info
     *
     * @param activity       - Activity Instance
     * @param gameNickName   - 고객의 게임 내 닉네임
     * @param gameServerName - 고객의 게임 내 서버명
     * @param userFieldsJson - 고객과 게임사 간 CS처리에 필요한 데이터 정보(JSON Format)
     * @param callback       - Result Callback
     */
    public void showCustomerServiceByUI(final Activity activity, String gameNickName, String gameServerName, String userFieldsJson, final JoypleResultCallback<Void> callback) {
        // With no locally cached profile, the screen still opens, but with no encrypted user key.
        // The error is logged only after the screen has been started.
        JoypleUser joypleUser = Profile.getLocalUser();
        if (joypleUser == null) {
            showCustomerServiceView(activity, null, gameNickName, gameServerName, userFieldsJson, callback);
            // requestProfile 이후에 호출 권고
            JoypleLogger.e(TAG + "Do not call the requestProfile API yet. Must be called after requestProfile API call.");
        } else {
            final String userkey = joypleUser.getUserKey();

            // With a profile but an empty user key, nothing opens; the failure is logged and
            // reported to the callback.
            if (ObjectUtils.isEmpty(userkey)) {
                JoypleLogger.e(TAG + "userkey is null... Call again after requestProfile API call");
                callback.onResult(JoypleResult.getFailResult(-500, "userkey is null"));
            } else {
                // Fetches key material asynchronously and AES-encrypts the user key with it. The
                // screen opens only inside this callback. When the key material cannot be fetched,
                // its own code and message go to the caller and nothing opens. When encryption
                // throws, the caller gets -500 instead.
                GameInfoManager.GetInstance().RequestCrytInfo(new JoypleResultCallback<CryptoInfo>() {
                    @Override
                    public void onResult(JoypleResult<CryptoInfo> cryptoInfoJoypleResult) {
                        if (cryptoInfoJoypleResult.isSuccess()) {
                            try {
                                String encrypt = CryptoUtil.AesEncryptWithCryptoInfo(userkey, cryptoInfoJoypleResult.getContent());
                                showCustomerServiceView(activity, encrypt, gameNickName, gameServerName, userFieldsJson, callback);
                            } catch (Exception e) {
                                e.printStackTrace();
                                callback.onResult(JoypleResult.getFailResult(-500, "Crypto Info error."));
                            }
                        } else {
                            callback.onResult(JoypleResult.getFailResult(cryptoInfoJoypleResult.getErrorCode(), cryptoInfoJoypleResult.getErrorMessage()));
                        }
                    }
                });
            }
        }
    }

    private void showCustomerServiceView(Activity activity, String encUid, String gameNickName, String gameServerName, String gameUserFieldJson, final JoypleResultCallback<Void> callback) {
        // Each optional value is normalised from null or empty to an empty string, so every bundle
        // key below is present with a string value.
        String encryptUid = TextUtils.isEmpty(encUid) ? "" : encUid;
        String nickName = TextUtils.isEmpty(gameNickName) ? "" : gameNickName;
        String serverName = TextUtils.isEmpty(gameServerName) ? "" : gameServerName;
        String userFieldsJson = TextUtils.isEmpty(gameUserFieldJson) ? "" : gameUserFieldJson;
        try {
            Intent intent = new Intent(activity, Class.forName(JOYPLE_CUSTOMER_ACTIVITY));
            Bundle bundle = new Bundle();
            // The client secret comes from TokenManager, so initialize must have stored it.
            // Language and MCC are read from the shared managers at the moment the screen opens.
            bundle.putString("client_secret", getClientSecret());
            bundle.putString("uid", encryptUid);
            bundle.putString("lan", GameInfoManager.GetInstance().GetJoypleLanguage());
            bundle.putString("mcc", DeviceUtilsManager.getInstance().getMcc());
            bundle.putString("nickname", nickName);
            bundle.putString("server", serverName);
            bundle.putString("user_fields", userFieldsJson);
            intent.putExtras(bundle);
            // The listener ignores resultCode and always reports success. The callback therefore
            // only tells that the screen was opened and later closed, not what happened inside it.
            ActivityResultHelper.startActivityForResult(activity, 15017, intent, new ActivityResultHelper.ActivityResultListener() {
                @Override
                public void onActivityResult(int resultCode, Intent data) {
                    callback.onResult(JoypleResult.getSuccessResult());
                }
            });
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            callback.onResult(JoypleResult.getFailResult(-500, "not found class"));
        }
    }

    /**
     * Normalises each value the same way showCustomerServiceView does and keeps it for the getters
     * below.
     */
    public void setCustomerServiceInfo(String nickName, String serverName, String gameUserFieldJson) {
        _gameNickName = TextUtils.isEmpty(nickName) ? "" : nickName;
        _gameServerName = TextUtils.isEmpty(serverName) ? "" : serverName;
        _userFieldsJson = TextUtils.isEmpty(gameUserFieldJson) ? "" : gameUserFieldJson;
    }

    //Geetter function for Customer Service
    public String getNickName() {
        return _gameNickName;
    }

    public String getServerName() {
        return _gameServerName;
    }

    public String getUserFields() {
        return _userFieldsJson;
    }

    /*
    Initialize
     */

    public void initialize(Activity activity) {
        // Copies the platform log level to the account logger first, then delegates using the
        // secret held by GameInfoManager.
        JoypleAccountLogger.setLogLevel(JoypleLogger.getLogLevel());
        initialize(activity, GameInfoManager.GetInstance().GetClientSecret());
    }

    public void initialize(Activity activity, String clientSecret) {
        // Steps run in this order: activity, context, secret, then the check. Because of that, an
        // empty secret throws JoypleRuntimeException after the activity and context have already
        // been recorded. The check reads the secret back through getClientSecret, so it tests what
        // TokenManager actually holds.
        _mainActivity = activity;
        initializeStaticContext(activity);
        setClientSecret(clientSecret);

        if (ObjectUtils.isEmpty(getClientSecret())) {
            throw new JoypleRuntimeException("Joyple clientSecret is NULL.");
        }

        // Whenever TokenManager reports an access and refresh token pair, the session is rebuilt
        // from them. The method is synchronized, so two reports cannot rebuild the session at the
        // same time.
        setTokenListener(new TokenManager.TokenListener() {
            @Override
            public synchronized void onToken(String accessToken, String refreshToken) {
                JoypleSession.restoreSessionByTokenInfo(accessToken, refreshToken);
            }
        });
    }

    /**
     * Linear search by type that stops at the first match. It returns false only when no
     * registered provider reports the given type.
     */
    public boolean enableAuthProvider(AuthType providerType) {
        boolean find = false;
        for (IIdpAuthInfo idpAuthInfo : _IAuthProviders) {
            if (idpAuthInfo.getAuthType() == providerType) {
                find = true;
                break;
            }
        }
        return find;
    }

    /*
    Auth 로그인 / 로그아웃
     */

    public String getAccessToken() {
        return TokenManager.getInstance().getAccessToken();
    }

    public String getRefreshToken() {
        return TokenManager.getInstance().getRefreshToken();
    }

    public String getClientSecret() {
        return TokenManager.getInstance().getClientSecret();
    }

    public void setClientSecret(String clientSecret) {
        TokenManager.getInstance().setClientSecret(clientSecret);
    }

    /**
     * Same search as enableAuthProvider, but it returns the first provider whose type matches.
     * When none matches it returns null, so callers must check for null.
     */
    public IIdpAuthInfo getAuthProvider(AuthType providerType) {
        IIdpAuthInfo result = null;
        for (IIdpAuthInfo idpAuthInfo : _IAuthProviders) {
            if (idpAuthInfo.getAuthType() == providerType) {
                result = idpAuthInfo;
                break;
            }
        }
        return result;
    }

    public AuthType getCurrentAuthType() {
        // The stored login type is returned only while an active session exists and is open. In
        // every other case, including before any sign-in, the result is null.
        if (JoypleSession.getActiveSession() != null && JoypleSession.getActiveSession().isOpened()) {
            return getAuthType();
        }

        // 열린 Session 없음
        return null;
    }

    public void setAuthType(AuthType authType) {
        JoypleSharedPreferenceManager.setLoginType(sContext, authType);
    }

    public AuthType getAuthType() {
        // Converts the login type kept in preferences back into an AuthType. It reads through
        // sContext, so initialize must have run.
        return AuthType.valueOf(JoypleSharedPreferenceManager.getLoginType(sContext));
    }

    private final void setTokenListener(TokenManager.TokenListener tokenListener) {
        TokenManager.getInstance().setTokenListener(tokenListener);
    }

    public boolean hasToken() {
        return TokenManager.getInstance().hasToken();
    }

    public String getPushToken() {
        return TokenManager.getInstance().getPushToken();
    }

    public void setPushToken(String pushToken) {
        TokenManager.getInstance().setPushToken(pushToken);
    }

    /**
     * 자동 로그인 처리를 비동기로 처리 수행
     *
     * @param activity
     * @param authorizationCallback
     */
    public void login(final Activity activity, JoypleSession.JoypleStatusCallback authorizationCallback) {
        // Auto sign-in needs both tokens in preferences. Without them the caller gets
        // ACCESS_FAILED with CLIENT_AUTO_LOGIN_FAIL at once, no indicator is shown, and
        // currentAuthClient keeps its previous value.
        if (!hasPreferencesToken()) {
            authorizationCallback.callback(JoypleSession.getActiveSession(),
                    JoypleSession.State.ACCESS_FAILED,
                    JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.CLIENT_AUTO_LOGIN_FAIL));
            return;
        }

        JoypleLoadingManager.getInstance().showProgress(activity);
        // The refresh-token client performs the sign-in. The wrapper hides the indicator before
        // the caller sees the state, whether or not the sign-in succeeded.
        currentAuthClient = AuthClient.getInstance(AuthType.REFRESH_TOKEN.getLoginType());
        currentAuthClient.authorize(activity, AUTH_LOGIN_TYPE, new JoypleSession.JoypleStatusCallback() {
            @Override
            public void callback(JoypleSession session, JoypleSession.State state, JoypleException error) {
                JoypleLoadingManager.getInstance().hideProgress(activity);
                authorizationCallback.callback(session, state, error);
            }
        });
    }

    /**
     * Auth Open UI
     *
     * @param activity              - Activity Instance
     * @param uiType                - 출력 할 UI Type
     * @param authorizationCallback - Auth Callback Joyple Login (AuthType:REFRESH_TOKEN), Other Login Processing (AuthType:JOYPLE, FACEBOOK, GOOGLE..)
     */
    public void loginByUI(Activity activity, JoypleUIType uiType, JoypleSession.JoypleStatusCallback authorizationCallback) {
        // NONE means "choose for me". When both tokens are stored, the silent login path runs and
        // no screen is shown; otherwise the login screen opens. For example, NONE with both tokens
        // saved calls login, while NONE with only an access token saved shows LOGIN_UI.
        if (uiType == JoypleUIType.NONE) {
            if (hasPreferencesToken()) {
                login(activity, authorizationCallback);
                return;
            } else {
                uiType = JoypleUIType.LOGIN_UI;
            }
        }

        try {
            // The status notice is sent before the screen is started, so listeners learn of it
            // even if the class lookup below fails.
            JoypleStatusManager.getInstance().notityStatus(JoypleStatusManager.Status.JOYPLE_AUTH_SHOW);

            Intent intent = new Intent(activity, Class.forName(JOYPLE_MAIN_ACTIVITY));
            Bundle bundle = new Bundle();
            bundle.putInt(JOYPLE_MAIN_UI_TYPE, uiType.getLoginUIType());
            intent.putExtras(bundle);

            // The ResultReceiver is bound to the main looper, so the result handling below runs on
            // the UI thread no matter which thread delivers it.
            JoypleProxyActivity.RunJoypleActivity(activity, intent, new ResultReceiver(new Handler(Looper.getMainLooper())) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle extArgs) {
                    // Maps the screen's result code to a session state. For 15012: with no
                    // "error_code" extra the result is USER_LOGIN_CANCELED; otherwise an exception
                    // is built from error_code (default -1) and error_msg (null becomes an empty
                    // string). For 15018: ACCESS_FAILED with API error -517 and message
                    // MAINTENANCE_ERROR. Every other code counts as OPEN with no error.
                    if (resultCode == 15012) {
                        if (extArgs == null || !extArgs.containsKey("error_code")) {
                            authorizationCallback.callback(JoypleSession.getActiveSession(),
                                    JoypleSession.State.ACCESS_FAILED,
                                    JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.USER_LOGIN_CANCELED));
                        } else {
                            int errorCode = extArgs.getInt("error_code", -1);
                            String errorMessage = extArgs.getString("error_msg");
                            errorMessage = errorMessage == null ? "" : errorMessage;
                            JoypleException error = new JoypleException(errorMessage);
                            error.setAPIError(JoypleException.getApiErrorJoypleObject(errorCode, errorMessage));

                            authorizationCallback.callback(JoypleSession.getActiveSession(),
                                    JoypleSession.State.ACCESS_FAILED,
                                    error);
                        }

                    } else if(resultCode == 15018) {
                        String errorMessage = "MAINTENANCE_ERROR";
                        JoypleException error = new JoypleException(errorMessage);
                        error.setAPIError(JoypleException.getApiErrorJoypleObject(-517, errorMessage));

                        authorizationCallback.callback(JoypleSession.getActiveSession(),
                                JoypleSession.State.ACCESS_FAILED,
                                error);
                    } else {
                        authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.OPEN, null);
                    }
                }
            });

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void loginWithType(Activity activity, AuthType authType, JoypleSession.JoypleStatusCallback authorizationCallback) {
        // NONE without both stored tokens fails at once, the same way login does. NONE with
        // tokens, and every other type, goes through AuthClient.getInstance with that type's login
        // type value.
        if (authType == AuthType.NONE && !hasPreferencesToken()) {
            authorizationCallback.callback(JoypleSession.getActiveSession(),
                    JoypleSession.State.ACCESS_FAILED,
                    JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.CLIENT_AUTO_LOGIN_FAIL));
            return;
        }

        JoypleLoadingManager.getInstance().showProgress(activity);
        currentAuthClient = AuthClient.getInstance(authType.getLoginType());
        currentAuthClient.authorize(activity, AUTH_LOGIN_TYPE, new JoypleSession.JoypleStatusCallback() {
            @Override
            public void callback(JoypleSession session, JoypleSession.State state, JoypleException error) {
                JoypleLoadingManager.getInstance().hideProgress(activity);
                authorizationCallback.callback(session, state, error);
            }
        });
    }

    public void loginWithType(Activity activity, AuthType authType, String snsAccessToken, JoypleSession.JoypleStatusCallback statusCallback) {
        if (authType == AuthType.NONE && !hasPreferencesToken()) {
            statusCallback.callback(JoypleSession.getActiveSession(),
                    JoypleSession.State.ACCESS_FAILED,
                    JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.CLIENT_AUTO_LOGIN_FAIL));
            return;
        }

        // The SNS token is put into the client's extra data under "sns_access_token" before
        // authorize runs. Mode 2 marks the sign-in as one that uses a supplied token.
        currentAuthClient = AuthClient.getInstance(authType.getLoginType());

        Bundle bundle = new Bundle();
        bundle.putString("sns_access_token", snsAccessToken);
        currentAuthClient.setExtraData(bundle);

        JoypleLoadingManager.getInstance().showProgress(activity);
        currentAuthClient.authorize(activity, AUTH_LOGIN_ACCESS_TOKEN_TYPE, new JoypleSession.JoypleStatusCallback() {
            @Override
            public void callback(JoypleSession session, JoypleSession.State state, JoypleException error) {
                JoypleLoadingManager.getInstance().hideProgress(activity);
                statusCallback.callback(session, state, error);
            }
        });
    }

    public void loginWithEmail(Activity activity, String email, String passwd, JoypleSession.JoypleStatusCallback statusCallback) {
        // Email and password travel in the extra-data bundle under "email" and "pw". They are set
        // on the client before authorize is called.
        currentAuthClient = AuthClient.getInstance(AuthType.JOYPLE.getLoginType());
        Bundle bundle = new Bundle();
        bundle.putString("email", email);
        bundle.putString("pw", passwd);
        currentAuthClient.setExtraData(bundle);

        JoypleLoadingManager.getInstance().showProgress(activity);
        currentAuthClient.authorize(activity, AUTH_LOGIN_TYPE, new JoypleSession.JoypleStatusCallback() {
            @Override
            public void callback(JoypleSession session, JoypleSession.State state, JoypleException error) {
                JoypleLoadingManager.getInstance().hideProgress(activity);
                // Any error forces ACCESS_FAILED, whatever state the client reported. Without an
                // error, the reported state passes through unchanged.
                if (error != null) {
                    statusCallback.callback(session, JoypleSession.State.ACCESS_FAILED, error);
                } else {
                    statusCallback.callback(session, state, error);
                }
            }
        });
    }

    public void loginWithJoin(Activity activity, String email, String passwd, JoypleSession.JoypleStatusCallback statusCallback) {
        // Same bundle keys and the same error-to-ACCESS_FAILED remapping as loginWithEmail, but
        // the client for AuthType.JOIN receives them.
        currentAuthClient = AuthClient.getInstance(AuthType.JOIN.getLoginType());
        Bundle bundle = new Bundle();
        bundle.putString("email", email);
        bundle.putString("pw", passwd);
        currentAuthClient.setExtraData(bundle);

        JoypleLoadingManager.getInstance().showProgress(activity);
        currentAuthClient.authorize(activity, AUTH_LOGIN_TYPE, new JoypleSession.JoypleStatusCallback() {
            @Override
            public void callback(JoypleSession session, JoypleSession.State state, JoypleException error) {
                JoypleLoadingManager.getInstance().hideProgress(activity);
                if (error != null) {
                    statusCallback.callback(session, JoypleSession.State.ACCESS_FAILED, error);
                } else {
                    statusCallback.callback(session, state, error);
                }
            }
        });
    }

    /**
     * The Kakao client gets the access token under "sns_access_token" and the player id under
     * "kakao_player_id". Any error is remapped to ACCESS_FAILED, as in the email flows.
     */
    public void loginWithKakao(Activity activity, String accessToken, String kakaoId, JoypleSession.JoypleStatusCallback statusCallback) {
        currentAuthClient = AuthClient.getInstance(AuthType.KAKAO.getLoginType());

        Bundle bundle = new Bundle();
        bundle.putString("sns_access_token", accessToken);
        bundle.putString("kakao_player_id", kakaoId);
        currentAuthClient.setExtraData(bundle);

        JoypleLoadingManager.getInstance().showProgress(activity);
        currentAuthClient.authorize(activity, AUTH_LOGIN_TYPE, new JoypleSession.JoypleStatusCallback() {
            @Override
            public void callback(JoypleSession session, JoypleSession.State state, JoypleException error) {
                JoypleLoadingManager.getInstance().hideProgress(activity);
                if (error != null) {
                    statusCallback.callback(session, JoypleSession.State.ACCESS_FAILED, error);
                } else {
                    statusCallback.callback(session, state, error);
                }
            }
        });
    }

    public void logout(final Activity activity, final JoypleSession.JoypleStatusCallback statusCallback) {
        if (statusCallback == null) {
            // A null callback throws before anything else, because every later path reports
            // through it.
            throw new JoypleRuntimeException("Session statusCallback is NULL.");
        }

        JoypleLogger.d(TAG + "%s ::::::logout", JoypleSession.getState());
        // Nothing runs without a current client or while the session is CLOSED. In that case the
        // method returns without showing the indicator or calling the callback.
        if (ObjectUtils.isEmpty(currentAuthClient) || JoypleSession.getState().equals(JoypleSession.State.CLOSED)) {
            return;
        }

        JoypleLoadingManager.getInstance().showProgress(activity);
        currentAuthClient.disconnect(activity, new JoypleSession.JoypleStatusCallback() {
            @Override
            public void callback(JoypleSession session, JoypleSession.State state, JoypleException error) {
                JoypleLoadingManager.getInstance().hideProgress(activity);
                statusCallback.callback(session, state, error);
            }
        });
    }

    /*
    Auth Service 연결 & 병합 처리
     */

    /**
     * Auth 연결 함.
     *
     * @param activity              - Activity Instance
     * @param authType              - 연결 인증 SNS Type
     * @param authorizationCallback - Service Connection 결과 Callback
     */
    public void linkServiceWithAuthType(final Activity activity, AuthType authType, final AuthClient.ThirdConnectServiceCallback authorizationCallback) {

        // Linking reports through two channels. The connect-service callback set below receives
        // the link's own outcome: success data, or a code and message. The authorize callback
        // forwards only errors that carry an API error, using its error type as the message. The
        // indicator is hidden on each path that runs.
        JoypleLoadingManager.getInstance().showProgress(activity);
        currentAuthClient = AuthClient.getInstance(authType.getLoginType());
        currentAuthClient.setConnectServiceCallback(new AuthClient.ThirdConnectServiceCallback() {
            @Override
            public void success(JSONObject data) {
                JoypleLoadingManager.getInstance().hideProgress(activity);
                authorizationCallback.success(data);
            }

            @Override
            public void failed(int errorCode, String errorMessage) {
                JoypleLoadingManager.getInstance().hideProgress(activity);
                authorizationCallback.failed(errorCode, errorMessage);
            }
        });

        currentAuthClient.authorize(activity, AUTH_CONNECT_TYPE, new JoypleSession.JoypleStatusCallback() {
            @Override
            public void callback(final JoypleSession session, JoypleSession.State state, JoypleException error) {
                JoypleLoadingManager.getInstance().hideProgress(activity);
               if(error != null && authorizationCallback != null) {
                   JoypleAPIError apiError = error.getAPIError();
                   if(apiError != null) {
                       authorizationCallback.failed(apiError.getErrorCode(), apiError.getErrorType());
                   }
               }
            }
        });
    }

    public void linkServiceWithAuthType(final Activity activity, AuthType authType, String accessToken, final AuthClient.ThirdConnectServiceCallback authorizationCallback) {

        JoypleLoadingManager.getInstance().showProgress(activity);
        currentAuthClient = AuthClient.getInstance(authType.getLoginType());
        // This variant turns off the client's third-party link error dialog before starting, so
        // link errors reach the caller only through the failed callback.
        currentAuthClient.setShowThirdPartyLinkErrorDialog(false);
        currentAuthClient.setConnectServiceCallback(new AuthClient.ThirdConnectServiceCallback() {
            @Override
            public void success(JSONObject data) {
                JoypleLoadingManager.getInstance().hideProgress(activity);
                authorizationCallback.success(data);
            }

            @Override
            public void failed(int errorCode, String errorMessage) {
                JoypleLoadingManager.getInstance().hideProgress(activity);
                authorizationCallback.failed(errorCode, errorMessage);
            }
        });

        Bundle bundle = new Bundle();
        bundle.putString("sns_access_token", accessToken);
        currentAuthClient.setExtraData(bundle);

        // Failures before the link (maintenance, sign-in) arrive here; the link's own outcome arrives
        // through the connect callback set above.
        currentAuthClient.authorize(activity, AUTH_CONNECT_ACCESS_TOKEN_TYPE, new JoypleSession.JoypleStatusCallback() {
            @Override
            public void callback(JoypleSession session, JoypleSession.State state, JoypleException error) {
                JoypleLoadingManager.getInstance().hideProgress(activity);
                if (error != null && error.getAPIError() != null) {
                    authorizationCallback.failed(error.getAPIError().getErrorCode(), error.getAPIError().getErrorType());
                }
            }
        });
    }

    /**
     * Auth Connection Open UI
     *
     * @param activity
     * @param authorizationCallback - Auth Callback Joyple Login (AuthType:REFRESH_TOKEN), Other Login Processing (AuthType:JOYPLE, FACEBOOK, GOOGLE..)
     */
    public void linkServiceWithGuestByUI(final Activity activity, final JoypleSession.JoypleStatusCallback authorizationCallback) {

        // Only a guest may use this flow. Other users get an error log and no callback.
        if (!isGuestUser()) {
            JoypleLogger.e(TAG + "linkServiceByUI API can be called only Guest");

            return;
        }

        // The session is rebuilt from the stored tokens before the profile is requested, and the
        // link screen opens only after the profile arrives.
        JoypleSession.restoreSessionByTokenInfo();

        JoypleLoadingManager.getInstance().showProgress(activity);
        Profile.requestProfile(activity, new JoypleEventReceiver() {
            @Override
            public void onSuccessEvent(JoypleEvent galvanoEvent, JSONObject jsonObject) {
                try {
                    // Guest 계정 연동
                    int JoypleLoginRequestCode = 15002;
                    Intent intent = new Intent(activity, Class.forName(JOYPLE_MAIN_ACTIVITY));
                    Bundle bundle = new Bundle();
                    bundle.putInt(JOYPLE_MAIN_UI_TYPE, JoypleUIType.GUEST_ACCOUNT_LINK_UI.getLoginUIType());
                    intent.putExtras(bundle);
                    ActivityResultHelper.startActivityForResult(activity, JoypleLoginRequestCode, intent, new ActivityResultHelper.ActivityResultListener() {
                        @Override
                        public void onActivityResult(int resultCode, Intent data) {
                            JoypleLoadingManager.getInstance().hideProgress(activity);
                            // 15012 means the user cancelled and is reported as ACCESS_FAILED with
                            // USER_LOGIN_CANCELED. Every other result code counts as OPEN.
                            if (resultCode == 15012) {
                                authorizationCallback.callback(JoypleSession.getActiveSession(),
                                        JoypleSession.State.ACCESS_FAILED,
                                        JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.USER_LOGIN_CANCELED));
                            } else {
                                authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.OPEN, null);
                            }
                        }
                    });
                } catch (ClassNotFoundException e) {
                    JoypleLoadingManager.getInstance().hideProgress(activity);
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailedEvent(JoypleEvent galvanoEvent, int errorCode, String errorMessage) {
                JoypleLoadingManager.getInstance().hideProgress(activity);
                // A profile failure becomes ACCESS_FAILED carrying an API error built from the
                // server's code and message.
                JoypleException exception = new JoypleException(errorMessage);
                exception.setAPIError(JoypleException.getApiErrorJoypleObject(errorCode, errorMessage));
                authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, exception);
            }
        });
    }

    /**
     * 사용자에서 가능한 계정 관련 활동을 Provider 함.
     *
     * @param activity
     * @param operationType - 작업 타입
     * @param email         - EMAIL_REGISTER, EMAIL_DUPLICATE, EMAIL_FIND_PASSWD 필수
     * @param passwd        - EMAIL_REGISTER, EMAIL_CHANGE_PASSWORD, EMAIL_CHECK_PASSWORD 필수
     * @param eventReceiver - 결과 CallBack
     */
    public void managementEmailAccount(final Activity activity, final EmailOperationType operationType, final String email, final String passwd, final JoypleEventReceiver eventReceiver) {

        // Each operation uses only the arguments it needs. Register uses email and password; the
        // duplicate check and password recovery use email only; changing or checking the password
        // uses the password only. A null operationType makes the switch throw
        // NullPointerException.
        switch (operationType) {
            case EMAIL_REGISTER:
                Profile.requestEnrollAccount(activity, email, passwd, eventReceiver);
                break;
            case EMAIL_DUPLICATE:
                Profile.requestCheckExistAccount(activity, email, eventReceiver);
                break;
            case EMAIL_FIND_PASSWD:
                Profile.requestFindPassword(activity, email, eventReceiver);
                break;
            case EMAIL_CHANGE_PASSWORD:
                Profile.requestEditPassword(activity, passwd, eventReceiver);
                break;
            case EMAIL_CHECK_PASSWORD:
                Profile.requestCheckPassword(activity, passwd, eventReceiver);
                break;
            default:
                break;
        }
    }

    public void requestVerityAccount(final Activity activity, final GalvanoEventReceiver callBack) {
        // Verification needs a client set by an earlier sign-in or link call. Without one, the
        // caller gets VERIFY_SEARCH_ACCOUNT_FAILED with -500 and no indicator is shown.
        if (currentAuthClient == null) {
            callBack.onFailedEvent(GalvanoEvent.VERIFY_SEARCH_ACCOUNT_FAILED, -500, "authClient not connected yet!");
            return;
        }

        JoypleLoadingManager.getInstance().showProgress(activity);
        currentAuthClient.requestVerityAccount(activity, new GalvanoEventReceiver() {
            @Override
            public void onSuccessEvent(GalvanoEvent joyppozEvent, JSONObject jsonObject) {
                JoypleLoadingManager.getInstance().hideProgress(activity);
                callBack.onSuccessEvent(joyppozEvent, jsonObject);
            }

            @Override
            public void onFailedEvent(GalvanoEvent joyppozEvent, int errorCode, String errorMessage) {
                JoypleLoadingManager.getInstance().hideProgress(activity);
                callBack.onFailedEvent(joyppozEvent, errorCode, errorMessage);
            }
        });

    }

    public void requestMergeAccount(final Activity activity, String targetJoypleAuthId, final GalvanoEventReceiver callBack) {
        // Same guard as requestVerityAccount, reported as MERGE_ACCOUNT_FAILED. The target id goes
        // to the current client unchanged.
        if (currentAuthClient == null) {
            callBack.onFailedEvent(GalvanoEvent.MERGE_ACCOUNT_FAILED, -500, "authClient not connected yet!");
            return;
        }

        JoypleLoadingManager.getInstance().showProgress(activity);
        currentAuthClient.requestMergeAccount(activity, targetJoypleAuthId, new GalvanoEventReceiver() {
            @Override
            public void onSuccessEvent(GalvanoEvent joyppozEvent, JSONObject jsonObject) {
                JoypleLoadingManager.getInstance().hideProgress(activity);
                callBack.onSuccessEvent(joyppozEvent, jsonObject);
            }

            @Override
            public void onFailedEvent(GalvanoEvent joyppozEvent, int errorCode, String errorMessage) {
                JoypleLoadingManager.getInstance().hideProgress(activity);
                callBack.onFailedEvent(joyppozEvent, errorCode, errorMessage);
            }
        });
    }

    /*
    중국어 실명제 API
     */
    public void checkExistChineseRealName(Activity activity, JoypleResultCallback<JoypleChineseRealNameInfo> callback) {
        // This and the three methods below pass their arguments unchanged to JoypleChinaManager.
        JoypleChinaManager.GetInstance().CheckExistChineseRealName(activity, callback);
    }

    public void checkDuplicateExistChineseIDNumber(Activity activity, String idCardNumber, JoypleResultCallback<JoypleChineseRealNameInfo> callback) {
        JoypleChinaManager.GetInstance().CheckDuplicateExistChineseIDNumber(activity, idCardNumber, callback);
    }

    public void showChineseRealNameAuthUI(Activity activity, JoypleResultCallback<JoypleChineseRealNameInfo> callback) {
        JoypleChinaManager.GetInstance().showChineseRealNameAuthUI(activity, callback);
    }

    public void addChineseRealName(Activity activity, String name, String idCardNumber, JoypleResultCallback<String> callback) {
        JoypleChinaManager.GetInstance().AddChineseRealName(activity, name, idCardNumber, callback);
    }

    /*
    Policy Click Wrap API
     */
    public void showClickWrap(Activity activity, JoypleResultCallback<List<JoyplePolicyInfo>> callback) {
        // Passes the call unchanged to JoyplePolicyManager.
        JoyplePolicyManager.GetInstance().ShowClickWrap(activity, callback);
    }


    /*
    Internal Function Block
     */

    private final void runOnUiThread(Runnable runnable) {
        Looper looper = Looper.getMainLooper();
        if (looper.getThread() == Thread.currentThread()) runnable.run();
        else new Handler(looper).post(runnable);
    }

    private void initializeStaticContext(Context context) {
        // Keeps the application context rather than the activity, and only from the first non-null
        // context given. Later initialize calls with other activities keep the first value. If
        // getApplicationContext returns null, the given context itself is stored.
        if (context != null && sContext == null) {
            Context applicationContext = context.getApplicationContext();
            sContext = applicationContext != null ? applicationContext : context;
        }
    }

    public static Context getContext() {
        return sContext;
    }

    /*
    on ActivtyResult
     */

    public void onActivityResult(final Activity activity, int requestCode, int resultCode, Intent data) {
        // The host activity must forward its results here. The current client sees every result
        // first. The image picker then also gets the result when the request code is one of its
        // own, so both may handle the same result.
        JoypleLogger.d(TAG + "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode);

        if (currentAuthClient != null) {
            currentAuthClient.onActivityResult(activity, requestCode, resultCode, data);
        }

        if (ImagePicker.isImagePickerResult(requestCode)) {
            ImagePicker.getInstance().onImagePickResult(requestCode, resultCode, data);
        }
    }

    /*
    Profile Joyple UI
     */

    public void showProfileByUI(final Activity activity, final JoypleResultCallback<JProfileUIState> result) {

        // The profile is fetched before the account screen opens. On failure the caller receives
        // the server's error code with the localized "ui_main_default_error" text rather than the
        // server's message.
        Profile.requestProfile(activity, new JoypleEventReceiver() {
            @Override
            public void onSuccessEvent(JoypleEvent joyppozEvent, JSONObject jsonObject) {
                try {
                    //회원정보 UI
                    Intent intent = new Intent(activity, Class.forName(JOYPLE_MAIN_ACTIVITY));
                    Bundle bundle = new Bundle();
                    bundle.putInt(JOYPLE_MAIN_UI_TYPE, JoypleUIType.ACCOUNT_SETTING_UI.getLoginUIType());
                    intent.putExtras(bundle);
                    ActivityResultHelper.startActivityForResult(activity, 15002, intent, new ActivityResultHelper.ActivityResultListener() {
                        @Override
                        public void onActivityResult(int resultCode, Intent intent) {
                            JProfileUIState profileUIState;
                            // Result code 15004 becomes WITHDRAW. 15009 becomes DUPLICATE_ACCOUNT,
                            // with the intent's "data" extra attached. Any other code becomes
                            // CLOSED.
                            switch (resultCode) {
                                case 15004: {
                                    profileUIState = new JProfileUIState(JProfileUIState.UIStateType.WITHDRAW);
                                }
                                break;
                                case 15009: {
                                    profileUIState = new JProfileUIState(JProfileUIState.UIStateType.DUPLICATE_ACCOUNT);
                                    profileUIState.setUiStateData(intent.getStringExtra("data"));
                                }
                                break;
                                default: {
                                    profileUIState = new JProfileUIState(JProfileUIState.UIStateType.CLOSED);
                                }
                                break;
                            }

                            // An "error" bundle extra overrides the mapped state. Its errorCode
                            // and errorMsg turn the result into a failure, even for 15004 or
                            // 15009.
                            if (intent != null && intent.hasExtra("error")) {
                                Bundle bundle = intent.getBundleExtra("error");
                                int errorCode = bundle.getInt("errorCode");
                                String error = bundle.getString("errorMsg");
                                result.onResult(JoypleResult.getFailResult(errorCode, error));
                            } else {
                                result.onResult(JoypleResult.getSuccessResult(profileUIState));
                            }

                        }
                    });
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailedEvent(JoypleEvent joyppozEvent, int errorCode, String errorMessage) {
                String error = LanguageDataAdapter.getInstance().getLocalizeString("ui_main_default_error");
                JoypleLogger.d(TAG + "Couldn't move to joyple main, session has been closed. errorCode = %d, errorType = %s", errorCode, error);

                result.onResult(JoypleResult.getFailResult(errorCode, error));
            }
        });
    }

    public void updateProfileImage(final Activity activity, final JoypleResultCallback<JSONObject> resultCallback) {

        // Without a callback there is nowhere to report, so the method does nothing.
        if (resultCallback == null) {
            return;
        }

        // The checks run in this order: activity, context, open session, file provider. The first
        // one that fails ends the call with -500 and its own message. For example, a closed
        // session with no provider reports "Session is not opened".
        if (activity == null) {
            resultCallback.onResult(JoypleResult.getFailResult(-500, "Activity is empty"));
            return;
        }

        Context context = getContext();
        if (context == null) {
            resultCallback.onResult(JoypleResult.getFailResult(-500, "Context is empty"));
            return;
        }

        if (JoypleSession.getState() != JoypleSession.State.OPEN) {
            resultCallback.onResult(JoypleResult.getFailResult(-500, "Session is not opened"));
            return;
        }

        if (!checkJoypleProvider(activity)) {
            resultCallback.onResult(JoypleResult.getFailResult(-500, "Joyple File Provider is not found"));
            return;
        }

        // 이미지 접근권한 체크
        if (!JoyplePermissionHelper.IsPermissionGranted(activity.getApplicationContext(), "android.permission.READ_EXTERNAL_STORAGE")) {
            JoyplePermissionHelper.RequestPermission(activity, "android.permission.READ_EXTERNAL_STORAGE", new IPermissionCallback() {
                @Override
                public void callback(PermissionStatus permissionStatus, RuntimePermissions[] grantedPermissions, JoyplePermissionException exception) {
                    if (permissionStatus == PermissionStatus.USER_ALLOWED) {
                        Joyple.getInstance().updateProfileImage(activity, resultCallback);
                    } else {
                        if (exception != null) {
                            int errorCode = exception.getErrorCode();
                            String errorMessage = exception.getErrorMessage();
                            resultCallback.onResult(JoypleResult.getFailResult(errorCode, errorMessage));
                        } else {
                            resultCallback.onResult(JoypleResult.getFailResult(JoypleExceptionType.PERMISSION_USER_DENIED.getErrorCode(), "The User Denied Android Permission"));
                        }
                    }
                }
            });
            return;
        }


        // A picker failure is logged and forwarded with its code and message. On success the
        // picked file is uploaded, and the upload result reaches the caller unchanged.
        ImagePicker.getInstance().pickImage(activity, new ImagePicker.OnPickImageEventListner() {
            @Override
            public void onPick(boolean isSuccess, int errorCode, String message, File imageFile) {
                if (!isSuccess) {
                    JoypleLogger.d(message);
                    resultCallback.onResult(JoypleResult.getFailResult(errorCode, message));
                } else {
                    Profile.requestUpdateProfileImage(activity,
                            imageFile,
                            new JoypleResultCallback<JSONObject>() {
                                @Override
                                public void onResult(JoypleResult<JSONObject> result) {
                                    resultCallback.onResult(result);
                                }
                            });
                }
            }
        });
    }

    /**
     * 현재 플레이어가 Guest 상태인지 여부를 확인하는 함수
     *
     * @return Guest 여부
     */
    public boolean isGuestUser() {
        boolean guest = false;
        // Without both stored tokens, the stored guest flag is cleared and false is returned, so a
        // guest flag left from an earlier session is reset once the tokens are gone.
        if (!hasPreferencesToken()) {
            JoypleSharedPreferenceManager.setIsGuest(getContext(), false);
        } else {
            guest = JoypleSharedPreferenceManager.getIsGuest(getContext());
        }
        return guest;
    }

    /*
    Guest
     */

    public void checkExistGuest(final Activity activity, final JoypleResultCallback<Boolean> callback) {
        // The guest login type goes in the parameter map under "login_type" for a COMMON request
        // to the account-check endpoint.
        JoypleLoadingManager.getInstance().showProgress(activity);
        final Map<String, Object> map = new HashMap<>();
        // The guest login type is sent as an Integer parameter with the account check request.
        map.put("login_type", AuthType.GUEST.getLoginType());
        JoypleAppRequest request = new JoypleAppRequest(JoypleAccountAPI.ACCOUNT_CHECK_URI);
        request.setRequestType(Request.RequestType.COMMON);
        request.setParameter(map);
        request.post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject resp, Response response) {
                JoypleLoadingManager.getInstance().hideProgress(activity);
                // optInt returns 0 when "game_exists" is missing or not numeric, so only an exact
                // 1 gives true. For example, {"game_exists":1} gives true, and {} or
                // {"game_exists":2} gives false.
                int result = resp.optInt("game_exists");
                boolean bValue = false;
                if (result == 1) {
                    bValue = true;
                }
                callback.onResult(JoypleResult.getSuccessResult(bValue));
            }

            @Override
            public void onError(Response response) {
                JoypleLoadingManager.getInstance().hideProgress(activity);
                // When the response carries no API error, the BAD_REQUEST template is used, so the
                // caller always gets a code and an error type as the message.
                JoypleAPIError error = response.getAPIError();
                if (error == null) {
                    error = JoypleException.getApiErrorTemplateJoypleObject(JoypleExceptionType.BAD_REQUEST);
                }
                callback.onResult(JoypleResult.getFailResult(error.getErrorCode(), error.getErrorType()));
            }
        });
    }

    public void resetGuest(final Activity activity, final JoypleResultCallback<Void> callback) {
        JoypleLoadingManager.getInstance().showProgress(activity);

        JoypleAppRequest request = new JoypleAppRequest(JoypleAccountAPI.GUEST_RESET);
        // Sent as an AUTHORIZATION request, so it relies on the current tokens.
        request.setRequestType(Request.RequestType.AUTHORIZATION);

        request.post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject resp, Response response) {
                JoypleLoadingManager.getInstance().hideProgress(activity);
                // Local data is cleared and the session expired before the callback runs, so the
                // caller already sees no session when it is told of success.
                JoypleData.getInstance().clear();
                JoypleSession.expires();
                callback.onResult(JoypleResult.getSuccessResult());
            }

            @Override
            public void onError(Response response) {
                JoypleLoadingManager.getInstance().hideProgress(activity);
                JoypleAPIError error = response.getAPIError();
                if (error == null) {
                    error = JoypleException.getApiErrorTemplateJoypleObject(JoypleExceptionType.BAD_REQUEST);
                }
                callback.onResult(JoypleResult.getFailResult(error.getErrorCode(), error.getErrorType()));
            }
        });
    }

    /**
     * 사용자 계정 탈퇴 요청
     *
     * @param activity
     * @param statusCallback
     */
    public void withdraw(final Activity activity, final JoypleSession.JoypleStatusCallback statusCallback) {

        if (statusCallback == null) {
            // Same guards as logout. A null callback throws. With no current client or a CLOSED
            // session, the method returns without the indicator or a callback.
            throw new JoypleRuntimeException("Session statusCallback is NULL.");
        }

        if (ObjectUtils.isEmpty(currentAuthClient) || JoypleSession.getState().equals(JoypleSession.State.CLOSED)) {
            return;
        }

        JoypleLoadingManager.getInstance().showProgress(activity);
        currentAuthClient.withdraw(activity, new JoypleSession.JoypleStatusCallback() {
            @Override
            public void callback(JoypleSession session, JoypleSession.State state, JoypleException error) {
                JoypleLoadingManager.getInstance().hideProgress(activity);
                statusCallback.callback(session, state, error);
            }
        });
    }

    public void setAllowedEULA(boolean isAllowedEULA) {
        // EULA agreement lives in preferences through the shared context, while the ignore switch
        // below is kept by GameInfoManager.
        JoypleSharedPreferenceManager.setAgreementStatus(getContext(), isAllowedEULA);
    }

    public boolean isAllowedEULA() {
        JoypleLogger.d(TAG + "Joyple  isAllowedEULA::::%s", JoypleSharedPreferenceManager.getAgreementStatus(getContext()));
        return JoypleSharedPreferenceManager.getAgreementStatus(getContext());
    }

    public void setIgnoreEURA(boolean ignoreEULA) {
        GameInfoManager.GetInstance().SetIgnoreEula(ignoreEULA);
    }

    public boolean isIgnoreEURA() {
        return GameInfoManager.GetInstance().IsIgnoreEula();
    }

    public boolean isAlreadyLogin() {
        // Reads the already-logged-in flag from preferences. Like every preference call here, it
        // needs initialize to have stored the context.
        return JoypleSharedPreferenceManager.getAlreadyLoginStatus(getContext());
    }

    public void setAlreadyLogin(boolean isAlreadyLogin) {
        JoypleSharedPreferenceManager.setAlreadyLoginStatus(getContext(), isAlreadyLogin);
    }

    public boolean hasPreferencesToken() {
        // True only when both tokens are non-empty. For example, an access token with no refresh
        // token gives false, and login, loginByUI, loginWithType and isGuestUser then all act as
        // if there were no tokens.
        return !ObjectUtils.isEmpty(JoypleSharedPreferenceManager.getAccessToken(sContext)) &&
                !ObjectUtils.isEmpty(JoypleSharedPreferenceManager.getRefreshToken(sContext));
    }

    public Activity getMainActivity() {
        return _mainActivity;
    }

    public void registerAuthProviders(IIdpAuthInfo... IAuthProviders) {
        // A null array leaves the current provider list untouched.
        if(IAuthProviders == null) {
            return;
        }

        // The new array has one extra slot for the email provider at index 0. Providers with an
        // empty provider id are skipped, and the copy trims the unused tail. For example, inputs A
        // (id "x"), B (empty id) and C (id "y") fill a four-slot array up to idx 3, giving [email,
        // A, C].
        IIdpAuthInfo[] idpAuthProviders = new IIdpAuthInfo[1 + IAuthProviders.length];
        idpAuthProviders[0] = new JoypleEmailAuthInfo();
        int idx = 1;
        for (IIdpAuthInfo idpAuthInfo : IAuthProviders) {
            if (!TextUtils.isEmpty(idpAuthInfo.getAuthProviderId())) {
                idpAuthProviders[idx++] = idpAuthInfo;
            }
        }

        // 건너뛴 Provider 자리의 빈 칸 제거
        _IAuthProviders = Arrays.copyOf(idpAuthProviders, idx);
    }

    public IIdpAuthInfo[] getIAuthProviders() {
        // Returns the field itself, so a caller holding the array sees the list only until the
        // next registerAuthProviders call replaces it.
        return _IAuthProviders;
    }

    public void sendClientErrorToServer(String JsonErrorInfo) {
        // Text that is not valid JSON is logged and nothing is sent. Valid JSON is posted as a
        // GUEST request with a JSON body under "errorInfo", and either outcome is only logged.
        JSONObject errorObj = null;
        try {
            errorObj = new JSONObject(JsonErrorInfo);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        JoypleAppRequest request = new JoypleAppRequest(JoypleApp.BILLING_SERVER_LOG_URI);
        request.setRequestType(Request.RequestType.GUEST);
        request.setBodyType(Request.BodyType.JSON);
        request.addParameter("errorInfo", errorObj);
        request.post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject resp, Response response) {
                JoypleLogger.d(TAG + "clientErrorToServer() - onSuccess");
            }

            @Override
            public void onError(Response response) {
                JoypleLogger.d(TAG + "clientErrorToServer() - onFailed");
            }
        });
    }

    @Override
    public String toString() {
        return "{accessToken:" + TokenManager.getInstance().getAccessToken() + "}";
    }
}
