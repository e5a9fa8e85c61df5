/*
 * Issues two GET requests that carry the game code and device identifiers, and turns each JSON
 * response into the result the caller's callback expects. requestGlobalServerInfo has to succeed
 * first. It records the branch URL, queries that URL, and on success passes the response to
 * JoypleServer.setSevers, which fills the per-role URL table. requestExistGoogleUser then builds
 * its address from the common server URL stored that way. Both methods are static, and both route
 * the response through JoypleServerResponseHandler before translating its result.
 */
package com.galvano.platform.common.server;

import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.internal.net.JoypleServerResponseHandler;
import com.galvano.platform.common.internal.net.http.AbstractRequest;
import com.galvano.platform.common.internal.net.http.HttpMethod;
import com.galvano.platform.common.internal.net.http.JSONRequestRunner;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.galvano.platform.common.utils.JoypleUtil;

import org.json.JSONObject;

public class JoypleServerService {
    private static JoypleServerService INSTANCE = null;
    private static final String TAG = JoypleUtil.GetClassTagName(JoypleServerService.class);

    private JoypleServerService() {
    }

    protected JoypleServerService getINSTANCE() {
        if (INSTANCE == null)
            INSTANCE = new JoypleServerService();

        return INSTANCE;
    }

    /**
     * 이 기기에 Google 계정과 연동된 유저가 있는지 확인합니다.
     */
    public static void requestExistGoogleUser(final JoypleResultCallback<Boolean> callback) {
        // If the server table has not been loaded, getCommonServerUrl returns an empty string and
        // the URL is only the path.
        final String url = JoypleServer.getInstance().getCommonServerUrl() + "/user/get-google-link-user";
        AbstractRequest.Builder builder = new AbstractRequest.Builder(url)
                .method(HttpMethod.GET)
                .addParameters("gcode", GameInfoManager.GetInstance().GetGameCode())
                .addParameters("jdid", DeviceUtilsManager.getInstance().getDeviceId());

        new JSONRequestRunner(builder).call(new JoypleServerResponseHandler(TAG + "requestExistGoogleUser", new JoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> requestResult) {
                // The outcome is turned into a Boolean. A successful response means true, and
                // error code -100 is reported as a success carrying false. For example, a response
                // with error code -100 reaches the caller as getSuccessResult(false). Any other
                // error is passed on through getFailResult.
                if (!requestResult.isSuccess()) {
                    if (requestResult.getErrorCode() == -100) { // 이 경우가 false임
                        callback.onResult(JoypleResult.getSuccessResult(false));
                    }
                    else {
                        callback.onResult(JoypleResult.getFailResult(requestResult));
                    }
                }
                else {
                    callback.onResult(JoypleResult.getSuccessResult(true));
                }
            }
        }));
    }

    /**
     * Global Server Request
     */
    public static void requestGlobalServerInfo(final String branchServerUrl, final JoypleResultCallback<JSONObject> callback) {
        // The branch URL is stored before the request is sent, so getBranchUrl returns it even if
        // the request later fails.
        JoypleServer.getInstance().setBranchUrl(branchServerUrl);

        JoypleLogger.d(TAG + "Request to branch server");

        int gameCode = GameInfoManager.GetInstance().GetGameCode();
        String udid = DeviceUtilsManager.getInstance().getDeviceId();
        String mcc = DeviceUtilsManager.getInstance().getMcc();
        String defaultLang = GameInfoManager.GetInstance().GetJoypleLanguage();
        String gameVersion = GameInfoManager.GetInstance().GetGameVer();

        JoypleLogger.d(TAG + "gcode : %d, udid : %s, mcc : %s, lan : %s, game_ver : %s", gameCode, udid, mcc, defaultLang, gameVersion);

        // The parameters are read again from the same managers; the local variables above are used
        // only for the log line.
        AbstractRequest.Builder builder = new AbstractRequest.Builder(branchServerUrl)
                .method(HttpMethod.GET)
                .addParameters("gcode", GameInfoManager.GetInstance().GetGameCode())
                .addParameters("udid", DeviceUtilsManager.getInstance().getDeviceId())
                .addParameters("mcc", DeviceUtilsManager.getInstance().getMcc())
                .addParameters("lan", GameInfoManager.GetInstance().GetJoypleLanguage())
                .addParameters("game_ver", GameInfoManager.GetInstance().GetGameVer());

        new JSONRequestRunner(builder).call(new JoypleServerResponseHandler(TAG + "requestGlobalServerInfo", new JoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> callResult) {
                // On success the response JSON is stored as the server table. If storing fails,
                // the caller gets error -500 in place of the response. If it succeeds, the
                // original result, JSON included, is passed through. A failed request is forwarded
                // unchanged and leaves the server table untouched.
                if (callResult.isSuccess()) {
                    boolean isServerSaveSuccess = JoypleServer.getInstance().setSevers(callResult.getContent());
                    if (!isServerSaveSuccess)
                        callback.onResult(JoypleResult.getFailResult(-500, "JOYPLE_SERVER_JSON_PARSE_ERROR"));
                    else
                        callback.onResult(callResult);
                } else {
                    callback.onResult(callResult);
                }
            }
        }));
    }

}
