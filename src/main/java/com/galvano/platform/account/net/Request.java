/*
 * Builds and sends an account request: the constructor stores a path, setters choose the request
 * type and body encoding, and send resolves the URL, merges the parameters through
 * collectParameters and hands them to JSONRequestRunner. The runner's reply or failure becomes a
 * Response, and deliver posts it to the main thread, where the JoypleAppResponse gets onComplete
 * or onError. JoypleMultipartRequest reuses collectParameters and deliver with its own transport.
 */
package com.galvano.platform.account.net;

import com.galvano.platform.account.core.TokenManager;
import com.galvano.platform.account.internal.JoypleAccountLogger;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JoypleThreadManager;
import com.galvano.platform.common.internal.net.JoypleServerResponseHandler;
import com.galvano.platform.common.internal.net.http.AbstractRequest;
import com.galvano.platform.common.internal.net.http.HttpContentType;
import com.galvano.platform.common.internal.net.http.HttpMethod;
import com.galvano.platform.common.internal.net.http.JSONRequestRunner;
import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.utils.ObjectUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the account requests, sent through the common HTTP layer (JSONRequestRunner) and
 * answered on the main thread.
 *
 * What a request carries besides its own parameters depends on its RequestType:
 * - every type: client_secret (TokenManager, else GameInfoManager), gcode (game code) and udid
 *   (the device id from DeviceUtilsManager), so the server knows the client and the device;
 * - API: access_token, the session's access token;
 * - AUTHORIZATION: access_token and refresh_token when held (login, reissue, policy, guest reset);
 * - COMMON and GUEST: nothing more (no user session).
 * A parameter the caller sets itself under one of these names wins. The common HTTP layer sends no
 * request headers, so the session token travels as a parameter too.
 */
public class Request {
    private static final String TAG = JoypleUtil.GetClassTagName(Request.class);

    static final String CLIENT_SECRET_PARAM_KEY = "client_secret";
    static final String GAME_CODE_PARAM_KEY = "gcode";
    static final String DEVICE_ID_PARAM_KEY = "udid";
    static final String ACCESS_TOKEN_PARAM_KEY = "access_token";
    static final String REFRESH_TOKEN_PARAM_KEY = "refresh_token";

    public enum RequestType {
        /** Client and device only, e.g. the account check before login. */
        COMMON,
        /** Client, device and whatever tokens are held: login, token reissue, user policy. */
        AUTHORIZATION,
        /** Client and device only, for calls made without a login (find password, client log). */
        GUEST,
        /** Client, device and the logged-in session. */
        API
    }

    public enum Method {
        GET,
        POST
    }

    /**
     * FORM sends the parameters url-encoded; JSON sends them as one JSON object, keeping nested
     * arrays and objects.
     */
    public enum BodyType {
        FORM,
        JSON
    }

    /**
     * Content-Type of the body. JSON has the same effect as BodyType.JSON.
     */
    public enum ContentType {
        FORM,
        JSON
    }

    protected final String url;
    /**
     * LinkedHashMap keeps insertion order, so parameters are sent in the order they were added.
     */
    protected final Map<String, Object> parameters = new LinkedHashMap<>();
    /**
     * Defaults: an API request with a form body, so a request with no setters called sends the
     * session access token url-encoded.
     */
    protected RequestType requestType = RequestType.API;
    protected BodyType bodyType = BodyType.FORM;
    protected ContentType contentType = ContentType.FORM;
    /**
     * Access token of the session the request was made for; null means the one TokenManager
     * holds when the request is sent.
     */
    private String sessionAccessToken;

    /**
     * @param url a path of JoypleAccountAPI or JoypleApp, or a full URL
     */
    protected Request(String url) {
        this.url = url;
    }

    public void setRequestType(RequestType requestType) {
        this.requestType = requestType;
    }

    public void setBodyType(BodyType bodyType) {
        this.bodyType = bodyType;
    }

    public void setContentType(ContentType contentType) {
        this.contentType = contentType;
    }

    /**
     * Writes into the same map as addParameter in JoypleAppRequest, limited to string values.
     */
    public void appendParam(String key, String value) {
        parameters.put(key, value);
    }

    protected void setSessionAccessToken(String accessToken) {
        sessionAccessToken = accessToken;
    }

    protected boolean isJsonBody() {
        // Either setting at JSON selects a JSON body; only both at FORM gives url-encoding.
        return bodyType == BodyType.JSON || contentType == ContentType.JSON;
    }

    /**
     * The parameters as sent: client, device and session values by request type, then the
     * request's own parameters.
     */
    protected Map<String, Object> collectParameters() {
        // A fresh map on each call, so the client, device and token values are read when the
        // request is sent, not when it was built.
        Map<String, Object> all = new LinkedHashMap<>();

        String clientSecret = TokenManager.getInstance().getClientSecret();
        // When TokenManager holds no client secret, the game-info secret is used; when both are
        // empty the key is left out entirely.
        if (ObjectUtils.isEmpty(clientSecret)) {
            clientSecret = GameInfoManager.GetInstance().GetClientSecret();
        }
        putIfPresent(all, CLIENT_SECRET_PARAM_KEY, clientSecret);
        // gcode is always put, even when the game code is empty, unlike the fields around it.
        all.put(GAME_CODE_PARAM_KEY, GameInfoManager.GetInstance().GetGameCode());
        putIfPresent(all, DEVICE_ID_PARAM_KEY, DeviceUtilsManager.getInstance().getJoypleDeviceId());

        // A token pinned through setSessionAccessToken takes precedence over TokenManager's
        // current one, so a request keeps the session it was made for; the refresh token below is
        // always TokenManager's.
        String accessToken = (sessionAccessToken != null) ? sessionAccessToken : TokenManager.getInstance().getAccessToken();
        // COMMON and GUEST match neither branch and so carry no token.
        if (requestType == RequestType.API) {
            putIfPresent(all, ACCESS_TOKEN_PARAM_KEY, accessToken);
        } else if (requestType == RequestType.AUTHORIZATION) {
            putIfPresent(all, ACCESS_TOKEN_PARAM_KEY, accessToken);
            putIfPresent(all, REFRESH_TOKEN_PARAM_KEY, TokenManager.getInstance().getRefreshToken());
        }

        // putAll overwrites, so an own parameter also replaces a derived value when its own value
        // is null.
        all.putAll(parameters);
        return all;
    }

    private static void putIfPresent(Map<String, Object> map, String key, String value) {
        // A value ObjectUtils.isEmpty reports as empty leaves the key out rather than sending it
        // blank.
        if (!ObjectUtils.isEmpty(value)) {
            map.put(key, value);
        }
    }

    /**
     * Sends the request in the background. The URL is resolved now, so the server address of the
     * branch reply in force at this moment is used.
     */
    protected void send(Method method, final JoypleAppResponse appResponse) {
        // Resolved on the caller's thread at send time, so a later change of the server URL does
        // not affect a request already sent.
        final String resolvedUrl = JoypleApp.getUrl(url);
        JoypleAccountLogger.d(TAG + "%s %s (%s)", method.name(), resolvedUrl, requestType.name());

        AbstractRequest.Builder builder = new AbstractRequest.Builder(resolvedUrl)
                .method(method == Method.POST ? HttpMethod.POST : HttpMethod.GET)
                .contentType(isJsonBody() ? HttpContentType.JSON : HttpContentType.FORM);
        for (Map.Entry<String, Object> entry : collectParameters().entrySet()) {
            builder.addParameters(entry.getKey(), entry.getValue());
        }

        // The handler answers from the background; both paths end in deliver, so the caller's
        // callback always runs on the main thread.
        new JSONRequestRunner(builder).call(new JoypleServerResponseHandler(TAG + resolvedUrl, null) {
            @Override
            public void onResponse(JSONObject envelope) {
                // The common layer reports no HTTP status here, so 0 is recorded as the response
                // code.
                deliver(appResponse, Response.fromEnvelope(0, envelope));
            }

            @Override
            public void onFailure(Exception e) {
                // Transport and parse errors of the common layer become failures without an API
                // error.
                deliver(appResponse, Response.fromFailure(0, String.valueOf(e)));
            }
        });
    }

    /**
     * Hands the outcome to the caller on the main thread.
     */
    static void deliver(final JoypleAppResponse appResponse, final Response response) {
        // The null check runs on the main thread too, so a request sent with a null callback still
        // goes out but its outcome is dropped.
        JoypleThreadManager.getInstance().mainThread().execute(new Runnable() {
            @Override
            public void run() {
                if (appResponse == null) {
                    return;
                }
                // Failure is decided by the presence of an exception, so a well-formed envelope
                // with status 0 still goes to onError.
                if (!response.isSuccess()) {
                    appResponse.onError(response);
                    return;
                }
                try {
                    appResponse.onComplete(response.getResult(), response);
                } catch (JSONException e) {
                    JoypleAccountLogger.e(e, TAG + "reply not as expected");
                    // A new failure replaces the successful Response: same response code, no API
                    // error, and the JSONException text as its message.
                    appResponse.onError(Response.fromFailure(response.getResponseCode(), String.valueOf(e)));
                }
            }
        });
    }
}
