/*
 * Stand-in for the Alipay SDK's com.alipay.sdk.app.PayTask, together with the Alipay side it pays
 * through: the trades paid so far, kept in memory for the whole process (one list per
 * environment, online and sandbox).
 *
 * payV2 blocks while the cashier is shown and answers with the result map {resultStatus, result,
 * memo}. The buyer cancels (6001) unless a test has called payNextOrder(); an order string
 * without app_id, biz_content or sign is refused (4000). A paid order gives 9000 and a result
 * JSON {"alipay_trade_app_pay_response":{..},"sign":..,"sign_type":"RSA2"} signed with a key made
 * for this process.
 */
package com.alipay.sdk.app;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Base64;

import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PayTask {
    private static final String VERSION = "15.8.11";

    private static final Object sLock = new Object();
    private static final List<JSONObject> sOnlineTrades = new ArrayList<>();
    private static final List<JSONObject> sSandboxTrades = new ArrayList<>();
    private static boolean sPayNext;
    private static int sTradeCount;
    private static KeyPair sSigningKey;

    private final Activity mActivity;

    public PayTask(Activity activity) {
        mActivity = activity;
    }

    public String getVersion() {
        return VERSION;
    }

    /**
     * @param orderInfo signed order string, key=value pairs joined with '&', values URL-encoded
     * @param showLoading whether the loading spinner is shown meanwhile
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        // The activity and showLoading are never used. No cashier or spinner appears, and the call
        // returns at once, unlike the SDK, which opens the Alipay cashier over the activity.
        Map<String, String> order = parseOrder(orderInfo);
        JSONObject bizContent = null;
        try {
            bizContent = new JSONObject(order.get("biz_content"));
        } catch (Exception e) {
            // refused below
        }

        // The sign value is only checked for presence and is never verified against the order,
        // while Alipay's servers refuse an order whose signature does not verify.
        if (TextUtils.isEmpty(order.get("app_id")) || TextUtils.isEmpty(order.get("sign")) || bizContent == null) {
            return result("4000", "", "订单支付失败");
        }

        synchronized (sLock) {
            if (!sPayNext) {
                return result("6001", "", "用户中途取消");
            }
            sPayNext = false;

            try {
                sTradeCount++;
                String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
                JSONObject response = new JSONObject();
                response.put("code", "10000");
                response.put("msg", "Success");
                response.put("app_id", order.get("app_id"));
                response.put("auth_app_id", order.get("app_id"));
                response.put("charset", order.get("charset"));
                response.put("timestamp", timestamp);
                response.put("out_trade_no", bizContent.optString("out_trade_no"));
                response.put("total_amount", bizContent.optString("total_amount"));
                response.put("trade_no", new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date())
                        + String.format(Locale.US, "22001%015d", sTradeCount));
                (EnvUtils.isSandBox() ? sSandboxTrades : sOnlineTrades).add(response);

                JSONObject result = new JSONObject();
                result.put("alipay_trade_app_pay_response", response);
                // The key is made in this process, so unlike a real result, this signature does
                // not verify with Alipay's public key.
                result.put("sign", sign(response.toString()));
                result.put("sign_type", "RSA2");
                return result("9000", result.toString(), "");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // ---- Alipay's side, driven by tests ----

    /**
     * The buyer pays the next order.
     */
    public static void payNextOrder() {
        synchronized (sLock) {
            sPayNext = true;
        }
    }

    /**
     * Forgets the trades and the next answer.
     */
    public static void reset() {
        synchronized (sLock) {
            sOnlineTrades.clear();
            sSandboxTrades.clear();
            sPayNext = false;
        }
    }

    private static Map<String, String> parseOrder(String orderInfo) {
        Map<String, String> order = new HashMap<>();
        if (orderInfo == null) {
            return order;
        }
        for (String pair : orderInfo.split("&")) {
            int index = pair.indexOf('=');
            if (index <= 0) {
                continue;
            }
            try {
                order.put(pair.substring(0, index), URLDecoder.decode(pair.substring(index + 1), "UTF-8"));
            } catch (Exception e) {
                order.put(pair.substring(0, index), pair.substring(index + 1));
            }
        }
        return order;
    }

    private static Map<String, String> result(String resultStatus, String result, String memo) {
        Map<String, String> map = new HashMap<>();
        map.put("resultStatus", resultStatus);
        map.put("result", result);
        map.put("memo", memo);
        return map;
    }

    /**
     * SHA256withRSA, Base64, with a key made for this process.
     */
    private static String sign(String content) {
        try {
            if (sSigningKey == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                sSigningKey = generator.generateKeyPair();
            }
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(sSigningKey.getPrivate());
            signature.update(content.getBytes("UTF-8"));
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
