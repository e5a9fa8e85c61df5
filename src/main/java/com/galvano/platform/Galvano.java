package com.galvano.platform;

import android.app.Activity;
import android.content.Context;

import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.GalvanoEvent;
import com.galvano.platform.common.GalvanoEventReceiver;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.Market;
import com.galvano.platform.common.log.LogLevel;
import com.galvano.platform.common.notice.JoypleNoticeInfos;
import com.galvano.platform.common.notice.maintenance.MaintenanceInfo;
import com.galvano.platform.common.policy.JoypleCheckUserPolicyResult;
import com.galvano.platform.common.policy.JoyplePolicyInfo;
import com.galvano.platform.common.webview.JoypleWebViewInfo;

import java.util.List;

import org.json.JSONObject;

/**
 * Static entry points plus one shared instance. Every method only forwards to Joyple.Common or
 * GameInfoManager, and this class keeps no state of its own.
 */
@Deprecated
public class Galvano {
    private static final String TAG = "[Galvano] ";
    /**
     * The holder class is initialized on the first getInstance() call, which the JVM makes
     * thread-safe, so getInstance() always returns the same instance.
     */
    private static class GalvanoHolder {
        public static final Galvano INSTANCE = new Galvano();
    }

    /**
     * SDK 단일 객체 반환.
     */
    public static Galvano getInstance() {
        return GalvanoHolder.INSTANCE;
    }

    /**
     * SDK 초기화. 게임 정보와 로그 레벨 설정.
     * @param activity
     * @param clientSecret
     * @param gameCode
     * @param market
     * @param logLevel
     */
    public static void configureWithGlobalGameInfo(Activity activity, String clientSecret, int gameCode, Market market, LogLevel logLevel) {
        Joyple.Common.Init(activity, clientSecret, gameCode, market, logLevel);
    }

    /**
     * ClientSecret 요청
     * @return String
     */
    public static String getClientSecret() {
        return Joyple.Common.GetClientSecret();
    }

    /**
     * GameCode 요청
     * @return int
     */
    public static int getGameCode() {
        return Joyple.Common.GetGameCode();
    }

    /**
     * Market 리턴
     * @return Market
     */
    public static Market getMarket() {
        return Joyple.Common.GetMarket();
    }

    /**
     * Market Code 요청
     * @return int
     */
    public static int getMarketCode() {
        return Joyple.Common.GetMarket().GetMarketCode(true);
    }

    /**
     * 정책 URL 요청. 결과는 callback으로 전달.
     * @param context
     * @param path
     * @param callback
     */
    public static void getPolicyURL(Activity context, String path, final JoypleResultCallback<JSONObject> callback) {
        Joyple.Common.RequestPolicyUrl(context, path, callback);
    }

    /**
     * 메인 Context 리턴
     * @return Context
     */
    public static Context getStaticContext() {
        // Reads from GameInfoManager directly, not through Joyple.Common.
        return GameInfoManager.GetInstance().GetMainContext();
    }

    /**
     * 전역 서버 분기 URL 얻기
     * @param uid uid 값
     * @param eventReceiver 결과 이벤트 수신
     */

    public static void requestGlobalServerInfo(String uid, final GalvanoEventReceiver eventReceiver) {
        // Maps the callback onto receiver events. Failure gives GLOBAL_ACCESS_BRANCH_FAILED with
        // the error code and message, and success gives GLOBAL_ACCESS_BRANCH with the JSON
        // content. The receiver is touched only when the result arrives, so a null receiver fails
        // then, not at this call.
        Joyple.Common.RequestJoypleServiceURL(uid, new JoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> result) {
                if(!result.isSuccess()) {
                    eventReceiver.onFailedEvent(GalvanoEvent.GLOBAL_ACCESS_BRANCH_FAILED, result.getErrorCode(), result.getErrorMessage());
                } else {
                    eventReceiver.onSuccessEvent(GalvanoEvent.GLOBAL_ACCESS_BRANCH, result.getContent());
                }
            }
        });
    }

    /**
     * 로그 레벨 설정.
     * @param logLevel
     */
    public static void setLogLevel(LogLevel logLevel) {
        Joyple.Common.SetLogLevel(logLevel);
    }

    /**
     * WebView 호출
     * @param context
     * @param url
     * @param result
     */
    public static void showWebview(Activity context, String url, JoypleResultCallback<JoypleWebViewInfo> result) {
        // Opens the non-full webview, because Joyple forwards this overload with isFullWebview set
        // to false.
        Joyple.Common.ShowWebview(context, url, result);
    }

    /**
     * WebView 호출
     * @param context
     * @param isFullWebview
     * @param url
     * @param result
     */
    public static void showWebview(Activity context, boolean isFullWebview, String url, JoypleResultCallback<JoypleWebViewInfo> result) {
        Joyple.Common.ShowWebview(context, isFullWebview, url, result);
    }

    /**
     * 구글 계정이 존재하는지 체크한다.
     *
     * @param callback 체크 결과 반환
     */
    public void checkExistGoogleUser(JoypleResultCallback<Boolean> callback) {
        // Instance methods from here on need getInstance(), though none of them uses instance
        // state.
        Joyple.Common.CheckExistGoogleUser(callback);
    }

    /**
     * 유저 정책 동의 상태를 확인합니다.
     *
     * @param activity
     * @param callback
     */
    public void checkUserPolicy(Activity activity, JoypleResultCallback<JoypleCheckUserPolicyResult> callback) {
        Joyple.Common.CheckUserPolicy(activity, callback);
    }

    /**
     * 설정된 언어 값 반환
     * @return 언어 값
     */
    public String getJoypleLanguage() {
        return Joyple.Common.GetJoypleLanguage();
    }

    /**
     * 설정된 Kakao Player Id 리턴
     * @return Player Id
     */
    public String getKakaoPlayerId() {
        // Stored in and read from GameInfoManager, the same place setKakaoPlayerId writes to.
        return GameInfoManager.GetInstance().GetKakaoPlayerId();
    }

    /**
     *  게임서비스 점검정보 반환
     *  @return MaintenanceInfo
     */
    public MaintenanceInfo getMaintenanceInfo() {
        return Joyple.Common.GetMaintenanceInfo();
    }

    /**
     * 중국 빌드 유무 체크
     * @return: 중국빌드인경우 true, 글로벌빌드인경우 false
     */
    public boolean isChinaBuild() {
        return Joyple.Common.IsChinaBuild();
    }

    /**
     * OneStore IAP Release 모드 여부 반환
     * @return: Release 모드 여부
     */
    public boolean isOneStoreIapReleaseMode() {
        return Joyple.Common.IsOneStoreIapReleaseMode();
    }

    /**
     *  게임서비스 점검정보 요청
     *  @param context
     *  @param callback 점검 정보를 전달받을 콜백
     */
    public void requestMaintenanceInfo(Context context, JoypleResultCallback<MaintenanceInfo> callback) {
        Joyple.Common.RequestMaintenanceInfo(context, callback);
    }

    /**
     * 공지 정보를 요청.
     * @param context
     * @param callback
     */
    public void requestNoticeInfos(Activity context, final JoypleResultCallback<JoypleNoticeInfos> callback) {
        Joyple.Common.RequestNoticeInfos(context, callback);
    }

    /**
     * 유저정보 기반에 의한 공지 정보 요청 (레벨, 서버코드)
     * @param context 액티비티
     * @param userLevel 유저 레벨
     * @param serverCode 유저 서버 코드
     * @param callback 요청 처리 후 async callback
     */
    public void requestNoticeInfosWithUserData(Activity context, int userLevel, int serverCode, final JoypleResultCallback<JoypleNoticeInfos> callback) {
        Joyple.Common.RequestNoticeInfosWithUserData(context, userLevel, serverCode, callback);
    }

    /**
     * 유저 개인정보/약관 수신동의 정보를 조회합니다.
     * @param activity
     * @param callback
     */
    public void requestPolicyInfo(Activity activity, final com.galvano.platform.common.JoypleResultCallback<List<JoyplePolicyInfo>>  callback) {
        Joyple.Common.RequestPolicyInfo(activity, callback);
    }

    /**
     * 중국 빌드 설정값 전달. 중국빌드인 경우 true, 글로벌빌드인 경우 false
     * @param isChinaBuild 중국빌드 여부
     */
    public void setChinaBuild(boolean isChinaBuild) {
        Joyple.Common.SetChinaBuild(isChinaBuild);
    }

    /**
     * OneStore IAP Release 모드 설정
     * @param isrelease Release 모드 여부
     */
    public void setIsOneStoreIapReleaseMode(boolean isrelease) {
        Joyple.Common.SetOneStoreIapReleaseMode(isrelease);
    }

    /**
     * 사용할 언어 값 설정
     * @param language 언어 값
     */
    public void setJoypleLanguage(String language) {
        Joyple.Common.SetJoypleLanguage(language);
    }

    /**
     * 카카오에서 사용할 Player Id를 전달.
     * @param playerId Player Id 전달
     */
    public void setKakaoPlayerId(String playerId) {
        GameInfoManager.GetInstance().SetKakaoPlayerId(playerId);
    }

    /**
     * 개인정보정책 New ui 사용 여부 설정
     * @param newPolicyUi New ui 사용 여부
     */
    public void setNewPolicyUI(boolean newPolicyUi) {
        Joyple.Common.SetNewPolicyUi(newPolicyUi);
    }

    /**
     * 중국 실명인증 중복 검사 사용 여부 설정.
     * @param isUse
     */
    public void setUseChineseRealNameDuplicate(boolean isUse) {
        Joyple.Common.SetUseChineseRealNameDuplicate(isUse);
    }

    /**
     *  게임서비스 점검정보를 팝업으로 표시
     *  @param context
     *  @param callback 표시 결과 콜백
     */
    public void showMaintenanceInfoByUI(Activity context, JoypleResultCallback<Void> callback) {
        Joyple.Common.ShowMaintenanceInfoByUi(context, callback);
    }

    /**
     * 유저 개인정보/약관 수신동의 정보를 ui 팝업으로 확인합니다.
     * @param activity
     * @param callback
     */
    public void showPolicyUI(Activity activity, final com.galvano.platform.common.JoypleResultCallback<List<JoyplePolicyInfo>>  callback) {
        Joyple.Common.ShowPolicyUI(activity, callback);
    }

    /**
     * 유저 개인정보/약관 수신동의 정보를 수정합니다.
     * @param activity
     * @param policyInfo
     * @param callback
     */
    public void updateUserPolicy(Activity activity, JoyplePolicyInfo policyInfo, final com.galvano.platform.common.JoypleResultCallback<Void>  callback) {
        // The single policy is wrapped in a one-element list, so both overloads reach the same
        // CommonImpl call. A null policyInfo becomes a list holding null, not an empty list.
        Joyple.Common.UpdateUserPolicy(activity, policyInfo, callback);
    }

    /**
     * 유저 개인정보/약관 수신동의 정보를 수정합니다.
     * @param activity
     * @param policyInfos
     * @param callback
     */
    public void updateUserPolicy(Activity activity, List<JoyplePolicyInfo> policyInfos, final com.galvano.platform.common.JoypleResultCallback<Void>  callback) {
        Joyple.Common.UpdateUserPolicy(activity, policyInfos, callback);
    }
}
