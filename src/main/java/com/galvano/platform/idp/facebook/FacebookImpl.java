/*
 * Wraps the Facebook Android SDK for sign-in, user lookup and app event logging behind
 * IFacebookHelper. init must run first: it resets the cached user data, reads the app id from the
 * Facebook auth provider, creates the CallbackManager that interactive login needs and initializes
 * the SDK. login checks the current access token for the public_profile and email permissions and
 * opens the login dialog only when one is missing. It then fetches the email through a Graph "me"
 * request. autoLogin takes the same token path but fails instead of prompting. The id, token and
 * email fields are shared state written by these flows and read by the getters.
 */
package com.galvano.platform.idp.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.appevents.internal.ActivityLifecycleTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.common.AuthType;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.idp.IIdpAuthInfo;
import com.galvano.platform.common.idp.facebook.IFacebookHelper;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookImpl implements IFacebookHelper {

    private static String TAG = JoypleUtil.GetClassTagName(FacebookImpl.class);
    private String mFacebookAppId;
    private String mFacebookUserID;
    private String mFacebookToken;
    private String mFacebookEmail;
    private AccessToken mAccessToken;
    private CallbackManager mCallbackManager;
    private final static String PERMISSIONS_PUBLIC_PROFILE = "public_profile";
    private final static String PERMISSIONS_EMAIL = "email";
    /**
     * These read permissions are requested at login and checked on every stored token; the static
     * block below fills the list once.
     */
    private static List<String> PERMISSIONS = new ArrayList<String>();
    /**
     * The flag is static, so the activation in activateApp runs at most once per process across
     * all instances.
     */
    private static AtomicBoolean mActiveAppCalled = new AtomicBoolean(false);
    static {
        PERMISSIONS.add(PERMISSIONS_PUBLIC_PROFILE);
        PERMISSIONS.add(PERMISSIONS_EMAIL);
    }

    @Override
    public void init(Activity activity, final JoypleResultCallback<Void> callback) {
        // Cached values are cleared first so the getters return empty strings, not a previous
        // user's data, until a login succeeds.
        mAccessToken = null;
        mFacebookUserID = "";
        mFacebookToken = "";
        mFacebookEmail = "";

        IIdpAuthInfo authInfo = Joyple.getInstance().getAuthProvider(AuthType.FACEBOOK);

        // Both setup failures report -500 and stop; the SDK is initialized only when a non-empty
        // app id is configured.
        if(authInfo == null) {
            callback.onResult(JoypleResult.<Void>getFailResult(-500, "Facebook authorization setting error."));
        }
        else {
            mFacebookAppId = authInfo.getAuthProviderId();
            if(TextUtils.isEmpty(mFacebookAppId))
            {
                callback.onResult(JoypleResult.<Void>getFailResult(-500, "Facebook authorization setting error.(facebookAppId is null)"));
            }
            else
            {
                // This must exist before login runs: onActivityResult forwards results to it and
                // checkPermissionWithLogin registers the login callback on it.
                mCallbackManager = CallbackManager.Factory.create();

                FacebookSdk.setApplicationId(mFacebookAppId);
                FacebookSdk.sdkInitialize(activity, new FacebookSdk.InitializeCallback() {
                    @Override
                    public void onInitialized() {
                        // Success is reported only after the SDK signals that its initialization
                        // has finished.
                        callback.onResult(JoypleResult.<Void>getSuccessResult());
                    }
                });
            }
        }
    }

    @Override
    public void login(Activity activity, final JoypleResultCallback<Void> callback) {
        checkPermissionWithLogin(activity, new JoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                // A failed result passes straight through, keeping codes such as -501 for a
                // cancel; on success the email is fetched before the caller hears back.
                if(!result.isSuccess()) {
                    callback.onResult(result);
                }
                else {
                    getUserInfo(callback);
                }
            }
        });
    }

    @Override
    public void autoLogin(Activity activity, JoypleResultCallback<Void> callback) {
        // The flag defaults to needing permissions, so a missing token leads to the failure
        // branch.
        boolean requestPermissions = true;
        mAccessToken = AccessToken.getCurrentAccessToken();

        if (mAccessToken != null) {
            Set<String> permissions = mAccessToken.getPermissions();
            requestPermissions = isNeedPermission(permissions);
        }
        JoypleLogger.d(TAG + "facebookLogin requestPermissions:::" + requestPermissions);

        // Unlike login, a missing token or permission is not fixed by prompting: the token is
        // dropped and the caller gets -500.
        if (!requestPermissions) {
            mFacebookUserID = mAccessToken.getUserId();
            mFacebookToken = mAccessToken.getToken();
            getUserInfo(callback);
        } else {
            mAccessToken = null;
            callback.onResult(JoypleResult.<Void>getFailResult(-500,"Facebook Auto Login Failed!"));
        }
    }

    @Override
    public void expires() {
        LoginManager.getInstance().logOut();
    }

    @Override
    public String getfacebookUserID() {
        // The live token takes precedence over the cached strings, which hold the values copied at
        // login or empty strings after init.
        return mAccessToken != null ? mAccessToken.getUserId() : mFacebookUserID;
    }

    @Override
    public String getFacebookAccessToken() {
        return mAccessToken != null ? mAccessToken.getToken() : mFacebookToken;
    }

    @Override
    public String getFacebookEmail() {
        return mFacebookEmail;
    }

    @Override
    public void setIsDebugEnabled(boolean enable) {
        FacebookSdk.setIsDebugEnabled(enable);
        // The app events logging behavior follows the debug flag, so SDK output for app events is
        // turned on and off together with debug mode.
        if (enable) {
            FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        } else {
            FacebookSdk.removeLoggingBehavior(LoggingBehavior.APP_EVENTS);
        }
    }

    @Override
    public void activateApp(final Activity activity, String appId) {
        FacebookSdk.setApplicationId(appId);
        // If init has not already initialized the SDK, it is initialized here with the application
        // context.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(activity.getApplication());
        }

        // compareAndSet flips the flag only for the first caller; later calls just log and skip
        // activation.
        if (!mActiveAppCalled.compareAndSet(false, true)) {
            JoypleLogger.d(TAG + "Activite app only needs to be called once");
        } else {
            AppEventsLogger.activateApp(activity.getApplication());

            // Report the current activity's lifecycle events on the main thread
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ActivityLifecycleTracker.onActivityCreated(activity);
                    ActivityLifecycleTracker.onActivityResumed(activity);
                }
            });
        }

    }

    @Override
    public void logEventWithType(final Activity activity, final String eventName, final Double valueToSum, final Bundle parameters) {
        // parameters may be null (the overloads without a Bundle pass none); it is logged as "null".
        JoypleLogger.d(TAG + "\neventName : " + eventName + "\nvalueToSum : " +  valueToSum + "\nparameters : " + parameters);
        AppEventsLogger logger = AppEventsLogger.newLogger(activity);

        // A null valueToSum selects the overload without a value, so no value is sent with the
        // event.
        if (valueToSum == null) {
            logger.logEvent(eventName, parameters);
        } else {
            logger.logEvent(eventName, valueToSum, parameters);
        }
    }

    @Override
    public void logPurchaseWithType(final Activity activity, final BigDecimal purchaseAmount, final Currency currency, final Bundle parameters) {
        JoypleLogger.d(TAG + "\neventName : purchase" + "\npurchaseAmount : " + purchaseAmount + "\ncurrency : " + currency + "\nparameters : " + parameters);
        AppEventsLogger logger = AppEventsLogger.newLogger(activity);
        logger.logPurchase(purchaseAmount, currency, parameters);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Results that arrive before init has created the callback manager, or that come with no
        // activity, are ignored.
        if (activity != null && mCallbackManager != null) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void getUserInfo(final JoypleResultCallback<Void> callback) {
        // The Graph "me" query uses the token held in mAccessToken, so a login or autoLogin path
        // must set it first.
        GraphRequest request = GraphRequest.newMeRequest(mAccessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                if (object != null) {
                    JoypleLogger.d("facebook object : %s", object.toString());
                }

                FacebookRequestError error = response.getError();
                // Any Graph error is reported as -500 with a fixed message; the SDK's own message
                // goes only to the log.
                if(error != null) {
                    JoypleLogger.e(error.getException(), TAG + "Facebook error : %s", error.getErrorMessage());
                    callback.onResult(JoypleResult.<Void>getFailResult(-500, "Facebook authorization error."));
                }
                else {
                    // The email stays empty when the response object has no email field, which
                    // getString reports with a JSONException.
                    mFacebookEmail = "";
                    try {
                        mFacebookEmail = object.getString("email");
                    } catch (JSONException e) {
                        mFacebookEmail = "";
                    }
                    finally {
                        // The finally block makes the success callback run whether or not the
                        // email was read.
                        callback.onResult(JoypleResult.<Void>getSuccessResult());
                    }
                }
            }
        });
        Bundle parameters = new Bundle();
        // Only the id and email fields are requested from the me node.
        parameters.putString("fields", "id, email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    private void checkPermissionWithLogin(final Activity activity, final JoypleResultCallback<Void> callback) {
        boolean requestPermissions = true;
        mAccessToken = AccessToken.getCurrentAccessToken();

        if (mAccessToken != null) {
            Set<String> permissions = mAccessToken.getPermissions();
            requestPermissions = isNeedPermission(permissions);
        }
        JoypleLogger.d(TAG + "facebookLogin requestPermissions:::" + requestPermissions);

        // An existing token that already holds both permissions is reused without showing the
        // login dialog.
        if (!requestPermissions) {
            mFacebookUserID = mAccessToken.getUserId();
            mFacebookToken = mAccessToken.getToken();
            callback.onResult(JoypleResult.<Void>getSuccessResult());
        } else {
            // The old token is cleared so the getters fall back to the cached strings until the
            // new login sets a token.
            mAccessToken = null;
            LoginManager.getInstance().logInWithReadPermissions(activity, PERMISSIONS);
            // The login callback is registered right after the dialog is started. It fires only
            // when the host forwards the login activity's result to onActivityResult, which passes
            // it on to mCallbackManager.
            LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    // The new token is stored and its id and token strings are copied, so
                    // getUserInfo and the getters see this login.
                    mAccessToken = loginResult.getAccessToken();
                    mFacebookUserID = mAccessToken.getUserId();
                    mFacebookToken = mAccessToken.getToken();
                    callback.onResult(JoypleResult.<Void>getSuccessResult());
                }

                @Override
                public void onCancel() {
                    JoypleLogger.e(TAG + "Facebook User Cancel");
                    // -501 separates a user cancel from the -500 used for SDK errors.
                    callback.onResult(JoypleResult.<Void>getFailResult(-501,"User canceled log in."));
                }

                @Override
                public void onError(FacebookException error) {
                    JoypleLogger.e(error, TAG + "Facebook error : %s", error.getMessage());
                    callback.onResult(JoypleResult.<Void>getFailResult(-500, error.getMessage()));
                }
            });
        }
    }

    /**
     * The count starts at the number of required permissions, and each granted permission that
     * matches one of them subtracts one; a non-zero remainder means something is missing. Example:
     * granted {public_profile, email, user_friends} takes the count from 2 to 0, so the result is
     * false. Granted {public_profile} ends at 1, so the result is true. An empty set stays at 2.
     */
    private boolean isNeedPermission(Set<String> permissions) {
        int cnt = PERMISSIONS.size();
        Iterator<String> iter = permissions.iterator();

        while (iter.hasNext()) {
            String permission = iter.next();
            for (String item : PERMISSIONS) {
                if (permission.equals(item)) {
                    cnt--;
                    break;
                }
            }
        }
        return cnt != 0;
    }
}
