/*
 * Connects the billing service interface to the Alipay SDK. The constructor reads the config and
 * decrypts the app id and private key with the client secret. startIabService must be called
 * before buyItem, because it creates the main-looper Handler that buyItem's worker thread posts
 * to. buyItem builds a signed order string with AlipayOrderInfo and runs PayTask.payV2 off the
 * main thread. It wraps the raw result map, the item and the callback in a PayResult, and the
 * handler turns that into a success or failure result on the main thread. Store-style calls such
 * as item details, inventory, consume and external payment get empty, null or fixed failure
 * answers, or do nothing.
 */
package com.galvano.platform.billing.pg.alipay;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;
import com.galvano.platform.billing.GoogleExternalPayment;
import com.galvano.platform.billing.IabInventory;
import com.galvano.platform.billing.IabPurchase;
import com.galvano.platform.billing.IabSkuDetails;
import com.galvano.platform.billing.JoypleInAppItem;
import com.galvano.platform.billing.pg.IIabService;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.CryptoUtil;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AlipayIabService implements IIabService {
    private static final String TAG = JoypleUtil.GetClassTagName(AlipayIabService.class);

    private Activity mActivity = null;
    private int mInAppMode;
    private String mCallbackUrl;
    private String mAppId;
    private String mPrivateKey;

    private Handler mHandler = null;

    public AlipayIabService(Activity activity, JSONObject config) {
        this.mActivity = activity;

        // A service_status of 1 makes startIabService switch the SDK to sandbox. Any other value
        // leaves the SDK environment as it is.
        this.mInAppMode = config.optInt("service_status");
        this.mCallbackUrl = config.optString("callbackurl");
        this.mAppId = config.optString("appid");
        this.mPrivateKey = config.optString("appsecret");

        // If deCrypt throws, the field being assigned keeps the raw config value read above. If
        // the app id decrypts but the key does not, only the key stays raw.
        try {
            this.mAppId = CryptoUtil.deCrypt(mAppId, GameInfoManager.GetInstance().GetClientSecret());
            this.mPrivateKey = CryptoUtil.deCrypt(mPrivateKey, GameInfoManager.GetInstance().GetClientSecret());
        } catch (Exception e) {
            JoypleLogger.d(TAG + "exception: " + e);
        }

        JoypleLogger.d(TAG + "mAppId : " + this.mAppId);
        // Only whether the key is present is logged, never its value.
        JoypleLogger.d(TAG + "mPrivateKey : " + (TextUtils.isEmpty(this.mPrivateKey) ? "empty" : "set"));
        JoypleLogger.d(TAG + "mCallbackUrl : " + this.mCallbackUrl);
    }

    @Override
    public void startIabService(JoypleResultCallback<Void> callback) {
        if (this.mInAppMode == 1) {
            JoypleLogger.d(TAG + "Alipay SandBox Mode");
            EnvUtils.setEnv(EnvUtils.EnvEnum.SANDBOX);
        }

        // Posting to the main looper means callbacks run on the UI thread even though payV2 runs
        // on its own thread. The handler's existence is also what isIabServiceInitialized reports.
        this.mHandler = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                // Every message comes from buyItem, so msg.obj is always a PayResult.
                PayResult resultInfo = (PayResult)msg.obj;
                JoypleLogger.d(TAG + "resultInfo : " + resultInfo.toString());

                // Success means the Alipay status equals IabResult.ALIPAY_PURCHASE_SUCCESS. A
                // JSONException from setAlipay is only printed.
                if (resultInfo.isSuccess()) {
                    try {
                        final IabPurchase purchase = new IabPurchase();
                        purchase.setAlipay(resultInfo);

                        if (resultInfo.getPurchaseCallback() != null) {
                            resultInfo.getPurchaseCallback().onResult(JoypleResult.getSuccessResult(purchase));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (resultInfo.getPurchaseCallback() != null) {
                        // Failures pass through Alipay's own status code and memo text.
                        resultInfo.getPurchaseCallback().onResult(JoypleResult.getFailResult(resultInfo.getResultStatus(), resultInfo.getMemo()));
                    }
                }
            }
        };
        // Start-up reports success synchronously, as soon as the handler exists.
        callback.onResult(JoypleResult.getSuccessResult());
    }

    @Override
    public void stopIabService() {

    }

    @Override
    public void requestItemDetails(boolean isSubscription, List<String> productIds, JoypleResultCallback<List<IabSkuDetails>> callback) {
        // Alipay의 경우 스토어 아이템 목록이 없으므로 빈 결과를 리턴한다.
        callback.onResult(JoypleResult.getSuccessResult(new ArrayList()));
    }

    @Override
    public void requestPurchase(JoypleResultCallback<IabInventory> callback) {
        // Alipay의 경우 IabInventory가 없으므로 null을 리턴한다.
        callback.onResult(JoypleResult.getSuccessResult(null));
    }

    @Override
    public void buyItem(Activity activity, final JoypleInAppItem item, JSONObject serverPayload, final JoypleResultCallback<IabPurchase> callback) {
        // The item's payment key becomes the merchant trade number, its name the subject and its
        // price the amount.
        AlipayOrderInfo orderInfo = new AlipayOrderInfo.Builder(this.mAppId, this.mCallbackUrl, item.getPaymentKey(), item.getName(), item.getPrice()).build();

        final String sendOrderInfo = orderInfo.getOrderInfo(this.mPrivateKey);

        // getOrderInfo returns null only for an empty private key. That case is reported at once
        // as failure 4000, and no thread is started.
        if(TextUtils.isEmpty(sendOrderInfo)){
            callback.onResult(JoypleResult.getFailResult(4000,"privateKey is null or empty"));
        } else{
            Runnable payRunnable = new Runnable() {
                @Override
                public void run() {
                    // The Activity stored by the constructor is used here, not the one passed to
                    // buyItem.
                    PayTask alipay = new PayTask(mActivity);
                    Map<String,String> result = alipay.payV2(sendOrderInfo,true);
                    JoypleLogger.d(TAG + "version : " + alipay.getVersion());

                    Message msg = new Message();
                    msg.obj = new PayResult(item, result,callback);

                    // mHandler is set only by startIabService, so that call must come first.
                    mHandler.sendMessage(msg);
                }
            };
            // 必须异步调用
            Thread payThread = new Thread(payRunnable);
            payThread.start();
        }
    }

    @Override
    public void consume(IabPurchase purchase, JoypleResultCallback<Void> callback) {
        // Alipay의 경우 컨슘 처리를 하지 않는다.
    }

    @Override
    public void onResume() {
        // Alipay의 경우엔 아무 일도 하지 않는다.
    }

    @Override
    public void onPause() {
        // Alipay의 경우엔 아무 일도 하지 않는다.
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Alipay의 경우엔 아무 일도 하지 않는다.
        return false;
    }

    @Override
    public void buyItemWithExternalPayment(String productId, String userKey, String developerPayload, final JoypleResultCallback<IabPurchase> callback) {
        // Alipay의 경우엔 외부결제를 지원하지 않으므로 에러를 반환한다.
        callback.onResult(JoypleResult.getFailResult(-500, "Not Supported AP"));
    }

    @Override
    public void getExternalPaymentItems(JoypleResultCallback<List<GoogleExternalPayment>> callback) {
        // Alipay의 경우엔 외부결제를 지원하지 않으므로 에러를 반환한다.
        callback.onResult(JoypleResult.getFailResult(-500, "Not Supported AP"));
    }

    /**
     * True once startIabService has created the handler.
     */
    @Override
    public boolean isIabServiceInitialized() {
        return this.mHandler != null;
    }
}
