/*
 * Connects the MyCard payment SDK to the billing service interface. buyItem saves the callback,
 * item and auth code, then starts the SDK's pay activity. When that activity returns, its result
 * must be passed to handleActivityResult. That method parses the SDK's JSON result and reports
 * either a purchase or a failure through the saved callback. Sandbox or live mode is chosen once,
 * in the constructor. Item details, inventory, start-up and the external-payment calls answer at
 * once with fixed results, and several lifecycle methods have empty bodies.
 */
package com.galvano.platform.billing.pg.mycard;

import android.app.Activity;
import android.content.Intent;

import com.galvano.platform.billing.GoogleExternalPayment;
import com.galvano.platform.billing.IabInventory;
import com.galvano.platform.billing.IabPurchase;
import com.galvano.platform.billing.IabResult;
import com.galvano.platform.billing.IabSkuDetails;
import com.galvano.platform.billing.JoypleInAppItem;
import com.galvano.platform.billing.pg.IIabService;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.mycard.paymentsdk.MyCardSDK;
import tw.com.mycard.paymentsdk.baseLib.Config;

public class MyCardIabService implements IIabService {

    private static final String TAG = JoypleUtil.GetClassTagName(MyCardIabService.class);

    /**
     * buyItem sets these and handleActivityResult reads them, so they carry one purchase from the
     * launch of the pay activity to its result.
     */
    private JoypleResultCallback<IabPurchase> mPurchaseCallback = null;
    private JoypleInAppItem mJoypleInAppItem = null;
    private boolean isSandBoxMode = false;

    /**
     * handleActivityResult acts only on results with this request code and returns false for any
     * other code.
     */
    private static final int REQUEST_CODE_MYCARD_PAYMENT = 9999;

    /**
     * The auth code from the last non-null keyResponse; it is passed to the SDK pay activity and
     * copied into the purchase on success.
     */
    private String mMyCardAuthCode;

    public MyCardIabService(JSONObject marketInfo) {

        String webUrl = marketInfo.optString("weburl");

        // optString returns an empty string when weburl is missing, so the service then stays in
        // live mode; any weburl that contains dev-mycard selects the sandbox.
        if (webUrl.contains("dev-mycard")) {
            isSandBoxMode = true;
        }
    }

    @Override
    public void startIabService(JoypleResultCallback<Void> callback) {
        // No setup is needed because buyItem creates a new SDK object for each purchase.
        callback.onResult(JoypleResult.getSuccessResult());
    }

    @Override
    public void stopIabService() {
    }

    @Override
    public boolean isIabServiceInitialized() {
        // Returns true whether or not startIabService has run.
        return true;
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {

        JoypleLogger.d(TAG + "MY CARD --- handleActivityResult!!!");
        boolean handled = false;

        if (requestCode == REQUEST_CODE_MYCARD_PAYMENT) {
            if (Activity.RESULT_OK == resultCode) {
                try {
                    JSONObject data_json_object = new JSONObject(data.getStringExtra(Config.PaySDK_Result));
                    // Success needs returnCode "1" and payResult "3" together. A missing field
                    // reads as an empty string and falls into the failure branch, which reports
                    // returnMsg (empty if absent).
                    if ("1".equals(data_json_object.optString("returnCode"))
                            && "3".equals(data_json_object.optString("payResult"))) { // if result success
                        IabPurchase purchase = new IabPurchase();
                        // Builds the purchase from the SDK result plus the item and auth code
                        // saved by buyItem.
                        purchase.setMyCard(data_json_object, mJoypleInAppItem, mMyCardAuthCode);
                        mPurchaseCallback.onResult(JoypleResult.getSuccessResult(purchase));
                    } else {
                        mPurchaseCallback.onResult(JoypleResult.getFailResult(IabResult.BILLING_RESPONSE_RESULT_ERROR, data_json_object.optString("returnMsg")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Result JSON that cannot be parsed reaches the callback as failure code 4.
                    mPurchaseCallback.onResult(JoypleResult.getFailResult(4, "Json parsing Error"));
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                mPurchaseCallback.onResult(JoypleResult.getFailResult(IabResult.BILLING_RESPONSE_RESULT_USER_CANCELED, "User Canceld"));
                // 使用者按叉叉或是按下返回鍵
            }

            JoypleLogger.d("mycardsdksample onActivityResult", "End");

            // Set for every result with the MyCard request code, including result codes other than
            // OK or CANCELED, which reach no callback.
            handled = true;
        }

        return handled;
    }

    @Override
    public void requestItemDetails(boolean isSubscription, List<String> productIds, JoypleResultCallback<List<IabSkuDetails>> callback) {
        // Returns an empty list for any productIds, because this service has no item catalog to
        // query.
        callback.onResult(JoypleResult.getSuccessResult(new ArrayList<IabSkuDetails>()));
    }

    @Override
    public void requestPurchase(JoypleResultCallback<IabInventory> callback) {
        // Reports success with null content, so callers receive no stored purchases from this
        // service.
        callback.onResult(JoypleResult.getSuccessResult(null));
    }

    @Override
    public void buyItemWithExternalPayment(String productId, String userKey, String developerPayload,
                                           JoypleResultCallback<IabPurchase> callback) {
        // External payment is not offered through MyCard; both external-payment calls fail with
        // -500.
        callback.onResult(JoypleResult.getFailResult(-500, "Not Supported AP"));
    }

    @Override
    public void getExternalPaymentItems(JoypleResultCallback<List<GoogleExternalPayment>> callback) {
        callback.onResult(JoypleResult.getFailResult(-500, "Not Supported AP"));
    }

    @Override
    public void consume(IabPurchase iabPurchase, JoypleResultCallback<Void> callback) {

    }

    /**
     * The callback and item are kept in fields until handleActivityResult runs. A second call
     * before then replaces them. With a null keyResponse, the auth code from the previous call is
     * reused.
     */
    @Override
    public void buyItem(Activity activity, JoypleInAppItem joypleInAppItem,
                        JSONObject keyResponse,
                        JoypleResultCallback<IabPurchase> callback) {

        mPurchaseCallback = callback;
        mJoypleInAppItem = joypleInAppItem;

        if (keyResponse != null) {
            mMyCardAuthCode = keyResponse.optString("auth_code");
        }

        MyCardSDK myCardSDK = new MyCardSDK(activity);
        // The SDK pay activity starts from the caller's activity, and its result comes back to
        // that activity's onActivityResult, which must forward it to handleActivityResult.
        myCardSDK.StartPayActivityForResult(isSandBoxMode, mMyCardAuthCode);
    }
}
