/*
 * Carries one Alipay payment outcome from the worker thread to the main-thread handler. It keeps
 * the parsed status code, the result and memo strings, the requested item and the caller's
 * callback. isSuccess compares the status with IabResult.ALIPAY_PURCHASE_SUCCESS.
 */
package com.galvano.platform.billing.pg.alipay;

import com.galvano.platform.billing.IabPurchase;
import com.galvano.platform.billing.IabResult;
import com.galvano.platform.billing.JoypleInAppItem;
import com.galvano.platform.common.JoypleResultCallback;

import java.util.Map;

public class PayResult {

    // 返回码
    private int mResultStatus;
    // 同步返回需要验证的信息
    private String mResult;
    // 错误原因
    private String mMemo;
    // 구입 요청한 Item
    private JoypleInAppItem mRequestItem;
    // 구매 결과 콜백
    private JoypleResultCallback<IabPurchase> mPurchaseCallback;

    public PayResult(JoypleInAppItem requestItem, Map<String,String> rawResult, JoypleResultCallback<IabPurchase> callback) {
        // When the map is null, every field stays at its default: status 0 and a null callback.
        // The handler then reports nothing to the caller.
        if(rawResult == null) {
            return;
        }
        mPurchaseCallback = callback;
        mRequestItem = requestItem;
        // resultStatus must be a numeric string; otherwise Integer.valueOf throws on the worker
        // thread.
        mResultStatus = Integer.valueOf(rawResult.get("resultStatus"));

        mResult = rawResult.get("result");
        mMemo = rawResult.get("memo");
    }

    public String getMemo() {
        return mMemo;
    }

    public JoypleResultCallback<IabPurchase> getPurchaseCallback() {
        return mPurchaseCallback;
    }

    public JoypleInAppItem getRequestItem() {
        return mRequestItem;
    }

    public String getResult() {
        return mResult;
    }

    public int getResultStatus() {
        return mResultStatus;
    }

    public boolean isSuccess() {
        return mResultStatus == IabResult.ALIPAY_PURCHASE_SUCCESS;
    }

    @Override
    public String toString() {
        // Example: resultStatus={6001};memo={...};result={... }.
        return "resultStatus={"+mResultStatus+"};memo={"+mMemo+"};result={"+mResult+" }";
    }
}
