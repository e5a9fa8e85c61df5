/*
 * Fetches the notice list from the common server and returns it as JoypleNoticeInfos. The request
 * carries game, device, language and market parameters, plus optional level and VIP values. An
 * encrypted uid is added when a local user has a key. The uid step can wait on an asynchronous
 * crypto-info request, so the HTTP call is made from inside its callback.
 */
package com.galvano.platform.common.notice;

import android.app.Activity;

import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.model.JoypleUser;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.internal.JoypleLoadingManager;
import com.galvano.platform.common.internal.net.JoypleServerResponseHandler;
import com.galvano.platform.common.internal.net.http.AbstractRequest;
import com.galvano.platform.common.internal.net.http.HttpMethod;
import com.galvano.platform.common.internal.net.http.JSONRequestRunner;
import com.galvano.platform.common.server.JoypleServer;
import com.galvano.platform.common.utils.CryptoInfo;
import com.galvano.platform.common.utils.CryptoUtil;
import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.utils.ObjectUtils;

import org.json.JSONObject;

public class JoypleNoticeManager {
    private final static String TAG = JoypleUtil.GetClassTagName(JoypleNoticeManager.class);

    /**
     * The holder class is initialised on the first call, so the instance is created lazily and
     * only once by the JVM's class initialisation.
     */
    public static JoypleNoticeManager GetInstance()
    {
        return JoypleNoticeHolder.INSTANCE;
    }

    private static final class JoypleNoticeHolder
    {
        public static final JoypleNoticeManager INSTANCE = new JoypleNoticeManager();
    }

    /**
     * Always continues with a success that carries the same builder. With no user, an empty key, a
     * failed crypto lookup or an encryption error, the request simply goes out without the uid
     * parameter.
     */
    private void addUid(final AbstractRequest.Builder builder, final JoypleResultCallback<AbstractRequest.Builder> callback) {
        JoypleUser user = Profile.getLocalUser();
        if (user == null || ObjectUtils.isEmpty(user.getUserKey())) {
            callback.onResult(JoypleResult.getSuccessResult(builder));
        } else {
            final String userKey = user.getUserKey();
            GameInfoManager.GetInstance().RequestCrytInfo(new JoypleResultCallback<CryptoInfo>() {
                @Override
                public void onResult(JoypleResult<CryptoInfo> result) {
                    if (result.isSuccess() ) {
                        try {
                            builder.addParameters("uid", CryptoUtil.AesEncryptWithCryptoInfo(userKey, result.getContent()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    callback.onResult(JoypleResult.getSuccessResult(builder));
                }
            });
        }
    }

    public void RequestNoticeInfos(final Activity activity, final JoypleResultCallback<JoypleNoticeInfos> callback)
    {
        // Passing -100 for both values leaves lv and vip out of the request.
        RequestNoticeInfosWithUserData(activity, -100, -100, callback);
    }

    public void RequestNoticeInfosWithUserData(final Activity activity, int lv, int vip, final JoypleResultCallback<JoypleNoticeInfos> callback)
    {
        // The path is appended directly to the common server URL as given.
        String url =  JoypleServer.getInstance().getCommonServerUrl() + "/intergrate/notice/list";

        final AbstractRequest.Builder  builder = new AbstractRequest.Builder(url)
                .method(HttpMethod.GET)
                .addParameters("clientSecret", GameInfoManager.GetInstance().GetClientSecret())
                .addParameters("gcode", GameInfoManager.GetInstance().GetGameCode())
                .addParameters("mcc", DeviceUtilsManager.getInstance().getMcc())
                .addParameters("lan", GameInfoManager.GetInstance().GetJoypleLanguage())
                .addParameters("market", GameInfoManager.GetInstance().GetMarket().GetMarketCode(false));
        // -100 leaves the value out of the request
        if (lv != -100){
            builder.addParameters("lv", lv);
        }
        if (vip != -100){
            builder.addParameters("vip", vip);
        }

        // Shown before the uid step and hidden only in the response handler, on both success and
        // failure.
        JoypleLoadingManager.getInstance().showProgress(activity);

        addUid(builder, new JoypleResultCallback<AbstractRequest.Builder>() {
            @Override
            public void onResult(JoypleResult<AbstractRequest.Builder> result) {
                // result.getContent() is the same builder passed in, now carrying uid when
                // encryption worked.
                new JSONRequestRunner(result.getContent()).call(new JoypleServerResponseHandler(TAG + "requestNoticeInfos", new JoypleResultCallback<JSONObject>() {
                    @Override
                    public void onResult(JoypleResult<JSONObject> result) {
                        JoypleLoadingManager.getInstance().hideProgress(activity);

                        // A server failure is forwarded with its code and message, and no
                        // JoypleNoticeInfos is built.
                        if(result.isSuccess() == false)
                        {
                            callback.onResult(JoypleResult.getFailResult(result.getErrorCode(), result.getErrorMessage()));
                            return;
                        }

                        JoypleNoticeInfos infos = new JoypleNoticeInfos(result.getContent());
                        callback.onResult(JoypleResult.getSuccessResult(infos));
                    }
                }));
            }
        });

    }
}
