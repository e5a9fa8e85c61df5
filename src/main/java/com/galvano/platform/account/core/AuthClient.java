/*
 * Abstract base for the account login clients. getInstance maps a numeric login type to the
 * instance returned by one subclass's getInstance, and this class supplies the shared server flows
 * those subclasses build on. Authorization starts in authorize, which fetches maintenance info
 * first, then runs checkMaintenanceNAuthorizeByType, which hands off to the subclass's
 * authorizeByType. The joypleAuthorize path posts account info, stores the returned tokens and
 * loads the profile before the caller hears back. Failures go through handleException or the local
 * expiry helpers, which clear JoypleData and the session. Instance state shared across flows
 * includes the device id read at construction, the verified user key that requestVerityAccount
 * must set before requestMergeAccount can succeed, and a one-shot listener and dialog flag for
 * third-party linking.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.galvano.platform.account.JoypleAccountAPI;
import com.galvano.platform.account.api.JoypleEvent;
import com.galvano.platform.account.api.JoypleEventReceiver;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.api.ui.AsyncErrorDialog;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.exception.JoypleRuntimeException;
import com.galvano.platform.account.exception.type.JoypleExceptionType;
import com.galvano.platform.account.model.JoypleToken;
import com.galvano.platform.account.model.common.JoypleAPIError;
import com.galvano.platform.account.model.common.JoypleObject;
import com.galvano.platform.account.model.local.JoypleData;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.common.AuthType;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.GalvanoEvent;
import com.galvano.platform.common.GalvanoEventReceiver;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.idp.google.JoypleGoogleService;
import com.galvano.platform.common.internal.JoypleDialog;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.notice.maintenance.MaintenanceInfo;
import com.galvano.platform.common.notice.maintenance.MaintenanceManager;
import com.galvano.platform.common.permission.JoyplePermissionHelper;
import com.galvano.platform.common.server.JoypleServer;
import com.galvano.platform.common.utils.CryptoInfo;
import com.galvano.platform.common.utils.CryptoUtil;
import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.utils.ObjectUtils;
import com.galvano.platform.push.JoyplePushService;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply the login type, account parameters and credentials through the abstract
 * methods. The common flows below read them back through getAuthType, getAcountInfo, getEmail,
 * getPwd and getToken, so these must return usable values before a flow that needs them starts.
 */
public abstract class AuthClient {
    private static final String TAG = JoypleUtil.GetClassTagName(AuthClient.class);

    /**
     * Parameter names for the account API requests built below. Keys such as login_type,
     * extra_data and sns_key go into more than one request, so renaming one changes every request
     * that uses it.
     */
    protected static final String LOGIN_ID_PARAM_KEY = "id";
    protected static final String LOGIN_TYPE_PARAM_KEY = "login_type";
    protected static final String LOGIN_UID_PARAM_KEY = "uid";
    protected static final String LOGIN_SNS_KEY = "sns_key";
    protected static final String MCC_PARAM_KEY = "mcc";
    protected static final String MDN_LIST_KEY = "mdnlist";

    protected static final String PASSWORD_MATCH_PARAM_KEY = "password_match";
    protected static final String PASSWORD_PARAM_KEY = "password";
    protected static final String GAME_EXISTS_PARAM_KEY = "game_exists";
    protected static final String LANGUAGE_PARAM_KEY = "lan";
    protected static final String MARKET_PARAM_KEY = "market";
    protected static final String SELECTED_USERKEY_PARAM_KEY = "selected_userkey";
    protected static final String VERIFIED_USERKEY_PARAM_KEY = "verified_userkey";
    protected static final String EXTRA_DATA_PARAM_KEY = "extra_data";
    protected static final String DEVICE_COLLECT_STATE_PARAM_KEY = "device_collect_state";
    protected static final String POLICY_PARAM_KEY = "policy";

    /**
     * Folder under the public external storage root, and the file inside it, where setLocalJDID
     * keeps the first device id it recorded. The file sits outside app-private storage, and every
     * instance reaches it under sJoypleDataLock.
     */
    protected static final String ANDROID_ID_FOLDER = "Joyple";
    protected static final String ANDROID_ID_FILE_NAME = "Joyple_data";

    /**
     * One-shot listener for thirdPartyAccountLink. Either outcome calls it at most once and then
     * sets it to null, so setConnectServiceCallback must be called again before each link request
     * whose result is wanted.
     */
    protected ThirdConnectServiceCallback _thirdConnectServiceCallback;

    /**
     * REQUEST_MAINTENANCE_INFO_ERROR_MESSAGE and REQUEST_USERINFO_AFTER_LOGIN_ERROR_MESSAGE hold
     * the same text. Callers tell them apart only by the API error code set with them: -518 when
     * authorize cannot fetch maintenance info, and -519 when the profile request after login
     * fails.
     */
    protected static final String REQUEST_MAINTENANCE_INFO_ERROR_MESSAGE = "LOGIN_ERROR";
    /**
     * Paired with code -517 whenever a maintenance dialog ends an authorization attempt, for both
     * platform and game maintenance.
     */
    protected static final String MAINTENANCE_ERROR_MESSAGE = "MAINTENANCE_ERROR";
    protected static final String REQUEST_USERINFO_AFTER_LOGIN_ERROR_MESSAGE = "LOGIN_ERROR";

    /**
     * Receives the raw JSON of a successful link, or the API error code and error type of a failed
     * one.
     */
    public interface ThirdConnectServiceCallback {
        void success(JSONObject result);
        void failed(int errorCode, String errorMsg);
    }

    /**
     * User key returned by the last successful requestVerityAccount. It stays empty until then,
     * and becomes empty again if a reply lacks "userkey". While it is empty,
     * checkUsableRequestMergeAccount fails with KEY_INFO_FAILED.
     */
    private String _verifiedUserkey = "";
    /**
     * Starts at -1 and is assigned outside this class's shown methods. requestVerityAccount
     * refuses to run only when it equals Joyple.AUTH_LOGIN_TYPE; any other value, including -1,
     * lets the request proceed.
     */
    protected int _authorizeType = -1;

    /**
     * Login type of the concrete client. It selects the login_type parameter, the Apple-only extra
     * data, whether joypleAuthorize shows an error dialog, and which branch the dormant-account
     * dialog takes.
     */
    abstract AuthType getAuthType();

    /**
     * Called after tokens are handed to TokenManager, and after a successful link or merge, so the
     * subclass can report the new session state.
     */
    abstract void notifySessionStatus();

    /**
     * Credentials read back into request bodies. getEmail and getPwd go into Joyple account
     * verification, and getEmail also into the dormant password mail. getToken is sent as the SNS
     * access token when verifying Facebook, Google and Apple accounts.
     */
    abstract String getEmail();

    abstract String getPwd();

    abstract String getToken();

    public abstract void autoIdpLogin(Activity activity, JoypleResultCallback<Void> resultCallback);

    /**
     * Maps the numeric login type to a client; NONE and REFRESH_TOKEN share the refresh-token
     * client. A value matching none of these types, for example 99, throws JoypleRuntimeException
     * with "(99)" in its message rather than returning null.
     */
    public static AuthClient getInstance(int loginType) {
        if (loginType == AuthType.JOYPLE.getLoginType()) {
            return AuthClientJoyple.getInstance();
        } else if (loginType == AuthType.GUEST.getLoginType()) {
            return AuthClientGuest.getInstance();
        } else if (loginType == AuthType.FACEBOOK.getLoginType()) {
            return AuthClientFacebook.getInstance();
        } else if (loginType == AuthType.GOOGLE.getLoginType()) {
            return AuthClientGoogle.getInstance();
        } else if (loginType == AuthType.NONE.getLoginType() || loginType == AuthType.REFRESH_TOKEN.getLoginType()) {
            return AuthClientRefreshToken.getInstance();
        } else if (loginType == AuthType.RETRY_API.getLoginType()) {
            return AuthClientRetryAPI.getInstance();
        } else if (loginType == AuthType.JOIN.getLoginType()) {
            return AuthClientJoin.getInstance();
        } else if (loginType == AuthType.KAKAO.getLoginType()) {
            return AuthClientKakao.getInstance();
        } else if(loginType == AuthType.APPLE.getLoginType()) {
            return AuthClientApple.getInstance();
        } else {
            throw new JoypleRuntimeException(String.format(Locale.US, "Not found this AuthClientType!. (%d)", loginType));
        }
    }

    /**
     * Empty until setLocalJDID finds or creates the public data file. It stays empty when storage
     * is not mounted, the current device id is empty or the write permission is missing; the
     * device-change check in joypleAuthorize is then skipped.
     */
    protected String _localJDID = "";

    // constructor
    public AuthClient() {
        // Every subclass construction runs this, so external-storage file access happens before
        // any login call.
        setLocalJDID();
    }

    /**
     * Shared last step for subclasses. It takes the subclass account map, adds login type, MCC and
     * market code, and sends it through requestJoypleAuthorize. The wrapped callback sets the
     * already-login flag only for state OPEN and sends error -150 to the dormant-account dialog
     * without calling the caller yet. For login types other than Joyple and guest, it shows an
     * error dialog before passing the result on.
     */
    protected void joypleAuthorize(final Activity activity, final JoypleSession.JoypleStatusCallback authorizationCallback) {
        final Map<String, Object> accountInfo = getAcountInfo();
        accountInfo.put(LOGIN_TYPE_PARAM_KEY, getAuthType().getLoginType());
        accountInfo.put(MCC_PARAM_KEY, DeviceUtilsManager.getInstance().getMcc());
        accountInfo.put(AuthClient.MARKET_PARAM_KEY, GameInfoManager.GetInstance().GetMarket().GetMarketCode(false));

        // Compares the id the device reports now with the one saved in the public file. Both must
        // be non-empty, so a first run, or a run without the permission, never sends old_jdid.
        String jdid = DeviceUtilsManager.getJoypleDeviceId(activity);
        // 기기변경 상황 (jdid 변경)
        if (!TextUtils.isEmpty(jdid) && !TextUtils.isEmpty(_localJDID) && !jdid.equals(_localJDID)) {
            JSONObject extraData = new JSONObject();
            try {
                extraData.put("old_jdid", _localJDID);
                accountInfo.put(AuthClient.EXTRA_DATA_PARAM_KEY, extraData.toString());
            } catch (JSONException e) {
                JoypleLogger.d(TAG + "JSONException = %s", e.getMessage());
            }
            JoypleLogger.d(TAG + "extra data = %s", extraData.toString());
        }

        // For Apple, extra_data is written again holding only service_type, so it takes the place
        // of any old_jdid entry put just above.
        if(getAuthType().getLoginType() == AuthType.APPLE.getLoginType()) {
            try {
                JSONObject extraData = new JSONObject();
                extraData.put("service_type", "web");
                accountInfo.put(AuthClient.EXTRA_DATA_PARAM_KEY, extraData.toString());
            } catch (JSONException e) {
                JoypleLogger.d(TAG + "JSONException = %s", e.getMessage());
            }
        }

        requestJoypleAuthorize(activity, accountInfo, new JoypleSession.JoypleStatusCallback() {
            @Override
            public void callback(JoypleSession session, JoypleSession.State status, JoypleException exception) {
                // OPEN is the only state that sets the already-login flag; any other state leaves
                // the flag as it was, even when there is no exception.
                if (status.equals(JoypleSession.State.OPEN)) {
                    Joyple.getInstance().setAlreadyLogin(true);
                }

                AuthType authType = getAuthType();

                if(exception != null) {
                    // Returning here withholds the caller's callback; the dormant dialog's buttons
                    // deliver the outcome later.
                    if(exception.getErrorCode() == -150){
                        showDormainUserDialog(activity, accountInfo, authorizationCallback);
                        return;
                    }else if (!authType.equals(AuthType.JOYPLE) && !authType.equals(AuthType.GUEST)) {
                        // Every failure reaching this callback carries an API error:
                        // handleException sets one, with a BAD_REQUEST template as fallback, and
                        // the profile-failure path sets -519. getErrorCode therefore has an object
                        // to read.
                        JoypleAPIError apiError = exception.getAPIError();
                        new AsyncErrorDialog(activity).show(apiError.getErrorCode());
                    }
                }

                if (authorizationCallback != null) {
                    authorizationCallback.callback(session, status, exception);
                }
            }
        });
    }

    /**
     * Keeps a device id that persists in public storage. If the file already exists, its stored
     * value wins and the current id is not written; otherwise the current id is written as the
     * only record. Example: the file holds A and the device now reports B, so _localJDID becomes A
     * and joypleAuthorize later sends old_jdid A.
     */
    private void setLocalJDID() {
        String jdid = DeviceUtilsManager.getInstance().getJoypleDeviceId();
        if (isExternalStorageWritable() &&
                !TextUtils.isEmpty(jdid) &&
                JoyplePermissionHelper.IsPermissionGranted(Joyple.getContext(), "android.permission.WRITE_EXTERNAL_STORAGE")) {
            // The lock is static, so file access is serialized across every AuthClient instance in
            // the process; each subclass constructor reaches this same file.
            synchronized (sJoypleDataLock) {
                try {
                    // If the folder still does not exist after this, opening the file below throws
                    // an IOException, which is caught, so _localJDID stays empty.
                    File publicDir = new File(Environment.getExternalStoragePublicDirectory(ANDROID_ID_FOLDER).getAbsolutePath());
                    if(!publicDir.exists()) {
                        publicDir.mkdir();
                    }
                    File dataFile = new File(Environment.getExternalStoragePublicDirectory(ANDROID_ID_FOLDER), ANDROID_ID_FILE_NAME);
                    // Existence is checked before opening, because mode "rw" creates a missing
                    // file and would make it look present afterwards.
                    boolean isExists = dataFile.exists();
                    try (RandomAccessFile dataRandomAccessFile = new RandomAccessFile(dataFile, "rw")) {
                        if (isExists) {
                            // readUTF expects the two-byte length prefix that writeUTF produces.
                            // An empty file throws EOFException, which is caught below and leaves
                            // _localJDID empty.
                            _localJDID = dataRandomAccessFile.readUTF();
                            JoypleLogger.d(TAG + " joyple data file  : " + _localJDID);
                        } else {
                            // The file is emptied before writing, so the single record starts at
                            // offset 0 and readUTF on a later run finds it there.
                            dataRandomAccessFile.setLength(0);
                            dataRandomAccessFile.writeUTF(jdid);
                            _localJDID = jdid;
                            JoypleLogger.d(TAG + " create joyple data file (jdid : %s) ", jdid);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }



    /**
     * Static zero-length array used only as a monitor, shared by all subclasses through
     * setLocalJDID.
     */
    static final Object[] sJoypleDataLock = new Object[0];

    /**
     * Only MEDIA_MOUNTED counts as writable; a read-only mount or a missing card returns false.
     */
    protected boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Subclass login step. checkMaintenanceNAuthorizeByType runs it only after the platform
     * maintenance check passes, then filters its successful result for game maintenance before the
     * caller sees it.
     */
    protected abstract void authorizeByType(final Activity activity, final int authorizeType, final JoypleSession.JoypleStatusCallback authorizationCallback);

    /**
     * When false, the next thirdPartyAccountLink failure shows no dialog. The error handler sets
     * it back to true after every failure, but a success leaves it alone, so a false value carries
     * over until the next failure.
     */
    private boolean _showThirdPartyLinkErrorDialog = true;

    // ====================================================================================
    // =========================== Abstract Methods Common ================================
    // ====================================================================================

    abstract Map<String, Object> getAcountInfo();
    /**
     * SDK 초기화
     */
    public abstract void init(final Activity activity, final JoypleResultCallback<AuthClient> resultCallback);
    /** 액세스 토큰 authorize */
    public void authorize(final Activity activity, final int authorizeType, final JoypleSession.JoypleStatusCallback authorizationCallback) {
        // Maintenance info is fetched before anything else. A failed fetch ends the attempt with
        // ACCESS_FAILED and code -518 and never reaches the subclass login. authorizationCallback
        // is called here, and in the maintenance paths, without a null check, so callers must pass
        // one.
        MaintenanceManager.getInstance().requestMaintenanceInfo
                (
                        activity.getApplicationContext(), new JoypleResultCallback<MaintenanceInfo>() {
                            @Override
                            public void onResult(JoypleResult<MaintenanceInfo> result) {
                                if(!result.isSuccess()) {
                                    JoypleLogger.d("REQUEST_MAINTENANCE_ERROR");
                                    JoypleException exception = new JoypleException(REQUEST_MAINTENANCE_INFO_ERROR_MESSAGE);
                                    JoypleAPIError apiError = JoypleException.getApiErrorJoypleObject(-518, REQUEST_MAINTENANCE_INFO_ERROR_MESSAGE);
                                    exception.setAPIError(apiError);
                                    authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, exception);
                                    return;
                                }

                                checkMaintenanceNAuthorizeByType(activity, authorizeType, authorizationCallback);
                            }
                        }
                );
    }

    public abstract void idpLogin(Activity activity, JoypleResultCallback<Void> resultCallback);

    /**
     * Default does nothing; subclasses can override it to receive Activity results.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    /**
     * Links the current account to this client's login type. The request always carries login_type
     * and carries sns_access_token only when the token is non-empty. For Apple it also adds
     * service_type extra data and the sns_key value taken from getAcountInfo.
     */
    protected void thirdPartyAccountLink(final Activity activity, String snsAccessToken) {
        JoypleAppRequest request = new JoypleAppRequest(JoypleAccountAPI.THIRD_PARTY_ACCOUNT_LINK_URI);
        request.addParameter(LOGIN_TYPE_PARAM_KEY, getAuthType().getLoginType());

        if (!ObjectUtils.isEmpty(snsAccessToken)) {
            request.addParameter(SNS_ACCESS_TOKEN_PARAM_KEY, snsAccessToken);
        }
        if(AuthType.APPLE == getAuthType()) {
            try {
                JSONObject extraData = new JSONObject();
                extraData.put("service_type", "web");
                request.addParameter(EXTRA_DATA_PARAM_KEY, extraData.toString());
                request.addParameter(LOGIN_SNS_KEY, this.getAcountInfo().get(LOGIN_SNS_KEY));
            } catch (JSONException e) {
                JoypleLogger.d(TAG + "JSONException = %s", e.getMessage());
            }
        }
        request.post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject result, Response response) {
                JoypleLogger.i(TAG + "%s thirdPartyAccountLink onComplete called", getAuthType().name());
                // The subclass reports session status before the listener runs. The listener is
                // then cleared, so a later response cannot call it a second time.
                notifySessionStatus();
                if (_thirdConnectServiceCallback != null) {
                    _thirdConnectServiceCallback.success(result);
                    _thirdConnectServiceCallback = null;
                }
            }

            @Override
            public void onError(Response response) {
                // A response without an API error gets the BAD_REQUEST template, as in handleException.
                JoypleAPIError apiError = response.getAPIError() == null ? JoypleException.getApiErrorTemplateJoypleObject(JoypleExceptionType.BAD_REQUEST) : response.getAPIError();
                JoypleLogger.i(TAG + "%s thirdPartyAccountLink, errorCode : %s", getAuthType().name(), apiError.getErrorCode());

                // Runs the subclass expiry hook on every link failure, before any dialog or
                // listener call.
                authExpires();
                int errorCode = apiError.getErrorCode();
                String errorMessage = apiError.getErrorType();
                // Codes -121 and -122 pick the already-connected message. Any other code,
                // including the one from the BAD_REQUEST template, picks the server-status
                // message.
                if(errorCode == -121 || errorCode == -122) {
                    if(_showThirdPartyLinkErrorDialog) {
                        new AsyncErrorDialog(activity
                                , LanguageDataAdapter.getInstance().getLocalizeString("errorui_account_connected_label_title")).show();
                    }
                }
                else {
                    if (_showThirdPartyLinkErrorDialog) {
                        new AsyncErrorDialog(activity
                                , LanguageDataAdapter.getInstance().getLocalizeString("joyple_alert_server_status")).show();
                    }
                }
                _showThirdPartyLinkErrorDialog = true;

                if(_thirdConnectServiceCallback != null) {
                    _thirdConnectServiceCallback.failed(errorCode, errorMessage);
                    _thirdConnectServiceCallback = null;
                }
            }
        });
    }

    /**
     * Replaces any listener still pending, so only the latest one is called.
     */
    public void setConnectServiceCallback(ThirdConnectServiceCallback callback) {
        _thirdConnectServiceCallback =  callback;
    }

    public void setShowThirdPartyLinkErrorDialog(boolean isOn) {
        _showThirdPartyLinkErrorDialog = isOn;
    }

    /**
     * Passes the new access and refresh tokens to the TokenManager listener first, then asks the
     * subclass to report session status.
     */
    private void doTokenRestore(JoypleToken token, TokenManager.TokenListener tokenListener) {
        tokenListener.onToken(token.getAccessToken(), token.getRefreshToken());
        notifySessionStatus();
    }

    public abstract void setExtraData(Bundle data);

    /**
     * Turns a failed response into the caller's ACCESS_FAILED result. It relies on
     * response.getException() being non-null, and attaches the response's API error or a
     * BAD_REQUEST template. For -150 only the session is expired, leaving JoypleData and
     * authExpires untouched; any other code runs doExpiresSession. Synchronized on the client
     * instance.
     */
    synchronized void handleException(Response response, JoypleSession.JoypleStatusCallback callback) {
        JoypleAPIError apiError = response.getAPIError();
        JoypleException exception = response.getException();

        if (apiError == null) {
            exception.setAPIError(JoypleException.getApiErrorTemplateJoypleObject(JoypleExceptionType.BAD_REQUEST));
        } else {
            exception.setAPIError(apiError);
        }
        if(exception.getErrorCode() == -150){
            JoypleSession.expires();
        }else{
            doExpiresSession();
        }

        if (callback != null) {
            callback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, exception);
        }
    }

    /**
     * Empty hook that subclasses can override. doExpiresSession and the link error handler call
     * it.
     */
    protected void authExpires() {
    }


    // ====================================================================================
    // ====================== Support Methods Common ======================================
    // ====================================================================================

    private void checkMaintenanceNAuthorizeByType(final Activity activity, final int authorizeType, final JoypleSession.JoypleStatusCallback authorizationCallback) {
        // Platform maintenance blocks every login type. The dialog is shown and, when it closes,
        // the attempt fails with -517 without calling authorizeByType.
        if (MaintenanceManager.getInstance().isJoypleMaintenance()) {
            JoypleLogger.d("Being Joyple Service Maintenance");
            MaintenanceManager.getInstance().showMaintenanceInfoDialog(activity, false, new JoypleResultCallback<Void>() {
                @Override
                public void onResult(JoypleResult<Void> result) {
                    JoypleException exception = new JoypleException(MAINTENANCE_ERROR_MESSAGE);
                    JoypleAPIError apiError = JoypleException.getApiErrorJoypleObject(-517, MAINTENANCE_ERROR_MESSAGE);
                    exception.setAPIError(apiError);
                    authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, exception);
                }
            });
            return;
        }

        authorizeByType(activity, authorizeType, new JoypleSession.JoypleStatusCallback() {
            @Override
            public void callback(JoypleSession session, JoypleSession.State status, JoypleException exception) {
                // A failed subclass login is passed on unchanged; game maintenance is checked only
                // after a success.
                if (exception != null) {
                    authorizationCallback.callback(session, status, exception);
                    return ;
                }

                // Game maintenance applies only when the current market is marked as under
                // maintenance and the game flag is set. Both must hold before the bypass list is
                // consulted.
                if (MaintenanceManager.getInstance().isMaintenancedMarket(GameInfoManager.GetInstance().GetMarket())) {
                    if (MaintenanceManager.getInstance().isGameMaintenance()) {
                        JoypleLogger.d("Being Game Service Maintenance");
                        // The bypass check matches the local user's key against the maintenance
                        // info's list.
                        String userKey = Profile.getLocalUser().getUserKey();

                        if (!MaintenanceManager.getInstance().getMaintenanceInfo().isBypassUser(userKey)) {
                            // Clears JoypleData and the session state before the dialog. Unlike
                            // doExpiresSession, it does not run authExpires.
                            doExpiresSessionState();
                            JoypleLogger.d(userKey + " Is Not Bypass User");
                            MaintenanceManager.getInstance().showMaintenanceInfoDialog(activity, false, new JoypleResultCallback<Void>() {
                                @Override
                                public void onResult(JoypleResult<Void> result) {
                                    JoypleException exception = new JoypleException(MAINTENANCE_ERROR_MESSAGE);
                                    JoypleAPIError apiError = JoypleException.getApiErrorJoypleObject(-517, MAINTENANCE_ERROR_MESSAGE);
                                    exception.setAPIError(apiError);
                                    authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, exception);
                                }
                            });
                            return;
                        } else {
                            JoypleLogger.d(userKey + " Is Bypass User");
                        }
                    }
                }

                // Passes through the subclass's successful result; exception is null on this path.
                authorizationCallback.callback(session, status, exception);
            }
        });
    }

    /**
     * Sends a GET to the account-check endpoint with the caller's parameters and request type, and
     * hands the raw JSON or the failed Response straight to the callback. A JSONException thrown
     * by callback.success propagates out of onComplete, which declares it.
     */
    protected void checkAccount(Activity activity, Request.RequestType requestType, Map<String, Object> parameter, final CheckAccountCallback callback) {
        JoypleAppRequest request = new JoypleAppRequest(JoypleAccountAPI.ACCOUNT_CHECK_URI);
        request.setParameter(parameter);
        request.setRequestType(requestType);

        request.get(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject result, Response response) throws JSONException {
                callback.success(result);
            }

            @Override
            public void onError(Response response) {
                callback.failed(response);
            }
        });
    }

    /**
     * Posts the account map to the authentication endpoint. A token reply goes to
     * storeTokenNRequestJoypleProfileInfo and an error to handleException, so the caller's
     * callback fires once on either path.
     */
    private void requestJoypleAuthorize(final Activity activity, final Map<String, Object> accountInfo, final JoypleSession.JoypleStatusCallback authorizationCallback) {
        if (accountInfo == null) {
            throw new JoypleRuntimeException("Unable authorize: user account info is NULL.");
        }

        JoypleLogger.d("Authorization!!!");

        JoypleAccountAPI.requestAPI(JoypleAccountAPI.getAuthorizationRequest(JoypleAccountAPI.AUTHENTICATION_URI, accountInfo, new ObjectCallback<JoypleToken>() {
            @Override
            public void onComplete(JoypleToken object, Response response) {
                storeTokenNRequestJoypleProfileInfo(activity, object, authorizationCallback);
            }

            @Override
            public void onError(Response response) {
                handleException(response, authorizationCallback);
            }
        }));
    }

    /**
     * Lighter expiry than doExpiresSession: clears JoypleData and only the session state, and
     * skips the subclass authExpires hook.
     */
    private void doExpiresSessionState() {
        JoypleData.getInstance().clear();
        JoypleSession.expireOnlySessionState();
    }

    /**
     * Success is reported only after the profile request answers: the callback gets the active
     * session and its current state, with no exception. If the profile fetch fails,
     * doExpiresSession undoes the session just set up and the caller gets ACCESS_FAILED with -519,
     * so this path never reports success without a profile.
     */
    protected void storeTokenNRequestJoypleProfileInfo(Activity activity, JoypleToken token, final JoypleSession.JoypleStatusCallback authorizationCallback) {
        doTokenRestore(token, TokenManager.getInstance().getTokenListener());
        Profile.requestProfile(activity, new JoypleEventReceiver() {
            @Override
            public void onSuccessEvent(JoypleEvent event, JSONObject object) {
                authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.getState(), null);
            }

            @Override
            public void onFailedEvent(JoypleEvent event, int errorCode, String errorMessage) {
                doExpiresSession();
                JoypleException exception = new JoypleException(REQUEST_USERINFO_AFTER_LOGIN_ERROR_MESSAGE);
                JoypleAPIError apiError = JoypleException.getApiErrorJoypleObject(-519, REQUEST_USERINFO_AFTER_LOGIN_ERROR_MESSAGE);
                exception.setAPIError(apiError);
                authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, exception);
            }
        });
    }

    /**
     * Full local logout: clears JoypleData, expires the session, then runs the subclass
     * authExpires hook, in that order. doExpiresSessionState skips the hook, and handleException's
     * -150 branch also skips clearing the data.
     */
    void doExpiresSession() {
        JoypleData.getInstance().clear();
        JoypleSession.expires();
        authExpires();
    }

    /**
     * Asks the server to end the active session with a GET. On success it clears local state and
     * the Google service session whatever this client's login type, then reports CLOSED with no
     * exception. Errors go to handleException, which also expires local state.
     */
    synchronized void disconnect(Activity activity, final JoypleSession.JoypleStatusCallback disconnectCallback) {
        JoypleAccountAPI.requestAPI(JoypleAccountAPI.getAbstractRequest(Request.Method.GET, JoypleSession.getActiveSession(), JoypleAccountAPI.DISCONNECT_URI, new ObjectCallback<JoypleObject>() {
            @Override
            public void onComplete(JoypleObject object, Response response) {
                JoypleLogger.d(TAG + "Has been logout successfully, AuthType:%s", getAuthType().name());
                doExpiresSession();
                JoypleGoogleService.getInstance().expires();

                if (disconnectCallback != null) {
                    disconnectCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.CLOSED, null);
                }
            }

            @Override
            public void onError(Response response) {
                handleException(response, disconnectCallback);
            }
        }));
    }

    /**
     * Asks the server to withdraw the active account with a GET; errors go to handleException,
     * like disconnect.
     */
    synchronized void withdraw(Activity activity, final JoypleSession.JoypleStatusCallback withDrawCallback) {
        JoypleAccountAPI.requestAPI(JoypleAccountAPI.getAbstractRequest(Request.Method.GET, JoypleSession.getActiveSession(), JoypleAccountAPI.WITHDRAW_URI, new ObjectCallback<JoypleObject>() {
            @Override
            public void onComplete(JoypleObject object, Response response) {
                JoypleLogger.d(TAG + "Has been withraw successfully, AuthType:%s", getAuthType().name());
                // The push token is unregistered while the user key is still known, then the local
                // session is expired; the caller hears once, when the unregister has answered.
                JoyplePushService.getInstance().requestUnregisterPushToken(new JoypleResultCallback<Void>() {
                    @Override
                    public void onResult(JoypleResult<Void> result) {
                        if (withDrawCallback != null) {
                            withDrawCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.CLOSED, null);
                        }
                    }
                });
                // doExpiresSession sits outside the unregister callback, so it does not wait for
                // that answer. The CLOSED report fires whatever the unregister result was.
                doExpiresSession();
            }

            @Override
            public void onError(Response response) {
                handleException(response, withDrawCallback);
            }
        }));
    }

    /**
     * Merges the account chosen by key with the one found by requestVerityAccount; only Google,
     * Facebook and Apple clients may do this, and other types fail at once with -500.
     * checkUsableRequestMergeAccount encrypts both keys, and the result is posted to the merge
     * endpoint. On success, notifySessionStatus runs before the receiver gets
     * MERGE_ACCOUNT_SUCCESS.
     */
    void requestMergeAccount(final Activity activity, String key, final GalvanoEventReceiver receiver) {
        if (!(getAuthType() == AuthType.GOOGLE || getAuthType() == AuthType.FACEBOOK || getAuthType() == AuthType.APPLE)) {
            if (receiver != null) {
                receiver.onFailedEvent(GalvanoEvent.MERGE_ACCOUNT_FAILED, -500, "Only Google, Facebook!");
            }
            return ;
        }

        checkUsableRequestMergeAccount(activity, key, new GalvanoEventReceiver() {
            @Override
            public void onSuccessEvent(GalvanoEvent event, JSONObject result) {
                // Only KEY_INFO_SUCCESS starts the merge request; checkUsableRequestMergeAccount
                // sends no other success event.
                if (event.equals(GalvanoEvent.KEY_INFO_SUCCESS)) {
                    try {
                        JoypleAppRequest request = new JoypleAppRequest(JoypleAccountAPI.MERGE_ACCOUNT_URI);
                        request.addParameter(LOGIN_TYPE_PARAM_KEY, getAuthType().getLoginType());
                        request.addParameter(SELECTED_USERKEY_PARAM_KEY, result.getString(SELECTED_USERKEY_PARAM_KEY));
                        request.addParameter(VERIFIED_USERKEY_PARAM_KEY, result.getString(VERIFIED_USERKEY_PARAM_KEY));
                        request.post(new JoypleAppResponse() {
                            @Override
                            public void onComplete(JSONObject result, Response response) {
                                JoypleLogger.i(TAG + "requestMergeAccount onComplete called");
                                notifySessionStatus();
                                if (receiver != null) {
                                    receiver.onSuccessEvent(GalvanoEvent.MERGE_ACCOUNT_SUCCESS, result);
                                }
                            }

                            @Override
                            public void onError(Response response) {
                                int errorCode = response.getAPIError().getErrorCode();
                                String errorMsg = response.getAPIError().getErrorType();

                                JoypleLogger.i(TAG + "requestMergeAccount, errorCode:%d, errorMessage:%s", errorCode, errorMsg);

                                if (receiver != null) {
                                    receiver.onFailedEvent(GalvanoEvent.MERGE_ACCOUNT_FAILED, errorCode, errorMsg);
                                }
                            }
                        });

                    } catch (Exception e) {
                        // A missing key in the encrypted result, which makes getString throw, or
                        // any other exception while building the request, ends with -500 and a
                        // null message.
                        e.printStackTrace();

                        if (receiver != null) {
                            receiver.onFailedEvent(GalvanoEvent.MERGE_ACCOUNT_FAILED, -500, null);
                        }
                    }
                }
            }

            @Override
            public void onFailedEvent(GalvanoEvent event, int errorCode, String errorMsg) {
                if (receiver != null) {
                    receiver.onFailedEvent(GalvanoEvent.MERGE_ACCOUNT_FAILED, errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * Looks up the account the current credentials belong to and keeps its user key for a later
     * merge. Joyple sends uid and pw, and Facebook and Google send the SNS token. Apple sends the
     * token plus sns_key and service_type extra data. Any other type sends only login_type.
     */
    void requestVerityAccount(Activity activity, final GalvanoEventReceiver receiver) {
        // A plain login (AUTH_LOGIN_TYPE) is rejected before any request is built.
        if(_authorizeType == Joyple.AUTH_LOGIN_TYPE) {
            if(receiver != null) {
                receiver.onFailedEvent(GalvanoEvent.VERIFY_SEARCH_ACCOUNT_FAILED, -500, "LinkServiceWithAuthType() API Must be called first");
            }
            return;
        }

        JoypleAppRequest request = new JoypleAppRequest(JoypleAccountAPI.VERIFY_ACCOUNT_SEARCH_URI);
        request.addParameter(LOGIN_TYPE_PARAM_KEY, getAuthType().getLoginType());
        if (getAuthType() == AuthType.JOYPLE) {
            request.addParameter(LOGIN_UID_PARAM_KEY, getEmail());
            request.addParameter(PW_PARAM_KEY, getPwd());
        } else if(getAuthType() == AuthType.FACEBOOK || getAuthType() == AuthType.GOOGLE) {
            request.addParameter(SNS_ACCESS_TOKEN_PARAM_KEY, getToken());
        } else if(getAuthType() == AuthType.APPLE) {
            request.addParameter(SNS_ACCESS_TOKEN_PARAM_KEY, getToken());
            request.addParameter(LOGIN_SNS_KEY, this.getAcountInfo().get(LOGIN_SNS_KEY));
            JSONObject extraData = new JSONObject();
            try {
                extraData.put("service_type", "web");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            request.addParameter(EXTRA_DATA_PARAM_KEY, extraData.toString());
        }

        request.post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject result, Response response) {
                JoypleLogger.i(TAG + "requestVerityAccount onComplete called");

                // optString gives an empty string when the reply has no userkey; the next merge
                // then fails its key check with KEY_INFO_FAILED.
                _verifiedUserkey = result.optString("userkey");
                if (receiver != null) {
                    receiver.onSuccessEvent(GalvanoEvent.VERIFY_SEARCH_ACCOUNT_SUCCESS, result);
                }
            }

            @Override
            public void onError(Response response) {
                int errorCode = response.getAPIError().getErrorCode();
                String errorMsg = response.getAPIError().getErrorType();

                JoypleLogger.i(TAG + "requestVerityAccount onError, errorCode:%d, errorType:%s", errorCode, errorMsg);

                if(receiver != null) {
                    receiver.onFailedEvent(GalvanoEvent.VERIFY_SEARCH_ACCOUNT_FAILED, errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * Produces the two encrypted keys the merge request needs. An empty userKey or empty
     * _verifiedUserkey fails at once with KEY_INFO_FAILED and -500, before any network call;
     * otherwise crypto info is requested and both keys are encrypted with it. The receiver must be
     * non-null, and requestMergeAccount always passes one.
     */
    private void checkUsableRequestMergeAccount(Activity activity, final String userKey, final GalvanoEventReceiver receiver) {
        if (ObjectUtils.isEmpty(userKey) || ObjectUtils.isEmpty(_verifiedUserkey))  {
            receiver.onFailedEvent(GalvanoEvent.KEY_INFO_FAILED, -500, null);
            return;
        }

        GameInfoManager.GetInstance().RequestCrytInfo(new JoypleResultCallback<CryptoInfo>() {
            @Override
            public void onResult(JoypleResult<CryptoInfo> result) {
                if(!result.isSuccess()) {
                    receiver.onFailedEvent(GalvanoEvent.KEY_INFO_FAILED, -500, null);
                    return;
                }
                try {
                    JSONObject responseObject = new JSONObject();
                    // Both keys are encrypted with the same CryptoInfo from a single fetch. An
                    // exception from either encryption sends KEY_INFO_FAILED instead of a partial
                    // result.
                    responseObject.put(SELECTED_USERKEY_PARAM_KEY, CryptoUtil.AesEncryptWithCryptoInfo(userKey, result.getContent()));
                    responseObject.put(VERIFIED_USERKEY_PARAM_KEY, CryptoUtil.AesEncryptWithCryptoInfo(_verifiedUserkey, result.getContent()));
                    receiver.onSuccessEvent(GalvanoEvent.KEY_INFO_SUCCESS, responseObject);

                } catch (Exception e) {
                    e.printStackTrace();
                    receiver.onFailedEvent(GalvanoEvent.KEY_INFO_FAILED, -500, null);
                }
            }
        });
    }

    /**
     * Offers a way out of the dormant state reached through error -150. Joyple accounts are
     * offered a temporary password by mail. Every other login type is asked to agree, then retries
     * authentication against the dormant-user endpoint with the same account map. The dialog is
     * built non-cancelable, and its two buttons deliver the caller's outcome.
     */
    protected void showDormainUserDialog(final Activity activity, final Map<String, Object> accountInfo, final JoypleSession.JoypleStatusCallback authorizationCallback) {
        String title = LanguageDataAdapter.getInstance().getLocalizeString("ui_dormant_account_title");
        String mainContent = "";
        String subContent = "";
        String cancelButtonTitle = LanguageDataAdapter.getInstance().getLocalizeString("ui_dormant_account_cancel_btn_title");
        String successButtonTitle = "";

        if (getAuthType() == AuthType.JOYPLE) {
            mainContent = LanguageDataAdapter.getInstance().getLocalizeString("ui_dormant_account_email_popup_title1") + "\n" +
                    LanguageDataAdapter.getInstance().getLocalizeString("ui_dormant_account_email_popup_title2");
            subContent = LanguageDataAdapter.getInstance().getLocalizeString("ui_dormant_account_email_popup_title3");
            successButtonTitle = LanguageDataAdapter.getInstance().getLocalizeString("ui_dormant_account_confirm_btn_title");
        } else {
            mainContent = LanguageDataAdapter.getInstance().getLocalizeString("ui_dormant_account_sns_popup_title1") + "\n" +
                    LanguageDataAdapter.getInstance().getLocalizeString("ui_dormant_account_sns_popup_title2");
            successButtonTitle = LanguageDataAdapter.getInstance().getLocalizeString("ui_dormant_account_agreement_btn_title");
        }

        JoypleDialog.Builder builder = new JoypleDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setTitle(0xFF222222, title);
        builder.setMainContent(0xFF666666, mainContent);
        // Only the Joyple branch fills subContent, so the SNS dialog has no sub-content line.
        if (!TextUtils.isEmpty(subContent)) {
            builder.setSubContent(0xFFB2B2B2, subContent);
        }
        builder.setPositiveButton(successButtonTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                if (getAuthType() == AuthType.JOYPLE) {
                    // The first dialog stays open until the mail request succeeds, so a failure
                    // shows an error over it and the user can press again or cancel.
                    requestDormainFindPw(activity, getEmail(), new JoypleEventReceiver() {
                        @Override
                        public void onSuccessEvent(JoypleEvent event, JSONObject object) {
                            dialog.dismiss();
                            String title = LanguageDataAdapter.getInstance().getLocalizeString("ui_dormant_account_title");
                            // Html.fromHtml renders the email in the inline font colour, followed
                            // by a line break and the sent-mail text.
                            Spanned mainContent = Html.fromHtml(
                                    LanguageDataAdapter.getInstance().getLocalizeString("ui_common_email_label_hint_title") + " : " +
                                            "<font color=\"#ff9600\">" + getEmail() + "</font><br>" +
                                            LanguageDataAdapter.getInstance().getLocalizeString("ui_dormant_account_temporary_password_popup_send_title")
                            );
                            String subContent = LanguageDataAdapter.getInstance().getLocalizeString("ui_dormant_account_temporary_password_popup_support_title");
                            String successButtonTitle = LanguageDataAdapter.getInstance().getLocalizeString("ui_dormant_account_confirm_btn_title");
                            new JoypleDialog.Builder(activity)
                                    .setTitle(0xFF222222, title)
                                    .setMainContent(0xFF666666, mainContent)
                                    .setSubContent(0xFFB2B2B2, subContent)
                                    .setPositiveButton(successButtonTitle, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Even after the mail is sent, the attempt ends as
                                            // ACCESS_FAILED with -513, so the caller receives a
                                            // finished, unsuccessful login.
                                            if (authorizationCallback != null) {
                                                JoypleException exception = new JoypleException("Successful sending of temporary password to mail");
                                                JoypleAPIError apiError = JoypleException.getApiErrorJoypleObject(-513, "Successful sending of temporary password to mail");
                                                exception.setAPIError(apiError);
                                                authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, exception);
                                            }
                                        }
                                    }).create().show();
                        }

                        @Override
                        public void onFailedEvent(JoypleEvent event, int errorCode, String errorMessage) {
                            String msg = "";
                            // Maps the code again to a message. A reply without an API error
                            // arrives as -500 and falls to the default message.
                            switch(errorCode) {
                                case -100: // 이메일 잘못됨
                                    msg = LanguageDataAdapter.getInstance().getLocalizeString("errorui_findpw_notexist_label_title");
                                    break;
                                case -115:
                                    msg = LanguageDataAdapter.getInstance().getLocalizeString("errorui_common_invalidemail_label_title");
                                    break;
                                case -127: // 탈퇴된 계정
                                    msg = LanguageDataAdapter.getInstance().getLocalizeString("errorui_findpw_withdraw_label_title");
                                    break;
                                case -141: // 휴면 동의 안한 계정
                                    msg = LanguageDataAdapter.getInstance().getLocalizeString("errorui_findpw_notcert_label_title");
                                    break;
                                default:
                                    msg = LanguageDataAdapter.getInstance().getLocalizeString("alert_common_errortry_label_title");
                                    break;
                            }
                            new AsyncErrorDialog(activity, msg).show();
                        }
                    });
                } else {
                    requestDormainAuthorize(activity, accountInfo, new JoypleSession.JoypleStatusCallback() {
                        @Override
                        public void callback(JoypleSession session, JoypleSession.State status, JoypleException exception) {
                            // On failure the agreement dialog stays open with an error shown over
                            // it; only a success dismisses it and calls the caller.
                            if(exception != null){
                                JoypleAPIError apiError = exception.getAPIError();
                                new AsyncErrorDialog(activity).show(apiError.getErrorCode());
                            } else {
                                dialog.dismiss();
                                if (authorizationCallback != null) {
                                    authorizationCallback.callback(session, status, exception);
                                }
                            }
                        }
                    });
                }
            }
        });
        builder.setNegativeButton(cancelButtonTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel runs a full local expiry before reporting ACCESS_FAILED with -512.
                doExpiresSession();
                dialog.dismiss();
                if(authorizationCallback != null) {
                    JoypleException exception = new JoypleException("Your dormant account agreement has been canceled.");
                    JoypleAPIError apiError = JoypleException.getApiErrorJoypleObject(-512, "Your dormant account agreement has been canceled.");
                    exception.setAPIError(apiError);
                    authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, exception);
                }
            }
        });
        builder.create().show();
    }

    /**
     * Same flow as requestJoypleAuthorize but against the dormant-user endpoint. A token reply
     * stores tokens and loads the profile; errors go to handleException.
     */
    private void requestDormainAuthorize(Activity activity, Map<String, Object> accountInfo, final JoypleSession.JoypleStatusCallback authorizationCallback) {
        JoypleAccountAPI.requestAPI(JoypleAccountAPI.getAuthorizationRequest(JoypleAccountAPI.DORMAIN_USER_AUTHENTICATION_URI, accountInfo, new ObjectCallback<JoypleToken>() {
            @Override
            public void onComplete(JoypleToken object, Response response) {
                storeTokenNRequestJoypleProfileInfo(activity, object, authorizationCallback);
            }

            @Override
            public void onError(Response response) {
                handleException(response, authorizationCallback);
            }
        }));
    }

    /**
     * Requests a temporary-password mail as a GUEST-type request carrying email, MCC and language.
     * Success sends FIND_PASSWORD with a null object. A reply without an API error gives -500 with
     * the generic retry message, and codes -100, -115, -127 and -141 get their own localized
     * messages.
     */
    private void requestDormainFindPw(Activity activity, String email, final JoypleEventReceiver receiver) {
        JoypleAppRequest request = new JoypleAppRequest(JoypleAccountAPI.DORMAIN_USER_FIND_PW_URI);
        request.addParameter(EMAIL_PARAM_KEY, email);
        request.addParameter(MCC_PARAM_KEY, DeviceUtilsManager.getInstance().getMcc());
        request.addParameter(LANGUAGE_PARAM_KEY, GameInfoManager.GetInstance().GetJoypleLanguage());
        request.setRequestType(Request.RequestType.GUEST);

        request.get(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject result, Response response) {
                if (receiver != null) {
                    receiver.onSuccessEvent(JoypleEvent.FIND_PASSWORD, null);
                }
            }

            @Override
            public void onError(Response response) {
                JoypleAPIError apiError = response.getAPIError();
                if (apiError == null) {
                    if(receiver != null) {
                        receiver.onFailedEvent(JoypleEvent.FIND_PASSWORD_FAILED, -500, LanguageDataAdapter.getInstance().getLocalizeString("alert_common_errortry_label_title"));
                    }
                } else {
                    int errorCode = apiError.getErrorCode();
                    String errorMsg = "";

                    switch (errorCode) {
                        case -100: // 이메일 잘못됨
                            errorMsg = LanguageDataAdapter.getInstance().getLocalizeString("errorui_findpw_notexist_label_title");
                            break;
                        case -115:
                            errorMsg = LanguageDataAdapter.getInstance().getLocalizeString("errorui_common_invalidemail_label_title");
                            break;
                        case -127:
                            errorMsg = LanguageDataAdapter.getInstance().getLocalizeString("errorui_findpw_withdraw_label_title");
                            break;
                        case -141: // 휴면 동의 안한 계정
                            errorMsg = LanguageDataAdapter.getInstance().getLocalizeString("errorui_findpw_notcert_label_title");
                            break;
                        default:
                            errorMsg = LanguageDataAdapter.getInstance().getLocalizeString("alert_common_errortry_label_title");
                            break;
                    }

                    if(receiver != null) {
                        receiver.onFailedEvent(JoypleEvent.FIND_PASSWORD_FAILED, errorCode, errorMsg);
                    }
                }
            }
        });
    }

    /**
     * Uploads a contact list as a JSON body to the content server's friend-finding path. A null or
     * empty list returns before any request, and the reply is only logged, never passed on.
     */
    private void synchronizeContacts(JSONArray contactList) {
        JoypleAppRequest request;
        if (contactList == null || contactList.length() == 0) {
            JoypleLogger.d(TAG + "synchronizeContacts(), Contacts list is NULL.");
            return;
        }

        request = new JoypleAppRequest(JoypleServer.getInstance().getContentServerUrl() + "/users/mdn/find-friends");
        request.setBodyType(Request.BodyType.JSON);
        request.addParameter(MDN_LIST_KEY, contactList);
        request.post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject result, Response response) {
                JoypleLogger.d(TAG + "CONTACTS UPDATING IS OK!");
            }

            @Override
            public void onError(Response response) {
                JoypleLogger.d(TAG + "CONTACTS UPDATING IS FAILED!");
            }
        });
    }

    /**
     * Result of checkAccount. success may throw JSONException while the caller parses the reply.
     */
    public interface CheckAccountCallback {
        void success(JSONObject result) throws JSONException;
        void failed(Response response);
    }

    // ====================================================================================
    // =========================== Variables Constants Common =============================
    // ====================================================================================

    static final String EMAIL_PARAM_KEY = "email";
    /**
     * Package-private keys, reachable from same-package clients. PW_PARAM_KEY "pw" differs from
     * PASSWORD_PARAM_KEY "password", so the two are not interchangeable in request bodies.
     */
    static final String SNS_ACCESS_TOKEN_PARAM_KEY = "sns_access_token";
    static final String PW_PARAM_KEY = "pw";
    static final String KAKAO_PLAYER_ID_KEY = "kakao_player_id";
}
