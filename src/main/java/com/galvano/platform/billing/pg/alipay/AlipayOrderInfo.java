/*
 * Builds the signed order string that buyItem passes to PayTask.payV2. Builder takes the required
 * app id, notify URL, trade number, subject and price, plus optional body, timeout and passback
 * values. The constructor replaces a non-positive timeout with 90 minutes. getOrderInfo builds the
 * parameter map once and renders it twice: URL-encoded in map order for the request, and unencoded
 * with sorted keys for the signature input. That input is signed with the private key through
 * SignUtils and appended as "sign=". Because both strings come from one map, the timestamp and
 * biz_content in the request are the same values that were signed.
 */
package com.galvano.platform.billing.pg.alipay;

import android.text.TextUtils;

import com.galvano.platform.billing.pg.alipay.util.SignUtils;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class AlipayOrderInfo {
    private static final String TAG = JoypleUtil.GetClassTagName(AlipayOrderInfo.class);

    // 商户appid
    private final String mAppId;
    // 签名算法
    private static final String SIGN_TYPE = "RSA2";
    // 请求使用的编码格式
    private static final String CHARSET = "utf-8";
    // 异步通知接收服务地址
    private final String mNoticeUrl;
    // 商户网站唯一订单号
    private final String mTradeNo;
    // 订单总金额，精确到小数点后两位
    private final double mPrice;
    // 商品的标题/交易标题/订单标题/订单关键字等
    private String mSubject;
    // 商品描述
    private String mBody;
    // 该笔订单允许的最晚付款时间（分钟）
    private int mTimeOutExpress;
    // 公用回传参数
    private String mPassBackParams;

    private static final String VERSION = "1.0";
    private static final String METHOD = "alipay.trade.app.pay";
    private static final int DEFAULT_TIME_OUT_EXPRESS = 90;
    private static final String PRODUCT_CODE = "QUICK_MSECURITY_PAY";


    private AlipayOrderInfo(Builder builder) {
        this.mAppId = builder.appId;
        this.mNoticeUrl = builder.noticeUrl;
        this.mTradeNo = builder.tradeNo;
        this.mPrice = builder.price;
        this.mSubject = builder.subject;
        this.mBody = builder.body;
        this.mTimeOutExpress = builder.timeOutExpress;
        this.mPassBackParams = builder.passBackParams;
        // A timeout of 0, which is what the Builder leaves when timeOutExpress is never set,
        // becomes 90 minutes.
        if (mTimeOutExpress <= 0) {
            mTimeOutExpress = DEFAULT_TIME_OUT_EXPRESS;
        }
    }

    /**
     * 构建支付订单参数信息
     */
    private Map<String, String> buildOrderParamMap() {
        // HashMap iteration order is unspecified, so the parameter order in the request string is
        // arbitrary. getSign sorts the keys on its own.
        Map<String, String> keyValues = new HashMap<>();
        keyValues.put("app_id", mAppId);
        keyValues.put("charset", CHARSET);
        keyValues.put("method", METHOD);
        keyValues.put("sign_type", SIGN_TYPE);
        keyValues.put("version", VERSION);
        keyValues.put("notify_url", mNoticeUrl);
        // The time is taken in the device's default time zone when the map is built.
        keyValues.put("timestamp", getTimeStamp());
        keyValues.put("biz_content", getBizContent());

        return keyValues;
    }

    /**
     *TimeStamp: yyyy-MM-dd HH:mm:ss
     */
    private String getTimeStamp() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return formatter.format(new Date());
    }

    private String getBizContent() {
        JSONObject object = new JSONObject();
        try {
            // Example: a timeout of 90 is rendered as 90m.
            object.put("timeout_express", (new StringBuilder()).append(mTimeOutExpress).append("m"));
            object.put("product_code", PRODUCT_CODE);
            object.put("out_trade_no", mTradeNo);
            object.put("subject", mSubject);
            object.put("body", mBody);
            // The price is formatted with a US locale so the decimal separator is a dot, then
            // parsed back, which drops trailing zeros. For example, 12.5 gives "12.50", then 12.5,
            // then "12.5", and 6 gives "6.0".
            object.put("total_amount", String.valueOf(Double.parseDouble(String.format(Locale.US, "%.2f", mPrice))));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }

    /**
     * 构建支付订单参数信息
     * @param keyValues 支付订单参数
     */
    private String buildOrderParam(Map<String, String> keyValues) {
        // The last pair is added outside the loop so the string has no trailing "&". The map must
        // not be empty, which holds because it always has eight entries.
        List<String> keys = new ArrayList<String>(keyValues.keySet());
        StringBuilder builder = new StringBuilder();
        for(int i = 0; i < keys.size() - 1; i++) {
            String key = keys.get(i);
            String value = keyValues.get(key);
            builder.append(buildKeyValue(key, value, true));
            builder.append("&");
        }

        String tailKey = keys.get(keys.size() - 1);
        String tailValue = keyValues.get(tailKey);
        builder.append(buildKeyValue(tailKey, tailValue, true));

        return builder.toString();
    }

    /**
     * 拼接键值对
     * @param key 键
     * @param value 值
     * @param isEncode 是否需要对value编码
     */
    private String buildKeyValue(String key, String value, boolean isEncode) {
        String keyValue = key;

        if (isEncode) {
            try {
                // URLEncoder does form encoding, so a space becomes "+" and "&" or "=" inside a
                // value cannot break the pairs apart.
                keyValue += "=" + URLEncoder.encode(value, "UTF-8");
            }catch (UnsupportedEncodingException e) {
                keyValue += "=" + value;
            }
        } else {
            keyValue += "=" + value;
        }
        return keyValue;
    }


    /**
     * 生成签名信息
     * @param keyValues 需要签名的的原始信息
     * @param privatekey 签名用私钥
     */
    private String getSign(Map<String, String> keyValues, String privatekey) {
        List<String> keys = new ArrayList<String>(keyValues.keySet());
        // Sorted order here is app_id, biz_content, charset, method, notify_url, sign_type,
        // timestamp, version. Values stay unencoded in the signed text.
        Collections.sort(keys);

        StringBuilder builder = new StringBuilder();
        for(int i = 0; i < keys.size() - 1; i++) {
            String key = keys.get(i);
            String value = keyValues.get(key);
            builder.append(buildKeyValue(key, value, false));
            builder.append("&");
        }

        String tailKey = keys.get(keys.size() - 1);
        String tailValue = keyValues.get(tailKey);
        builder.append(buildKeyValue(tailKey, tailValue, false));

        String sign = SignUtils.sign(builder.toString(), privatekey, true);
        try {
            // The signature is URL-encoded so it fits into the encoded query it is appended to.
            sign = URLEncoder.encode(sign, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return "sign="+ sign;
    }


    /**
     * 构造支付订单参数信息
     */
    public String getOrderInfo(String privatekey) {
        // buyItem turns this null into failure 4000.
        if(TextUtils.isEmpty(privatekey)) {
            JoypleLogger.e(TAG + "privatekey is empty or null!");
            return null;
        }

        // The map is built once so that both the request string and the signature use the same
        // timestamp.
        Map<String, String> map = buildOrderParamMap(); // 构造支付订单参数列表
        String orderParam = buildOrderParam(map); // 构造支付订单参数信息
        String sign = getSign(map, privatekey); // 生成签名
        String orderInfo = orderParam + "&" + sign; // 拼接订单信息
        JoypleLogger.d(TAG + "orderInfo : " + orderInfo);

        return orderInfo;

    }

    public String getAppId() {
        return mAppId;
    }

    public String getBody() {
        return mBody;
    }

    public String getNoticeUrl() {
        return mNoticeUrl;
    }

    public String getPassBackParams() {
        return mPassBackParams;
    }

    public double getPrice() {
        return mPrice;
    }

    public String getSubject() {
        return mSubject;
    }

    public int getTimeOutExpress() {
        return mTimeOutExpress;
    }

    public String getTradeNo() {
        return mTradeNo;
    }

    public static class Builder{
        private final String appId;
        private final String noticeUrl;
        // 商户网站唯一订单号
        private final String tradeNo;
        // 订单总金额
        private final double price;
        // 商品的标题/交易标题/订单标题/订单关键字等
        private String subject;

        private String body;
        private int timeOutExpress;
        private String passBackParams;

        /**
         * The argument order is subject before price, matching the call in buyItem.
         */
        public Builder(String appId, String noticeUrl, String tradeNo, String subject, double price) {
            this.appId = appId;
            this.noticeUrl = noticeUrl;
            this.tradeNo = tradeNo;
            this.subject = subject;
            this.price = price;
        }

        public Builder body(String body) {
            this.body = body;
            return this;
        }

        public AlipayOrderInfo build() {
            return new AlipayOrderInfo(this);
        }

        public Builder passBackParams(String passBackParams) {
            this.passBackParams = passBackParams;
            return this;
        }

        /**
         * A value of 0 or less is replaced with 90 by the constructor.
         */
        public Builder timeOutExpress(int timeOutExpress) {
            this.timeOutExpress = timeOutExpress;
            return this;
        }
    }
}
