/*
 * Gives one process-wide entry point that forwards SDK calls to the manager singletons. Initialize
 * must run first: it checks the client secret, sets the log level, then initializes the log
 * collector, game info, device utilities, language data and loading UI in that order. Most setters
 * and getters are thin wrappers over GameInfoManager, and the service URL getters read from
 * JoypleServer. Two methods add their own steps: CheckUserPolicy records the EULA agreement before
 * passing the result on, and RequestJoypleServiceUrl starts follow-up requests once server info
 * arrives. The remaining calls pass their arguments straight to a policy, notice, maintenance, web
 * view or server manager.
 */
package com.galvano.platform.common;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.exception.JoypleRuntimeException;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.idp.IIdpAuthInfo;
import com.galvano.platform.common.internal.JoypleLoadingManager;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.log.LogLevel;
import com.galvano.platform.common.log.collection.JoypleLogManager;
import com.galvano.platform.common.notice.JoypleNoticeInfos;
import com.galvano.platform.common.notice.JoypleNoticeManager;
import com.galvano.platform.common.notice.maintenance.MaintenanceInfo;
import com.galvano.platform.common.notice.maintenance.MaintenanceManager;
import com.galvano.platform.common.policy.JoypleCheckUserPolicyResult;
import com.galvano.platform.common.policy.JoyplePolicyInfo;
import com.galvano.platform.common.policy.JoyplePolicyManager;
import com.galvano.platform.common.server.JoypleServer;
import com.galvano.platform.common.server.JoypleServerService;
import com.galvano.platform.common.utils.ApplicationUtils;
import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.utils.ObjectUtils;
import com.galvano.platform.common.webview.JoypleWebViewInfo;
import com.galvano.platform.common.webview.JoypleWebViewManager;

import java.util.List;

import org.json.JSONObject;

public class CommonImpl {
    private static final String TAG = JoypleUtil.GetClassTagName(CommonImpl.class);

    /**
     * The holder class is loaded on the first GetInstance call, so JVM class initialization
     * creates the single instance lazily and once.
     */
    private static final class CommonImplHolder {
        static final CommonImpl Instance = new CommonImpl();
    }

    public static CommonImpl GetInstance() {
        return CommonImplHolder.Instance;
    }

    public void Initialize(Context context, String clientSecret, int gameCode, Market market, LogLevel logLevel) {

        Log.i(TAG, "JOYPLE AOS SDK VERSION : 2.16.5");

        // An empty secret, as judged by ObjectUtils.isEmpty, throws before any manager is touched,
        // so a failed call leaves nothing partly initialized.
        if (ObjectUtils.isEmpty(clientSecret)) {
            throw new JoypleRuntimeException("Joyple Init Error! Confirm Galvano SDK client secret.");
        }

        // The log level is set before any manager below is initialized.
        JoypleLogger.setLogLevel(logLevel);
        JoypleLogManager.getInstance().initialize(context);

        // Stores the secret, game code and market; GetClientSecret, GetGameCode and GetMarket
        // later read them back from this manager.
        GameInfoManager.GetInstance().Initialize(
                context,
                clientSecret,
                gameCode,
                market
        );
        DeviceUtilsManager.getInstance().initialize(context);
        LanguageDataAdapter.getInstance().initialize();
        JoypleLoadingManager.getInstance().initialize(context);
        // Logs the chosen level together with the app's key hash from ApplicationUtils.
        JoypleLogger.i(TAG + "Joyple instance has been initialized, LogLevel:%s, hashkey:%s", logLevel, ApplicationUtils.getKeyHash(context));

    }

    /**
     * Calls the same setter Initialize uses, so the level can be changed after start-up.
     */
    public void SetLogLevel(LogLevel logLevel) {
        JoypleLogger.setLogLevel(logLevel);
    }

    public void SetJoypleLanguage(String language) {
        GameInfoManager.GetInstance().SetJoypleLanguage(language);
    }

    // 원스토어 인앱상품의 리얼 / 샌드 릴리즈 여부를 결정
    public void SetOneStoreIapReleaseMode(boolean isRelease) {
        GameInfoManager.GetInstance().SetOneStoreIapRelease(isRelease);
    }

    /**
     * Reads back the flag set by SetOneStoreIapReleaseMode from GameInfoManager.
     */
    public boolean IsOneStoreIapReleaseMode() {
        return GameInfoManager.GetInstance().IsOneStoreIapRelease();
    }

    public void SetNewPolicyUi(boolean isUse){
        GameInfoManager.GetInstance().SetNewPolicyUi(isUse);
    }

    public boolean IsEnableNewPolicyUi() {
        return GameInfoManager.GetInstance().IsEnableNewPolicyUi();
    }

    /**
     * callback is final because the anonymous listener below captures it.
     */
    public void CheckUserPolicy(Activity activity, final JoypleResultCallback<JoypleCheckUserPolicyResult> callback) {
        JoyplePolicyManager.GetInstance().CheckUserPolicy(activity, new JoypleResultCallback<JoypleCheckUserPolicyResult>() {
            @Override
            public void onResult(JoypleResult<JoypleCheckUserPolicyResult> result) {

                // The EULA flag on Joyple changes only on success; a failed check leaves the
                // earlier flag as it was.
                if (result.isSuccess()) {
                    boolean isAllowedEula = result.getContent().isAgreedRequirePolicy();
                    Joyple.getInstance().setAllowedEULA(isAllowedEula);
                }

                // Runs for both outcomes, after the flag update, so the caller's callback already
                // sees the new EULA state.
                callback.onResult(result);
            }
        });
    }

    public void RequestPolicyInfo (Activity activity, JoypleResultCallback<List<JoyplePolicyInfo>> callback) {
        JoyplePolicyManager.GetInstance().RequestPopUpPolicyInfo(activity, callback);
    }

    public void RequestPolicyUrl(Activity activity, String policyType, JoypleResultCallback<JSONObject> callback) {
        JoyplePolicyManager.GetInstance().RequestClickBarPolicyInfo(activity, policyType, callback);
    }

    public void UpdateUserPolicy(Activity activity, List<JoyplePolicyInfo> policyLists, JoypleResultCallback<Void> callback) {
        JoyplePolicyManager.GetInstance().UpdateUserPolicy(activity, policyLists, callback);
    }

    public void ShowWebview(Activity activity, boolean willSetBackground, String url, JoypleResultCallback<JoypleWebViewInfo> callback) {
        JoypleWebViewManager.getInstance().showWebView(activity, willSetBackground, url, "", callback);
    }

    public void ShowPolicyUI(Activity activity, final JoypleResultCallback<List<JoyplePolicyInfo>> callback) {
        JoyplePolicyManager.GetInstance().ShowPolicyUI(activity, callback);
    }

    /**
     * The varargs arrive as an array and are registered on the Joyple account singleton.
     */
    public void SetAuthProviders(IIdpAuthInfo... authProviders) {
        Joyple.getInstance().registerAuthProviders(authProviders);
    }

    public String GetDeviceId(Context context) {
        // These device lookups are static calls on DeviceUtilsManager, unlike the instance call
        // Initialize makes.
        return DeviceUtilsManager.getJoypleDeviceId(context);
    }

    public MaintenanceInfo GetMaintenanceInfo() {
        return MaintenanceManager.getInstance().getMaintenanceInfo();
    }

    public String GetDeviceMcc(Context context) {
        return DeviceUtilsManager.getMcc(context);
    }

    public String GetDeviceModel() {
        // Read from a static field, so no Context is needed.
        return DeviceUtilsManager.DEVICE_MODEL;
    }

    public String GetDeviceLanguage(Context context) {
        return DeviceUtilsManager.getDeviceLanguage(context);
    }

    public void CheckExistGoogleUser(final JoypleResultCallback<Boolean> callback) {
        JoypleServerService.requestExistGoogleUser(callback);
    }

    public String GetJoypleLanguage() {
        return GameInfoManager.GetInstance().GetJoypleLanguage();
    }

    /**
     * These getters return what GameInfoManager holds, which includes the values stored by
     * Initialize.
     */
    public Market GetMarket() {
        return GameInfoManager.GetInstance().GetMarket();
    }

    public int GetGameCode() {
        return GameInfoManager.GetInstance().GetGameCode();
    }

    public String GetClientSecret() {
        return GameInfoManager.GetInstance().GetClientSecret();
    }

    public boolean IsChinaBuild() {
        return GameInfoManager.GetInstance().IsChinaBuild();
    }

    /**
     * The five URL getters each read one server address from JoypleServer.
     */
    public String GetAccountServiceURL() {
        return JoypleServer.getInstance().getAccountServerUrl();
    }

    public String GetBillingServiceURL() {
        return JoypleServer.getInstance().getBillServerUrl();
    }

    public String GetConentsServiceURL() {
        return JoypleServer.getInstance().getContentServerUrl();
    }

    public String GetMessageServiceURL() {
        return JoypleServer.getInstance().getPushServerUrl();
    }

    public String GetSystemServiceURL() {
        return JoypleServer.getInstance().getCommonServerUrl();
    }

    public void SetChinaBuild(boolean useChinaBuild) {
        GameInfoManager.GetInstance().SetChinaBuild(useChinaBuild);
    }

    /**
     * The method name is spelled Eura, but it forwards to GameInfoManager.SetIgnoreEula.
     */
    public void SetIgnoreEura(boolean ignore) {
        GameInfoManager.GetInstance().SetIgnoreEula(ignore);
    }

    public void RequestJoypleServiceUrl(String branchUrl, final JoypleResultCallback<JSONObject> callback) {
        // An empty branchUrl fails at once with -500 "BRANCH_URL_NULL" and makes no server
        // request.
        if (ObjectUtils.isEmpty(branchUrl)) {
            callback.onResult(JoypleResult.getFailResult(-500, "BRANCH_URL_NULL"));
        } else {
            JoypleServerService.requestGlobalServerInfo(branchUrl, new JoypleResultCallback<JSONObject>() {
                @Override
                public void onResult(JoypleResult<JSONObject> result) {
                    if (result.isSuccess()) {
                        // Both follow-up requests are started with null callbacks, and the
                        // caller's callback below does not wait on any result from them.
                        GameInfoManager.GetInstance().RequestCrytInfo(null);
                        GameInfoManager.GetInstance().RequestIpToNation(null);
                    }

                    if (callback != null) {
                        callback.onResult(result);
                    }
                }
            });
        }
    }

    public void RequestMaintenanceInfo(Context context, JoypleResultCallback<MaintenanceInfo> callback) {
        MaintenanceManager.getInstance().requestMaintenanceInfo(context, callback);
    }

    public void ShowMaintenanceInfoByUi(Activity activity, JoypleResultCallback<Void> callback) {
        MaintenanceManager.getInstance().showMaintenanceInfoDialog(activity, true, callback);
    }

    public void RequestNoticeInfos(Activity activity, final JoypleResultCallback<JoypleNoticeInfos> callback) {
        JoypleNoticeManager.GetInstance().RequestNoticeInfos(activity, callback);
    }

    public void RequestNoticeInfosWithUserData(Activity activity, int openPage, int size, final JoypleResultCallback<JoypleNoticeInfos> callback) {
        // openPage and size are passed through unchanged to select the page and the page length of
        // the notice list.
        JoypleNoticeManager.GetInstance().RequestNoticeInfosWithUserData(activity, openPage, size, callback);
    }

    public void SetUseChineseRealNameDuplicate(boolean isEnable) {
        // Forwards the flag to GameInfoManager without further checks.
        GameInfoManager.GetInstance().SetUseChineseRealNameDuplicate(isEnable);
    }

}
