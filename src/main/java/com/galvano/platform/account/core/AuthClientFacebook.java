/*
 * Signs in to the account service with Facebook, or links Facebook to an existing account, through
 * JoypleFacebookService. For an ordinary login or link, init clears the cached token and
 * initializes the service, and idpLogin runs the service login. The service's token is then
 * cached, and either checkAccount (login) or thirdPartyAccountLink (connect) follows. The
 * access-token types skip the service entirely and use the token stored by setExtraData. After a
 * successful check, the EULA flag is set and the policy UI may run before joypleAuthorize.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.exception.JoypleRuntimeException;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.common.AuthType;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.idp.facebook.JoypleFacebookService;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.policy.JoyplePolicyInfo;
import com.galvano.platform.common.policy.JoyplePolicyManager;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthClientFacebook extends AuthClient {
    private final static String TAG = JoypleUtil.GetClassTagName(AuthClientFacebook.class);

    private static final class AuthClientHolder {
        public static final AuthClientFacebook instance = new AuthClientFacebook();
    }

    public static AuthClientFacebook getInstance() {
        return AuthClientHolder.instance;
    }

    /**
     * Holds the token from the last service login or from setExtraData. It is reset to "" by init
     * and is the fallback for getToken.
     */
    private String _facebookAccessToken = "";

    @Override
    AuthType getAuthType() {
        return AuthType.FACEBOOK;
    }

    @Override
    public void authExpires() {
        super.authExpires();
        JoypleLogger.d(TAG + "authExpires()");
        JoypleFacebookService.getInstance().expires();
    }

    @Override
    public
    void authorizeByType(final Activity activity, final int authorizeType, final JoypleSession.JoypleStatusCallback authorizationCallback) {
        if (authorizationCallback == null) {
            throw new JoypleRuntimeException("Unable authorize: authorizationCallback is NULL.");
        }

        JoypleLogger.d(TAG + "thidPartyLogin!!");

        _authorizeType = authorizeType;

        // A token login needs a cached token. Without one it fails at once with -522 and never
        // calls the service.
        if (authorizeType == Joyple.AUTH_LOGIN_ACCESS_TOKEN_TYPE) {
            if (!TextUtils.isEmpty(_facebookAccessToken)) {
                joypleAuthorize(activity, authorizationCallback);
            } else {
                JoypleException exception = new JoypleException("LOGIN_ERROR");
                exception.setAPIError(JoypleException.getApiErrorJoypleObject(-522, "LOGIN_ERROR"));
                authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, exception);
            }
        } else if (authorizeType == Joyple.AUTH_CONNECT_ACCESS_TOKEN_TYPE) {
            // Linking uses the cached token as it is, without an emptiness check.
            thirdPartyAccountLink(activity, _facebookAccessToken);
        } else {
            // Every other type goes through init first. Because init clears the cache, a token
            // from setExtraData is not used on this path.
            init(activity, new JoypleResultCallback<AuthClient>() {
                @Override
                public void onResult(JoypleResult<AuthClient> initResult) {

                    // The service's own error code and message are passed on, and idpLogin is
                    // never reached.
                    if (!initResult.isSuccess()) {
                        JoypleException exception = new JoypleException(initResult.getErrorMessage());
                        exception.setAPIError(JoypleException.getApiErrorJoypleObject(initResult.getErrorCode(), initResult.getErrorMessage()));
                        authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, exception);
                        return;
                    }

                    idpLogin(activity, new JoypleResultCallback<Void>() {
                        @Override
                        public void onResult(JoypleResult<Void> idpResult) {
                            if (!idpResult.isSuccess()) {

                                // Only a login expires the session when the IdP login fails; a
                                // failed link leaves the current session alone.
                                if (_authorizeType == Joyple.AUTH_LOGIN_TYPE) {
                                    doExpiresSession();
                                }

                                JoypleException exception = new JoypleException(idpResult.getErrorMessage());
                                exception.setAPIError(JoypleException.getApiErrorJoypleObject(idpResult.getErrorCode(), idpResult.getErrorMessage()));
                                authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, exception);
                                return;
                            }

                            // Caching the service token here gives getToken a fallback if the
                            // service later returns an empty token.
                            _facebookAccessToken = JoypleFacebookService.getInstance().getFacebookAccessToken();

                            if (_authorizeType == Joyple.AUTH_LOGIN_TYPE) {
                                Map<String, Object> acountInfo = new HashMap<String, Object>();
                                acountInfo.put("login_type", getAuthType().getLoginType());
                                // The email and user id come straight from the service, since
                                // getEmail in this class returns "".
                                acountInfo.put("email", JoypleFacebookService.getInstance().getFacebookEmail());
                                acountInfo.put("id", JoypleFacebookService.getInstance().getfacebookUserID());

                                checkAccount(activity, Request.RequestType.COMMON, acountInfo, new CheckAccountCallback() {

                                    @Override
                                    public void success(JSONObject response) throws JSONException {
                                        // Same rule as the other clients: a policy value of 1
                                        // allows the EULA, and any other value disallows it.
                                        if(response.getInt("policy") == 1) {
                                            Joyple.getInstance().setAllowedEULA(true);
                                        } else {
                                            Joyple.getInstance().setAllowedEULA(false);
                                        }
                                        
                                        if (Joyple.getInstance().isIgnoreEURA()) {
                                            joypleAuthorize(activity, authorizationCallback);
                                        } else {
                                            // If the policy UI fails, the session is expired and a
                                            // -521 error is reported; if it succeeds,
                                            // authorization continues.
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
                            } else if (_authorizeType == Joyple.AUTH_CONNECT_TYPE) {
                                thirdPartyAccountLink(activity, JoypleFacebookService.getInstance().getFacebookAccessToken());
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void init(final Activity activity, JoypleResultCallback<AuthClient> callback) {
        // Cleared before the service initializes, so a failed init leaves no earlier token behind
        // for the token-based types.
        _facebookAccessToken = "";

        JoypleFacebookService.getInstance().init(activity, new JoypleResultCallback<Void>() {

            @Override
            public void onResult(JoypleResult<Void> result) {

                if (callback != null) {
                    // The result is delivered on the UI thread. The status is 1 on success and 0
                    // on failure, and the error code and message are copied either way.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            JoypleResult<AuthClient> r = new JoypleResult.Builder<AuthClient>()
                                    .status(result.isSuccess() ? 1 : 0)
                                    .content(AuthClientFacebook.getInstance())
                                    .error(result.getErrorCode(), result.getErrorMessage()).build();
                            callback.onResult(r);
                        }
                    });
                }

            }
        });
    }

    @Override
    public void idpLogin(final Activity activity, JoypleResultCallback<Void> callback) {
        JoypleFacebookService.getInstance().login(activity, callback);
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
        String token = JoypleFacebookService.getInstance().getFacebookAccessToken();

        if (TextUtils.isEmpty(token)) {
            token = _facebookAccessToken;
        }

        return token;
    }

    @Override
    Map<String, Object> getAcountInfo() {
        Map<String, Object> acountInfo = new HashMap<String, Object>();
        acountInfo.put("sns_access_token", getToken());
        return acountInfo;
    }

    @Override
    final void notifySessionStatus() {
        Joyple.getInstance().setAuthType(getAuthType());
    }

    @Override
    public void autoIdpLogin(final Activity activity, JoypleResultCallback<Void> callback) {
        JoypleFacebookService.getInstance().autoLogin(activity, callback);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        super.onActivityResult(activity, requestCode, resultCode, data);
        JoypleFacebookService.getInstance().onActivityResult(activity, requestCode, resultCode, data);
    }

    @Override
    public void setExtraData(Bundle data) {
        // Overwrites only the cached token; the service's own token, which getToken prefers, is
        // not changed.
        _facebookAccessToken = data.getString("sns_access_token", "");
    }
}
