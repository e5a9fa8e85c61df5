/*
 * Static entry points that route game calls to SDK singletons. Common passes nearly every call
 * straight to CommonImpl.GetInstance(). Auth turns the session-based login result into a
 * JoypleResult. Billing hands off to GalvanoIabService, and Message has no members. The wrapper
 * methods in Galvano call into Common, so behaviour and shared state for both layers sit in the
 * singletons, not here. Init is the only method here that hands the client secret, game code and
 * market to CommonImpl.
 */
package com.galvano.platform;

import android.app.Activity;
import android.content.Context;

import com.galvano.platform.account.AuthImpl;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.billing.GalvanoIabService;
import com.galvano.platform.common.CommonImpl;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.Market;
import com.galvano.platform.common.idp.IIdpAuthInfo;
import com.galvano.platform.common.log.LogLevel;
import com.galvano.platform.common.notice.JoypleNoticeInfos;
import com.galvano.platform.common.notice.maintenance.MaintenanceInfo;
import com.galvano.platform.common.policy.JoypleCheckUserPolicyResult;
import com.galvano.platform.common.policy.JoyplePolicyInfo;
import com.galvano.platform.common.webview.JoypleWebViewInfo;
import com.galvano.platform.push.MessageImpl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The class holds no fields; it only groups static methods into nested classes, and callers reach
 * them as Joyple.Common, Joyple.Auth and Joyple.Billing.
 */
public final class Joyple {

    /**
     * Each method passes its arguments and callback to CommonImpl unchanged. When and on which
     * thread a callback runs is therefore decided by CommonImpl, not by this class.
     */
    public static final class Common {
        /**
         * Initialization runs in the order CommonImpl, AuthImpl, then MessageImpl, and every call
         * repeats all three. The auth and push parts both need the game's Activity.
         */
        public static void Init(Activity activity, String clientSecret, int gameCode, Market market, LogLevel logLevel) {
            // Arguments go through without null or range checks, so any validation of
            // clientSecret, gameCode or market happens inside CommonImpl.
            CommonImpl.GetInstance().Initialize(activity, clientSecret, gameCode, market, logLevel);
            AuthImpl.GetInstance().Initialize(activity);
            MessageImpl.GetInstance().Initialize(activity);
        }

        public static void ShowPolicyUI(Activity activity, final JoypleResultCallback<List<JoyplePolicyInfo>> callback) {
            CommonImpl.GetInstance().ShowPolicyUI(activity, callback);
        }

        public static void RequestPolicyInfo(Activity activity, final JoypleResultCallback<List<JoyplePolicyInfo>> callback) {
            CommonImpl.GetInstance().RequestPolicyInfo(activity, callback);
        }

        /**
         * The single-policy overload wraps its argument in a new one-element list so that both
         * overloads reach the same CommonImpl.UpdateUserPolicy method. A null policyInfo becomes a
         * list holding one null entry, not an empty list.
         */
        public static void UpdateUserPolicy(Activity activity, JoyplePolicyInfo policyInfo, final JoypleResultCallback<Void> callback) {
            List<JoyplePolicyInfo> policyInfos = new ArrayList<JoyplePolicyInfo>();
            policyInfos.add(policyInfo);
            CommonImpl.GetInstance().UpdateUserPolicy(activity, policyInfos, callback);
        }

        public static void UpdateUserPolicy(Activity activity, List<JoyplePolicyInfo> policyInfos, final JoypleResultCallback<Void> callback) {
            CommonImpl.GetInstance().UpdateUserPolicy(activity, policyInfos, callback);
        }

        public static void CheckUserPolicy(Activity activity, final JoypleResultCallback<JoypleCheckUserPolicyResult> callback) {
            CommonImpl.GetInstance().CheckUserPolicy(activity, callback);
        }

        public static void RequestNoticeInfos(Activity activity, final JoypleResultCallback<JoypleNoticeInfos> callback) {
            CommonImpl.GetInstance().RequestNoticeInfos(activity, callback);
        }

        public static void RequestNoticeInfosWithUserData(Activity activity, final int userLevel, final int serverCode, final JoypleResultCallback<JoypleNoticeInfos> callback) {
            CommonImpl.GetInstance().RequestNoticeInfosWithUserData(activity, userLevel, serverCode, callback);
        }

        public static void RequestPolicyUrl(Activity activity, final String path, final JoypleResultCallback<JSONObject> callback) {
            CommonImpl.GetInstance().RequestPolicyUrl(activity, path, callback);
        }

        /**
         * This overload defaults isFullWebview to false. Galvano.showWebview without the flag
         * therefore always opens the non-full webview.
         */
        public static void ShowWebview(Activity activity, String url, final JoypleResultCallback<JoypleWebViewInfo> result) {
            ShowWebview(activity, false, url, result);
        }

        public static void ShowWebview(Activity activity, boolean isFullWebview, String url, final JoypleResultCallback<JoypleWebViewInfo> result) {
            CommonImpl.GetInstance().ShowWebview(activity, isFullWebview, url, result);
        }

        /**
         * Galvano.requestGlobalServerInfo supplies the callback here. It maps a failed result to
         * GLOBAL_ACCESS_BRANCH_FAILED with the error code and message, and a successful one to
         * GLOBAL_ACCESS_BRANCH with the JSON content.
         */
        public static void RequestJoypleServiceURL(String uid, final JoypleResultCallback<JSONObject> callback) {
            CommonImpl.GetInstance().RequestJoypleServiceUrl(uid, callback);
        }

        public static void SetChinaBuild(boolean isChinaBuild) {
            CommonImpl.GetInstance().SetChinaBuild(isChinaBuild);
        }

        public static void SetUseChineseRealNameDuplicate(boolean isCheck) {
            CommonImpl.GetInstance().SetUseChineseRealNameDuplicate(isCheck);
        }

        public static void SetNewPolicyUi(boolean newPolicyUi) {
            CommonImpl.GetInstance().SetNewPolicyUi(newPolicyUi);
        }

        public static void SetOneStoreIapReleaseMode(boolean isRelease) {
            CommonImpl.GetInstance().SetOneStoreIapReleaseMode(isRelease);
        }

        public static void SetJoypleLanguage(String language) {
            CommonImpl.GetInstance().SetJoypleLanguage(language);
        }


        /**
         * The Boolean result reaches the caller only through the callback, so nothing is returned
         * synchronously here.
         */
        public static void CheckExistGoogleUser(JoypleResultCallback<Boolean> callback) {
            CommonImpl.GetInstance().CheckExistGoogleUser(callback);
        }


        /**
         * These getters read from the same CommonImpl instance that the matching setters above
         * write to, so a value set through SetChinaBuild or SetOneStoreIapReleaseMode is what
         * IsChinaBuild or IsOneStoreIapReleaseMode consult.
         */
        public static boolean IsChinaBuild() {
            return CommonImpl.GetInstance().IsChinaBuild();
        }

        public static boolean IsEnableNewPolicyUI() {
            return CommonImpl.GetInstance().IsEnableNewPolicyUi();
        }

        public static boolean IsOneStoreIapReleaseMode() {
            return CommonImpl.GetInstance().IsOneStoreIapReleaseMode();
        }

        public static String GetJoypleLanguage() {
            return CommonImpl.GetInstance().GetJoypleLanguage();
        }


        public static String GetDeviceId(Context context) {
            return CommonImpl.GetInstance().GetDeviceId(context);
        }

        public static String GetDeviceModel() {
            return CommonImpl.GetInstance().GetDeviceModel();
        }

        public static String GetDeviceLanguage(Context context) {
            return CommonImpl.GetInstance().GetDeviceLanguage(context);
        }

        public static String GetDeviceMcc(Context context) {
            return CommonImpl.GetInstance().GetDeviceMcc(context);
        }


        public static String GetClientSecret() {
            return CommonImpl.GetInstance().GetClientSecret();
        }

        public static Market GetMarket() {
            return CommonImpl.GetInstance().GetMarket();
        }

        public static int GetGameCode() {
            return CommonImpl.GetInstance().GetGameCode();
        }


        public static String GetAccountServiceURL() {
            return CommonImpl.GetInstance().GetAccountServiceURL();
        }

        public static String GetBillingServiceURL() {
            return CommonImpl.GetInstance().GetBillingServiceURL();
        }

        public static String GetConentsServiceURL() {
            return CommonImpl.GetInstance().GetConentsServiceURL();
        }

        public static String GetMessageServiceURL() {
            return CommonImpl.GetInstance().GetMessageServiceURL();
        }

        public static String GetSystemServiceURL() {
            return CommonImpl.GetInstance().GetSystemServiceURL();
        }

        public static void SetLogLevel(LogLevel logLevel) {
            CommonImpl.GetInstance().SetLogLevel(logLevel);
        }

        public static void SetIgnoreEura(boolean set) {
            CommonImpl.GetInstance().SetIgnoreEura(set);
        }

        /**
         * Varargs are passed on as an array. Calling with no providers hands CommonImpl an empty
         * array, not null, while an explicit null argument arrives as a null array.
         */
        public static void SetAuthProviders(IIdpAuthInfo...info) {
            CommonImpl.GetInstance().SetAuthProviders(info);
        }

        public static MaintenanceInfo GetMaintenanceInfo() {
            return CommonImpl.GetInstance().GetMaintenanceInfo();
        }

        public static void RequestMaintenanceInfo(Context context, final JoypleResultCallback<MaintenanceInfo> callback) {
            CommonImpl.GetInstance().RequestMaintenanceInfo(context, callback);
        }

        public static void ShowMaintenanceInfoByUi(Activity activity, final JoypleResultCallback<Void> callback) {
            CommonImpl.GetInstance().ShowMaintenanceInfoByUi(activity, callback);
        }
    }

    /**
     * The login core class has the same simple name as this outer class, so it is written fully
     * qualified. An unqualified Joyple here would resolve to this class.
     */
    public static class Auth {
        /**
         * Logs in with the stored tokens. An OPEN session is success; any other state fails with
         * the error's code and type.
         */
        public static void Login(Activity activity, final JoypleResultCallback<Void> callback) {
            // The session callback replies with the session, its state and an optional exception,
            // and exactly one branch below maps them to a single JoypleResult.
            com.galvano.platform.account.core.Joyple.getInstance().login(activity, new JoypleSession.JoypleStatusCallback() {
                @Override
                public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {
                    // OPEN is tested first, so an exception that arrives together with an OPEN
                    // state is ignored and the login still counts as success.
                    if (state == JoypleSession.State.OPEN) {
                        callback.onResult(JoypleResult.getSuccessResult());
                    } else if (exception != null) {
                        // The failure carries the API error's code and its error type string, not
                        // a free-text message.
                        callback.onResult(JoypleResult.<Void>getFailResult(exception.getAPIError().getErrorCode(), exception.getAPIError().getErrorType()));
                    } else {
                        // This covers a non-OPEN state without an exception: the result has code
                        // -500 and the state's string form as its message. A null state gives the
                        // message "null".
                        callback.onResult(JoypleResult.<Void>getFailResult(-500, String.valueOf(state)));
                    }
                }
            });
        }
    }

    /**
     * There are no members here; push setup happens only through MessageImpl inside Common.Init.
     */
    public static class Message {
    }

    public static class Billing {
        /**
         * Common.Init never touches GalvanoIabService, so billing must be initialised by calling
         * this method separately. The callback goes to the billing service unchanged.
         */
        public static void Init(Activity activity, final JoypleResultCallback<Void> callback) {
            GalvanoIabService.getInstance().init(activity, callback);
        }
    }
}
