/*
 * Gives static access to the user's cached Joyple profile and sends the account and profile
 * requests for the Joyple service. The list and user readers all go through getProfile, which
 * returns the profile held by the JoypleData singleton, and they return null when that profile is
 * empty. Each request method builds a request for one endpoint, shows the loading indicator on the
 * given activity, and sends the request. Both callbacks hide the indicator before they notify the
 * receiver. Most failures pass on the server's error code and type when the response has an API
 * error, and otherwise use a local code such as -500. A successful profile fetch also stores the
 * guest flag and login email in shared preferences and registers the ad id and push token for the
 * user.
 */
package com.galvano.platform.account.api;

import android.app.Activity;
import android.content.Context;

import com.galvano.platform.account.JoypleAccountAPI;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.core.ObjectCallback;
import com.galvano.platform.account.model.JoypleDevice;
import com.galvano.platform.account.model.JoypleGame;
import com.galvano.platform.account.model.JoypleProfile;
import com.galvano.platform.account.model.JoypleService;
import com.galvano.platform.account.model.JoypleUser;
import com.galvano.platform.account.model.common.JoypleAPIError;
import com.galvano.platform.account.model.local.JoypleData;
import com.galvano.platform.account.net.JoypleApp;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.JoypleMultipartRequest;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.common.AuthType;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.JoypleSharedPreferenceManager;
import com.galvano.platform.common.internal.JoypleLoadingManager;
import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.utils.ObjectUtils;
import com.galvano.platform.push.JoyplePushService;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static members and keeps no instance state; shared state lives in JoypleData, the
 * loading manager and shared preferences.
 */
public class Profile {
    private final static String TAG = JoypleUtil.GetClassTagName(Profile.class);

    private static final String LOGIN_ID_PARAM_KEY = "id";

    /**
     * Parameter names used by requestEnrollAccount: login_type is always sent, while uid and
     * sns_key are sent only when they are non-empty.
     */
    private static final String LOGIN_UID_PARAM_KEY = "uid";
    private static final String LOGIN_SNS_KEY = "sns_key";
    private static final String LOGIN_TYPE_PARAM_KEY = "login_type";

    /**
     * Get devices.
     *
     * @return devices
     */
    public static List<JoypleDevice> getDevices()
    {
        // Returns null, not an empty list, when no profile is cached; otherwise the list comes
        // from a second getProfile call.
        JoypleProfile profile = getProfile();
        if (ObjectUtils.isEmpty(profile)) {
            return null;
        } else {
            return getProfile().getDevices();
        }
    }

    /**
     * Get 조이플 게임 리스트.
     *
     * @return games
     */
    public static List<JoypleGame> getGames()
    {
        // Follows the same null rule as getDevices: with no cached profile the result is null.
        JoypleProfile profile = getProfile();
        if (ObjectUtils.isEmpty(profile)) {
            return null;
        } else {
            return getProfile().getGames();
        }
    }

    /**
     * Get user info.
     *
     * @return JoypleUser
     */
    public static JoypleUser getLocalUser() {
        // Null when no profile is cached; getLoginUserKey and requestProfileWithScope build on
        // this result.
        JoypleProfile profile = getProfile();
        if (ObjectUtils.isEmpty(profile)) {
            return null;
        } else {
            return getProfile().getUserInfo();
        }
    }

    /**
     * Get the logged-in user's key.
     *
     * @return userKey, or an empty string if there is no user
     */
    public static String getLoginUserKey() {
        JoypleUser joypleUser = getLocalUser();
        // A missing user becomes an empty key, so callers can test the result with
        // ObjectUtils.isEmpty instead of a null check, as requestProfileWithScope does.
        return ( joypleUser != null ) ? joypleUser.getUserKey() : "";
    }

    /**
     * 사용자가 가지고 있는 조이플 프로필이다.
     *
     * @return 조이플 프로필
     */
    public static JoypleProfile getProfile() {
        // Every reader in this class goes through here, so all of them see the JoypleData profile
        // as it is at the moment of the call.
        return JoypleData.getInstance().getProfile();
    }

    /**
     * Get "service type" info.
     *
     * @param serviceType service type
     * @return JoypleService (serviceId...)
     */
    public static JoypleService getService(String serviceType)
    {
        // Does a linear search and returns the first service whose type equals serviceType. It
        // returns null when there is no profile, no service list or no match. A null argument
        // never matches, because equals is called on the stored type.
        List<JoypleService> services = getServices();
        if(services != null){
            for (int i = 0; i <services.size(); i++) {
                JoypleService service = services.get(i);
                if(service.getServiceType().equals(serviceType))
                {
                    return service;
                }
            }
        }
        return null;
    }

    /**
     * 조이플 서비스 리스트
     *
     * @return 조이플 서비스 리스트
     */
    public static List<JoypleService> getServices() {
        // Feeds getService, saveIsGuest and saveEmail, and returns null when no profile is cached.
        JoypleProfile profile = getProfile();
        if (ObjectUtils.isEmpty(profile)) {
            return null;
        } else {
            return getProfile().getServices();
        }
    }

    /**
     * Change user additional information(성별, 생년월일)
     *
     * @param gender Gender
     * @param birthday birthday
     * @param receiver   Event receiver
     */
    public static void requestAdditionalChange(final Activity activity, int gender, int birthday, final JoypleEventReceiver receiver)
    {
        JoypleAppRequest request = new JoypleAppRequest(JoypleApp.ADDITIONAL_INFO_CHANGE_URI);
        // Zero means the field was not given: a gender or birthday of 0 leaves that field out, so
        // a call with both set to zero posts no fields at all.
        if (gender != 0) {
            request.addParameter("gender", gender);
        }

        if (birthday != 0) {
            request.addParameter("birthday", birthday);
        }

        // The indicator shown here is closed in both callbacks, so every finished request leaves
        // it hidden.
        JoypleLoadingManager.getInstance().showProgress(activity);
        request.post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject data, Response response) {
                JoypleLoadingManager.getInstance().hideProgress(activity);
                if (receiver != null) {
                    receiver.onSuccessEvent(JoypleEvent.ADDITIONAL_CHANGE, data);
                }
            }

            @Override
            public void onError(Response error) {
                JoypleLoadingManager.getInstance().hideProgress(activity);
                if (receiver != null) {
                    // Any error, whether or not it carries an API error, is reported as -500 with
                    // this fixed type; the server's own code is not passed on by this method.
                    receiver.onFailedEvent(JoypleEvent.ADDITIONAL_CHANGE_FAILED, -500, "ADDITIONAL_CHANGE_FAILED");
                }
            }
        });
    }

    /**
     * Check whether an account with the given email already exists.
     *
     * @param email  이메일 주소
     * @param receiver   Event receiver
     */
    public static void requestCheckExistAccount(final Activity activity, String email, final JoypleEventReceiver receiver)
    {
        // Sent as a GET with the COMMON request type; the response field game_exists decides the
        // outcome.
        JoypleAppRequest request = new JoypleAppRequest(JoypleAccountAPI.ACCOUNT_CHECK_URI);
        // login_type is always sent as the Joyple login type for this check. The email is sent as
        // given, with no checks in this method.
        request.addParameter("login_type", AuthType.JOYPLE.getLoginType());
        request.addParameter("email", email);
        request.setRequestType(Request.RequestType.COMMON);
        JoypleLoadingManager.getInstance().showProgress(activity);
        request.get(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject data, Response response) throws JSONException {
                JoypleLoadingManager.getInstance().hideProgress(activity);
                if (receiver != null) {
                    // A game_exists value of 0 means the email is free and yields UNIQUE_ACCOUNT.
                    // Any other value, for example 1, yields UNIQUE_ACCOUNT_FAILED with -113 and
                    // DUPLICATED_EMAIL. The field is read only when a receiver exists.
                    int game_exists = data.getInt("game_exists");
                    if (game_exists == 0) {
                        receiver.onSuccessEvent(JoypleEvent.UNIQUE_ACCOUNT, null);
                    } else {
                        receiver.onFailedEvent(JoypleEvent.UNIQUE_ACCOUNT_FAILED, -113, "DUPLICATED_EMAIL");
                    }
                }
            }

            @Override
            public void onError(Response error) {
                JoypleLoadingManager.getInstance().hideProgress(activity);
                JoypleAPIError joypleAPIError = error.getAPIError();

                // With no parsed API error the failure falls back to -500 and a fixed type name;
                // otherwise the server's code and type are passed through unchanged.
                if(joypleAPIError == null)
                {
                    if (receiver != null) {
                        receiver.onFailedEvent(JoypleEvent.UNIQUE_ACCOUNT_FAILED, -500, "UNIQUE_ACCOUNT_FAILED");
                    }
                } else {
                    int errorCode = joypleAPIError.getErrorCode();
                    String errorType = joypleAPIError.getErrorType();
                    if (receiver != null) {
                        receiver.onFailedEvent(JoypleEvent.UNIQUE_ACCOUNT_FAILED, errorCode, errorType);
                    }
                }
            }
        });
    }

    /**
     * Check if the password entered is correct.
     *
     * @param password 패스워드
     * @param receiver   Event receiver
     */
    public static void requestCheckPassword(final Activity activity, String password, final JoypleEventReceiver receiver)
    {
        JoypleAppRequest request = new JoypleAppRequest(JoypleAccountAPI.PASSWORD_CHECK_URI);
        // The password goes in the pw field of a POST with the API request type; on success the
        // receiver gets null data.
        request.addParameter("pw", password);
        request.setRequestType(Request.RequestType.API);
        JoypleLoadingManager.getInstance().showProgress(activity);
        request.post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject data, Response response) {
                JoypleLoadingManager.getInstance().hideProgress(activity);
                if (receiver != null) {
                    receiver.onSuccessEvent(JoypleEvent.CHECK_PASSWORD, null);
                }
            }

            @Override
            public void onError(Response error) {
                JoypleLoadingManager.getInstance().hideProgress(activity);
                JoypleAPIError joypleAPIError = error.getAPIError();

                if(joypleAPIError == null)
                {
                    if (receiver != null) {
                        receiver.onFailedEvent(JoypleEvent.CHECK_PASSWORD_FAILED, -500, "CHECK_PASSWORD_FAILED");
                    }
                } else {
                    int errorCode = joypleAPIError.getErrorCode();
                    String errorType = joypleAPIError.getErrorType();
                    if (receiver != null) {
                        receiver.onFailedEvent(JoypleEvent.CHECK_PASSWORD_FAILED, errorCode, errorType);
                    }
                }
            }
        });
    }

    /**
     * Changes the email you use.
     * On successful change, the EDIT_ACCOUNT event is sent.
     *
     * @param email  변경할 이메일 주소
     * @param receiver   Event receiver
     */
    public static void requestEditAccount(final Activity activity, String email, final JoypleEventReceiver receiver) {
        JoypleAppRequest request = new JoypleAppRequest(JoypleApp.EMAIL_CHANGE_URI);
        // Success reports EDIT_ACCOUNT with null data. This method does not update the stored
        // login email; saveEmail sets that only after a profile fetch.
        request.addParameter("email", email);
        request.setRequestType(Request.RequestType.API);
        JoypleLoadingManager.getInstance().showProgress(activity);
        request.post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject data, Response response) {
                JoypleLoadingManager.getInstance().hideProgress(activity);
                if (receiver != null) {
                    receiver.onSuccessEvent(JoypleEvent.EDIT_ACCOUNT, null);
                }
            }

            @Override
            public void onError(Response error) {
                JoypleLoadingManager.getInstance().hideProgress(activity);
                JoypleAPIError joypleAPIError = error.getAPIError();

                if(joypleAPIError == null)
                {
                    if (receiver != null) {
                        receiver.onFailedEvent(JoypleEvent.EDIT_ACCOUNT_FAILED, -500, "EDIT_ACCOUNT_FAILED");
                    }
                } else {
                    int errorCode = joypleAPIError.getErrorCode();
                    String errorType = joypleAPIError.getErrorType();
                    if (receiver != null) {
                        receiver.onFailedEvent(JoypleEvent.EDIT_ACCOUNT_FAILED, errorCode, errorType);
                    }
                }
            }
        });
    }

    /**
     * Change your user password.
     * On successful change, the EDIT_PASSWORD event is sent.
     *
     * @param password the new password
     * @param receiver   Event receiver
     */
    public static void requestEditPassword(final Activity activity, String password, final JoypleEventReceiver receiver) {
        JoypleAppRequest request = new JoypleAppRequest(JoypleAccountAPI.PASSWORD_CHANGE_URI);
        // Uses the same pw field as requestCheckPassword, but posts it to the password change
        // endpoint.
        request.addParameter("pw", password);
        request.setRequestType(Request.RequestType.API);
        JoypleLoadingManager.getInstance().showProgress(activity);
        request.post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject data, Response response) {
                JoypleLoadingManager.getInstance().hideProgress(activity);
                if (receiver != null) {
                    receiver.onSuccessEvent(JoypleEvent.EDIT_PASSWORD, null);
                }
            }

            @Override
            public void onError(Response error) {
                JoypleLoadingManager.getInstance().hideProgress(activity);
                JoypleAPIError joypleAPIError = error.getAPIError();

                if(joypleAPIError == null)
                {
                    if (receiver != null) {
                        // Unlike the other fallbacks, this one passes -500 without a type name, so
                        // receivers can only tell the case apart by the event and the code.
                        receiver.onFailedEvent(JoypleEvent.EDIT_PASSWORD_FAILED, -500, "");
                    }
                } else {
                    int errorCode = joypleAPIError.getErrorCode();
                    String errorType = joypleAPIError.getErrorType();
                    if (receiver != null) {
                        receiver.onFailedEvent(JoypleEvent.EDIT_PASSWORD_FAILED, errorCode, errorType);
                    }
                }
            }
        });
    }

    /**
     * Link the current account to a Joyple (email) account.
     *
     * @param uid user id
     * @param snsKey 식별키
     * @param receiver   Event receiver
     */
    public static void requestEnrollAccount(final Activity activity, String uid, String snsKey, final JoypleEventReceiver receiver) {
        JoypleAppRequest request = new JoypleAppRequest(JoypleAccountAPI.THIRD_PARTY_ACCOUNT_LINK_URI);

        // The login type is always the Joyple type. A call with both snsKey and uid empty sends
        // login_type alone.
        request.addParameter(Profile.LOGIN_TYPE_PARAM_KEY, AuthType.JOYPLE.getLoginType());
        if(!ObjectUtils.isEmpty(snsKey)){
            request.addParameter(Profile.LOGIN_SNS_KEY, snsKey);
        }
        if(!ObjectUtils.isEmpty(uid)){
            request.addParameter(Profile.LOGIN_UID_PARAM_KEY, uid);
        }

        request.setRequestType(Request.RequestType.API);

        JoypleLoadingManager.getInstance().showProgress(activity);
        request.post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject data, Response response) {
                JoypleLoadingManager.getInstance().hideProgress(activity);

                // The auth type switches to JOYPLE before the receiver runs, so code in
                // onSuccessEvent already sees the linked type. On error the auth type is left
                // unchanged.
                Joyple.getInstance().setAuthType(AuthType.JOYPLE);

                if (receiver != null) {
                    receiver.onSuccessEvent(JoypleEvent.ENROLL_ACCOUNT, data);
                }
            }

            @Override
            public void onError(Response error) {
                JoypleLoadingManager.getInstance().hideProgress(activity);
                JoypleAPIError joypleAPIError = error.getAPIError();

                if(joypleAPIError == null)
                {
                    if (receiver != null) {
                        receiver.onFailedEvent(JoypleEvent.ENROLL_ACCOUNT_FAILED, -500, "ENROLL_ACCOUNT_FAILED");
                    }
                } else {
                    int errorCode = joypleAPIError.getErrorCode();
                    String errorType = joypleAPIError.getErrorType();
                    if (receiver != null) {
                        receiver.onFailedEvent(JoypleEvent.ENROLL_ACCOUNT_FAILED, errorCode, errorType);
                    }
                }
            }
        });
    }

    /**
     * Request a password reset for the given email address.
     *
     * @param email  이메일 주소
     * @param receiver   Event receiver
     */
    public static void requestFindPassword(final Activity activity, String email, final JoypleEventReceiver receiver) {
        JoypleAppRequest request = new JoypleAppRequest(JoypleAccountAPI.FIND_PW_URI);
        // Along with the email, the request carries the device's mcc and the Joyple language. It
        // is a GET with the GUEST request type, unlike the POSTed API-type changes.
        request.addParameter("email", email);
        request.addParameter("mcc", DeviceUtilsManager.getInstance().getMcc());
        request.addParameter("lan", GameInfoManager.GetInstance().GetJoypleLanguage());
        request.setRequestType(Request.RequestType.GUEST);
        JoypleLoadingManager.getInstance().showProgress(activity);
        request.get(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject data, Response response) {
                JoypleLoadingManager.getInstance().hideProgress(activity);
                if (receiver != null) {
                    receiver.onSuccessEvent(JoypleEvent.FIND_PASSWORD, null);
                }
            }

            @Override
            public void onError(Response error) {
                JoypleLoadingManager.getInstance().hideProgress(activity);
                JoypleAPIError joypleAPIError = error.getAPIError();

                if(joypleAPIError == null)
                {
                    if (receiver != null) {
                        receiver.onFailedEvent(JoypleEvent.FIND_PASSWORD_FAILED, -500, "FIND_PASSWORD_FAILED");
                    }
                } else {
                    int errorCode = joypleAPIError.getErrorCode();
                    String errorType = joypleAPIError.getErrorType();
                    if (receiver != null) {
                        receiver.onFailedEvent(JoypleEvent.FIND_PASSWORD_FAILED, errorCode, errorType);
                    }
                }
            }
        });
    }

    /**
     * Change the greeting that you use.
     * On successful change, the GREETING_CHANGE event is sent.
     *
     * @param greeting greeting message
     * @param receiver   Event receiver
     */
    public static void requestGreetingChange(final Activity activity, String greeting, final JoypleEventReceiver receiver) {
        JoypleAppRequest request = new JoypleAppRequest(JoypleApp.GREETING_CHANGE_URI);
        // The greeting is sent as msg. On success the server's response data is forwarded to the
        // receiver, whereas the email and password calls pass null.
        request.addParameter("msg", greeting);
        request.setRequestType(Request.RequestType.API);
        JoypleLoadingManager.getInstance().showProgress(activity);
        request.post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject data, Response response) {
                JoypleLoadingManager.getInstance().hideProgress(activity);
                if (receiver != null) {
                    receiver.onSuccessEvent(JoypleEvent.GREETING_CHANGE, data);
                }
            }

            @Override
            public void onError(Response error) {
                JoypleLoadingManager.getInstance().hideProgress(activity);
                JoypleAPIError joypleAPIError = error.getAPIError();

                if(joypleAPIError == null)
                {
                    if (receiver != null) {
                        receiver.onFailedEvent(JoypleEvent.GREETING_CHANGE_FAILED, -500, "GREETING_CHANGE_FAILED");
                    }
                } else {
                    int errorCode = joypleAPIError.getErrorCode();
                    String errorType = joypleAPIError.getErrorType();
                    if (receiver != null) {
                        receiver.onFailedEvent(JoypleEvent.GREETING_CHANGE_FAILED, errorCode, errorType);
                    }
                }
            }
        });
    }

    /**
     *  조이플 닉네임 변경: nickname
     *
     * @param nickname new nickname
     * @param receiver   Event receiver
     */
    public static void requestNicknameChange(final Activity activity, String nickname, final JoypleEventReceiver receiver) {
        JoypleAppRequest request = new JoypleAppRequest(JoypleApp.NICKNAME_CHANGE_URI);
        // Sent as a POST with the API request type; on success the receiver gets the server's
        // response data with NICK_NAME_CHANGE.
        request.addParameter("nickname", nickname);
        request.setRequestType(Request.RequestType.API);

        JoypleLoadingManager.getInstance().showProgress(activity);
        request.post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject data, Response response) {
                JoypleLoadingManager.getInstance().hideProgress(activity);
                if (receiver != null) {
                    receiver.onSuccessEvent(JoypleEvent.NICK_NAME_CHANGE, data);
                }
            }

            @Override
            public void onError(Response error) {
                JoypleLoadingManager.getInstance().hideProgress(activity);
                JoypleAPIError joypleAPIError = error.getAPIError();

                if(joypleAPIError == null)
                {
                    if (receiver != null) {
                        receiver.onFailedEvent(JoypleEvent.NICK_NAME_CHANGE_FAILED, -500, "NICK_NAME_CHANGE_FAILED");
                    }
                } else {
                    int errorCode = joypleAPIError.getErrorCode();
                    String errorType = joypleAPIError.getErrorType();
                    if (receiver != null) {
                        receiver.onFailedEvent(JoypleEvent.NICK_NAME_CHANGE_FAILED, errorCode, errorType);
                    }
                }
            }
        });
    }

    /**
     * Profile 응답 데이터 중 user_info, services, devices, games 정보를 한번에 요청 처리한다.
     *
     * @param receiver   Event receiver
     */
    public static void requestProfile(final Activity activity, final JoypleEventReceiver receiver)
    {

        // Asks for user info, services, devices and games in one request, using the currently
        // active session.
        String scope = "user_info,services,devices,games";
        requestProfileWithScope(activity, JoypleSession.getActiveSession(), scope, receiver);
    }

    /**
     * req profile for user_info, services
     *
     * @param receiver   Event receiver
     */
    public static void requestProfileUserInfoServices(final Activity activity, final JoypleEventReceiver receiver)
    {
        // This narrower scope leaves out devices and games. saveIsGuest and saveEmail, which run
        // after the fetch, read only the services.
        String scope = "user_info,services";
        requestProfileWithScope(activity, JoypleSession.getActiveSession(), scope, receiver);
    }

    /**
     * Send an email authentication request.
     *
     * @param receiver   Event receiver
     */
    public static void requestSendAuthEmail(final Activity activity, final JoypleEventReceiver receiver)
    {
        JoypleAppRequest request = new JoypleAppRequest(JoypleAccountAPI.AUTH_EMAIL_SEND_URI);
        // No address is passed in: the request carries only mcc and lan, as a GET with the API
        // request type.
        request.addParameter("mcc", DeviceUtilsManager.getInstance().getMcc());
        request.addParameter("lan", GameInfoManager.GetInstance().GetJoypleLanguage());
        request.setRequestType(Request.RequestType.API);
        JoypleLoadingManager.getInstance().showProgress(activity);
        request.get(new JoypleAppResponse() {

            @Override
            public void onComplete(JSONObject data, Response response) {
                JoypleLoadingManager.getInstance().hideProgress(activity);
                if (receiver != null) {
                    receiver.onSuccessEvent(JoypleEvent.SEND_AUTH_EMAIL, null);
                }
            }

            @Override
            public void onError(Response error) {
                JoypleLoadingManager.getInstance().hideProgress(activity);
                JoypleAPIError joypleAPIError = error.getAPIError();

                if(joypleAPIError == null)
                {
                    if (receiver != null) {
                        receiver.onFailedEvent(JoypleEvent.SEND_AUTH_EMAIL_FAILED, -500, "SEND_AUTH_EMAIL_FAILED");
                    }
                } else {
                    int errorCode = joypleAPIError.getErrorCode();
                    String errorType = joypleAPIError.getErrorType();
                    if (receiver != null) {
                        receiver.onFailedEvent(JoypleEvent.SEND_AUTH_EMAIL_FAILED, errorCode, errorType);
                    }
                }
            }
        });
    }

    /**
     * 유저 프로필 이미지 변경
     */
    public static void requestUpdateProfileImage(final Activity activity, File file, final JoypleResultCallback<JSONObject> resultCallback) {
        // The file is dereferenced before the indicator is shown, so a null file throws here and
        // no request is sent and no callback runs. The multipart request gets the file's absolute
        // path.
        JoypleMultipartRequest request = new JoypleMultipartRequest(JoypleApp.PROFILE_IMG_CHANGE_URI, file.getAbsolutePath());
        JoypleLoadingManager.getInstance().showProgress(activity);
        request.post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject data, Response response) {
                JoypleLoadingManager.getInstance().hideProgress(activity);

                if (resultCallback != null) {
                    // Results go through JoypleResultCallback rather than an event receiver; on
                    // success the response data is wrapped as a success result.
                    resultCallback.onResult(JoypleResult.getSuccessResult(data));
                }
            }

            @Override
            public void onError(Response error) {
                JoypleLoadingManager.getInstance().hideProgress(activity);
                JoypleAPIError joypleAPIError = error.getAPIError();

                if(joypleAPIError == null) {
                    if (resultCallback != null) {
                        // Without an API error, the fallback code is the error's response code
                        // rather than -500.
                        resultCallback.onResult(JoypleResult.getFailResult(error.getResponseCode(), "UPDATE_PROFILE_IMAGE_FAILED"));
                    }
                } else {
                    int errorCode = joypleAPIError.getErrorCode();
                    String errorType = joypleAPIError.getErrorType();
                    if (resultCallback != null) {
                        resultCallback.onResult(JoypleResult.getFailResult(errorCode, errorType));
                    }
                }
            }
        });
    }

    /**
     * req profile for the given scope (private)
     *
     * @param session Joyple Session
     * @param scope profile req Scope
     * @param receiver   Event receiver
     */
    private static void requestProfileWithScope(final Activity activity, JoypleSession session, String scope, final JoypleEventReceiver receiver)
    {
        // Order matters here: the indicator is shown first, then the request is built with a
        // JoypleProfile parser, scope and udid are appended, and only then is the request handed
        // to requestAPI.
        JoypleLoadingManager.getInstance().showProgress(activity);
        Request request = JoypleAccountAPI.getAbstractRequest(
                Request.Method.GET,
                session,
                JoypleAccountAPI.PROFILE_URI,
                new ObjectCallback<JoypleProfile>()
                {

                    @Override
                    public void onComplete(JoypleProfile joypleProfile, Response response)
                    {
                        JoypleLoadingManager.getInstance().hideProgress(activity);

                        // Both helpers read the services through getServices, which uses the
                        // profile held by JoypleData rather than the joypleProfile passed in, and
                        // both run before the receiver is told.
                        saveIsGuest(activity);
                        saveEmail(activity);

                        if(receiver != null)
                        {
                            // The receiver gets the parsed profile's inner JSON object, not the
                            // JoypleProfile itself.
                            receiver.onSuccessEvent(JoypleEvent.PROFILE, joypleProfile.getInnerJSONObject());
                        }

                        // register the ad id and push token for the logged-in user
                        String loginUserKey = getLoginUserKey();
                        if (!ObjectUtils.isEmpty(loginUserKey)) {
                            // Skipped when no user is cached, because getLoginUserKey then returns
                            // an empty key. The push token request is made with no callback.
                            GameInfoManager.GetInstance().SettingGoogleAdid(loginUserKey);

                            JoyplePushService.getInstance().requestRegisterPushToken(loginUserKey, null);
                        }
                    }

                    @Override
                    public void onError(Response response)
                    {
                        JoypleLoadingManager.getInstance().hideProgress(activity);

                        if (receiver != null) {
                            JoypleAPIError joypleAPIError = response.getAPIError();

                            // Without an API error the failure is reported with -500, as the other
                            // request methods do.
                            int errorCode = joypleAPIError == null ? -500 : joypleAPIError.getErrorCode();
                            String errorType = joypleAPIError == null ? "PROFILE_FAILED" : joypleAPIError.getErrorType();

                            receiver.onFailedEvent(JoypleEvent.PROFILE_FAILED, errorCode, errorType);
                        }
                    }
                }, JoypleProfile.class);
        // The scope selects which parts of the profile come back, and udid sends this device's id
        // with the request.
        request.appendParam("scope", scope);
        request.appendParam("udid", DeviceUtilsManager.getInstance().getDeviceId());
        JoypleAccountAPI.requestAPI(request);
    }

    /**
     * Stores true only when a service list exists and no service other than guest is connected.
     * For example, connected guest with unconnected joyple gives true, while connected guest plus
     * joyple with isConnected 1 gives false. With no profile or no service list, false is stored.
     */
    private static void saveIsGuest(Context context)
    {
        boolean isGuest = true;

        List<JoypleService> services = getServices();
        if(services != null)
        {
            // any connected non-guest service means the user is not a guest
            for (int i = 0; i < services.size(); i++)
            {
                // A service counts as connected only when isConnected equals 1; the loop stops at
                // the first connected service that is not guest.
                if(services.get(i).isConnected() == 1 && !services.get(i).getServiceType().equals("guest"))
                {
                    isGuest = false;
                    break;
                }
            }

            JoypleSharedPreferenceManager.setIsGuest(context,isGuest);
        } else {
            JoypleSharedPreferenceManager.setIsGuest(context, false);
        }
    }

    /**
     * Stores the serviceId of joyple-type services as the login email. If there are several such
     * entries the last one wins. If there are none, or no list, nothing is written and any earlier
     * value stays.
     */
    private static void saveEmail(Context context)
    {
        List<JoypleService> services = getServices();
        if(services != null)
        {
            for (JoypleService service : services)
            {
                if(service.getServiceType().equals("joyple"))
                {
                    JoypleSharedPreferenceManager.setLoginEmail(context, service.getServiceId());
                }
            }
        }
    }
}
