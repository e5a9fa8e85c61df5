/*
 * Builds account server requests and delivers their replies as typed models. Each factory makes a
 * ModelRequest holding the HTTP method, callback and model class; requestAPI then calls run, which
 * sends it. On completion the reply JSON goes through the model's (JSONObject) constructor, and a
 * profile is stored in JoypleData before the callback sees it.
 */
package com.galvano.platform.account;

import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.core.ObjectCallback;
import com.galvano.platform.account.model.JoypleProfile;
import com.galvano.platform.account.model.JoypleToken;
import com.galvano.platform.account.model.common.JoypleObject;
import com.galvano.platform.account.model.local.JoypleData;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;

import org.json.JSONObject;

import java.util.Map;

/**
 * Account endpoints and the factories of the token, profile and session requests.
 *
 * The constants are paths on the account server; a request resolves them when it is sent (see
 * net.JoypleApp.getUrl for the rule), so no URL is fixed at class load.
 */
public class JoypleAccountAPI {

    // Account check and login
    public static final String ACCOUNT_CHECK_URI = "/v1/account/check";
    public static final String AUTHENTICATION_URI = "/v1/auth/token";
    public static final String DORMAIN_USER_AUTHENTICATION_URI = "/v1/auth/dormant/token";
    public static final String JOIN_URI = "/v1/auth/join";
    public static final String REISSUED_URI = "/v1/auth/reissue";
    public static final String DISCONNECT_URI = "/v1/auth/logout";
    public static final String WITHDRAW_URI = "/v1/account/withdraw";
    public static final String GUEST_RESET = "/v1/account/guest/reset";

    // Profile and links
    public static final String PROFILE_URI = "/v1/account/profile";
    public static final String THIRD_PARTY_ACCOUNT_LINK_URI = "/v1/account/link";
    public static final String VERIFY_ACCOUNT_SEARCH_URI = "/v1/account/verify";
    public static final String MERGE_ACCOUNT_URI = "/v1/account/merge";
    public static final String ADVERTISINGID_COLLECT_URI = "/v1/account/adid";

    // Password and email
    public static final String FIND_PW_URI = "/v1/account/password/find";
    public static final String DORMAIN_USER_FIND_PW_URI = "/v1/account/dormant/password/find";
    public static final String PASSWORD_CHECK_URI = "/v1/account/password/check";
    public static final String PASSWORD_CHANGE_URI = "/v1/account/password/change";
    public static final String AUTH_EMAIL_SEND_URI = "/v1/account/email/auth";

    // Chinese real name
    public static final String CHECK_EXIST_CHINESE_REALNAME = "/v1/account/realname/exists";
    public static final String CHECK_CHINESE_REALNAME_DUPLICATE = "/v1/account/realname/duplicate";
    public static final String ADD_CHINESE_REALNAME = "/v1/account/realname/add";

    // Web pages
    public static final String APPLE_LOGIN_URI = "/v1/web/apple/login";
    public static final String JOYPLE_CUSTOMER_WEB_URL = "/v1/web/customer";

    /**
     * Sends a request made by one of the factories below.
     */
    public static void requestAPI(Request request) {
        ((ModelRequest<?>) request).run();
    }

    /**
     * A POST with the AUTHORIZATION type whose reply is a JoypleToken. The map may be null.
     */
    public static Request getAuthorizationRequest(String uri, Map<String, Object> params, ObjectCallback<JoypleToken> callback) {
        // Always POST with no session token, since it is an authorization call; a null map leaves
        // the request with no parameters.
        ModelRequest<JoypleToken> request = new ModelRequest<>(uri, Request.Method.POST, callback, JoypleToken.class);
        request.setRequestType(Request.RequestType.AUTHORIZATION);
        request.setParameter(params);
        return request;
    }

    /**
     * An API request with the given session whose reply is a plain JoypleObject.
     */
    public static Request getAbstractRequest(Request.Method method, JoypleSession session, String uri, ObjectCallback<JoypleObject> callback) {
        // Same as the generic form, with the reply left as a plain JoypleObject.
        return getAbstractRequest(method, session, uri, callback, JoypleObject.class);
    }

    /**
     * An API request with the given session whose reply is parsed into modelClass. A JoypleProfile
     * reply is stored in JoypleData before the callback runs.
     */
    public static <T extends JoypleObject> Request getAbstractRequest(Request.Method method, JoypleSession session, String uri, ObjectCallback<T> callback, Class<T> modelClass) {
        // The caller chooses the HTTP method, and requestAPI must run the request before anything
        // is sent.
        ModelRequest<T> request = new ModelRequest<>(uri, method, callback, modelClass);
        request.setRequestType(Request.RequestType.API);
        request.setSession(session);
        return request;
    }

    /**
     * A request prepared with its method and its model type; requestAPI sends it.
     */
    private static final class ModelRequest<T extends JoypleObject> extends JoypleAppRequest {
        /**
         * Kept for run, because the request is created well before it is sent.
         */
        private final Request.Method method;
        private final ObjectCallback<T> callback;
        private final Class<T> modelClass;

        ModelRequest(String uri, Request.Method method, ObjectCallback<T> callback, Class<T> modelClass) {
            super(uri);
            this.method = method;
            this.callback = callback;
            this.modelClass = modelClass;
        }

        void setSession(JoypleSession session) {
            // A null session sends the request without an access token.
            if (session != null) {
                setSessionAccessToken(session.getAccessToken());
            }
        }

        void run() {
            send(method, new JoypleAppResponse() {
                @Override
                public void onComplete(JSONObject result, Response response) {
                    // toModel runs before the profile check; if the model class lacks the
                    // constructor it throws IllegalStateException, and the callback is not
                    // reached.
                    T model = toModel(result);
                    // A profile is stored even when the callback is null, and stored first so the
                    // callback already sees it in JoypleData.
                    if (model instanceof JoypleProfile) {
                        JoypleData.getInstance().setProfile((JoypleProfile) model);
                    }
                    // The callback may be null when the caller only needs the side effect.
                    if (callback != null) {
                        callback.onComplete(model, response);
                    }
                }

                @Override
                public void onError(Response response) {
                    // Errors reach the callback untouched, with no model built.
                    if (callback != null) {
                        callback.onError(response);
                    }
                }
            });
        }

        private T toModel(JSONObject result) {
            try {
                // Looked up on every reply; e.g. a JoypleToken reply needs a public
                // JoypleToken(JSONObject) constructor.
                return modelClass.getConstructor(JSONObject.class).newInstance(result);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(modelClass.getName() + " needs a public (JSONObject) constructor", e);
            }
        }
    }
}
