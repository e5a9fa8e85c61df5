/*
 * Mutable purchase record that the billing flow fills through one store-specific setter:
 * setGoogle, setGooglePending, setOnStoreV5, setAlipay, setAmazon or setMyCard, or through the
 * typed constructor. Each setter maps that store's result into shared fields such as order id,
 * token, receipt and payment key. The Google and setOnStoreV5 setters also split the '#'-separated
 * developer payload into payment key, user key, login type and Kakao id. Fields start as empty
 * strings or -1, so anything a setter leaves alone keeps that default, and the getters expose the
 * result.
 */
package com.galvano.platform.billing;

import com.galvano.platform.billing.pg.alipay.PayResult;
import com.galvano.platform.common.GameInfoManager;

import org.json.JSONException;
import org.json.JSONObject;

// Represents an in-app billing purchase.
public class IabPurchase {
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String ITEM_TYPE_SUBS = "subs";
	private String mItemType;
	private String mOrderId = "";
	private String mPackageName = "";
	private String mProductId = "";
	/**
	 * -1 means not set; only the Google setters and setOnStoreV5 write a purchase time, and only
	 * the Google setters write a state.
	 */
	private long mPurchaseTime = -1;
	private int mPurchaseState = -1;
	private String mDeveloperPayload = "";
	private String mToken = "";
	private String mOriginalJson = "";
	private String mSignature = "";
    private String mReceipt = "";
	private String mPaymentKey = "";
	private String mUserKey = "";
	/**
	 * Stays -1 unless a payload with more than three '#' tokens supplies it.
	 */
	private int mLoginType = -1;
	private String mKakaoId = "";
	/**
	 * Stays 0 unless setAlipay copies it from the requesting item.
	 */
	private int mMoneyType = 0;
	private String mPrice = "";
	private boolean mIsAutoRenewing = false;
	/**
	 * Defaults to true, and setGoogle also falls back to true when "acknowledged" is absent, so
	 * only an explicit false marks a purchase as unacknowledged.
	 */
	private boolean mIsAcknowledged = true;

	public IabPurchase() {
	}

	/**
	 * Any type that does not contain "consumable" becomes a subscription: "consumable" gives inapp
	 * and "subscription" gives subs. The refresh token becomes the receipt, and the PG payload
	 * serves as both the developer payload and the payment key.
	 */
	public IabPurchase(String type, String productId, String uid, String accessToken, String refreshToken, String pgDeveloperPayload) {
		mItemType = ITEM_TYPE_INAPP;
		if (!type.contains("consumable"))
			mItemType = ITEM_TYPE_SUBS;
		mProductId = productId;
		mOrderId = uid;
		mToken = accessToken;
		mReceipt = refreshToken;
		mDeveloperPayload = pgDeveloperPayload;
		mPaymentKey = pgDeveloperPayload;
	}

	public void setGoogle(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mUserKey = "";
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		mReceipt = "";
		JSONObject o = new JSONObject(mOriginalJson);
		mOrderId = o.optString("orderId");
		mPackageName = o.optString("packageName");
		mProductId = o.optString("productId");
		mPurchaseTime = o.optLong("purchaseTime");
		mPurchaseState = o.optInt("purchaseState");
        mIsAcknowledged = o.optBoolean("acknowledged", true);
		mDeveloperPayload = o.optString("developerPayload");

		// For example, "P1#U9#gem#2#K7" sets key P1, user U9, login type 2 and Kakao id K7, while
		// "P1#U9#gem" sets only the key and user. An empty payload splits to one empty token,
		// which leaves the payment key "".
		String[] tokens = mDeveloperPayload.split("#");

		if (tokens.length > 3) {
			mPaymentKey = tokens[0];
			mUserKey = tokens[1];
			mLoginType = Integer.parseInt(tokens[3]);
			mKakaoId = tokens[4];
		} else if (tokens.length == 3) {
			mPaymentKey = tokens[0];
			mUserKey = tokens[1];
		} else {
			mPaymentKey = tokens[0];
		}
		// Prefers "token" and falls back to "purchaseToken"; an empty string results if both are
		// absent.
		mToken = o.optString("token", o.optString("purchaseToken"));

		mSignature = signature;
		mIsAutoRenewing = o.optBoolean("autoRenewing");
	}

	/**
	 * The product id is trimmed and the purchase id becomes the token. Unlike setGoogle, the
	 * payload must contain at least two tokens, because tokens[1] is read unconditionally.
	 */
	public void setOnStoreV5(String jsonPurchaseInfo) throws JSONException {
		mItemType = ITEM_TYPE_INAPP;
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(mOriginalJson);
		mPackageName = o.optString("packageName");
		mProductId = o.optString("productId").trim();
		mOrderId = o.optString("orderId");
		mToken = o.optString("purchaseId");
		mPurchaseTime = o.optLong("purchaseTime");
		mDeveloperPayload = o.optString("developerPayload");

		String[] tokens = mDeveloperPayload.split("#");
		mPaymentKey = tokens[0];
		mUserKey = tokens[1];
		if (tokens.length > 3) {
			mLoginType = Integer.parseInt(tokens[3]);
			mKakaoId = tokens[4];
		}
	}

    /**
     * Uses the same mapping as setGoogle, except that the item type is fixed to inapp, the payload
     * comes from the argument instead of the JSON, and the acknowledged flag is left unchanged.
     */
    public void setGooglePending(String jsonPurchaseInfo, String signature, String developerPayload) throws JSONException {
	    mUserKey = "";
	    this.mItemType = ITEM_TYPE_INAPP;
	    this.mOriginalJson = jsonPurchaseInfo;
	    this.mReceipt = "";
	    JSONObject o = new JSONObject(mOriginalJson);
	    this.mOrderId = o.optString("orderId");
	    this.mPackageName = o.optString("packageName");
	    this.mProductId = o.optString("productId");
	    this.mPurchaseTime = o.optLong("purchaseTime");
	    this.mPurchaseState = o.optInt("purchaseState");
	    this.mDeveloperPayload = developerPayload;

	    String[] tokens = mDeveloperPayload.split("#");

	    if (tokens.length > 3) {

	        mPaymentKey = tokens[0];
	        mUserKey = tokens[1];
	        mLoginType = Integer.parseInt(tokens[3]);
	        mKakaoId = tokens[4];

        } else if (tokens.length == 3) {
	        mPaymentKey = tokens[0];
	        mUserKey = tokens[1];
        } else {
	        mPaymentKey = tokens[0];
        }

        this.mToken = o.optString("token", o.optString("purchaseToken"));
        this.mSignature = signature;
        this.mIsAutoRenewing = o.optBoolean("autoRenewing");
    }

	/**
	 * Trade details come from the "alipay_trade_app_pay_response" object inside the result string,
	 * while the product id, money type and user key come from the item that made the request.
	 */
	public void setAlipay(PayResult payResult) throws JSONException {
		mItemType = ITEM_TYPE_INAPP;
		mOriginalJson = payResult.getResult();
		JoypleInAppItem item = payResult.getRequestItem();

		JSONObject o = new JSONObject(mOriginalJson);
		JSONObject detail = o.optJSONObject("alipay_trade_app_pay_response");
		mOrderId = detail.optString("trade_no");
		mPaymentKey = detail.optString("out_trade_no");
		mDeveloperPayload = mPaymentKey;
		mPrice = detail.optString("total_amount");
		mProductId = item.getProductId();
		mMoneyType = item.getMoneyType().getValue();
		// Joins the user key, game code and Alipay trade number; for example, U9, G1 and T123 give
		// "U9#G1#T123".
		mToken = item.getUserKey() + "#" + GameInfoManager.GetInstance().GetGameCode() + "#" + mOrderId;

		// The receipt is the response object's JSON text followed by '#' and the top-level "sign"
		// value.
		mReceipt = detail.toString() + "#" + o.optString("sign");
        mUserKey = item.getUserKey();
	}

	/**
	 * A null type stays inapp, and any value other than "CONSUMABLE" becomes subs. The payment and
	 * user keys come from the item, so package name, time and signature keep their defaults.
	 */
	public void setAmazon(String type, String jsonPurchaseInfo, String orderId, String sku, String accessToken, String
			refreshToken, JoypleInAppItem item) {
		mOriginalJson = jsonPurchaseInfo;
		mItemType = ITEM_TYPE_INAPP;
		if (type != null && !type.equals("CONSUMABLE"))
			mItemType = ITEM_TYPE_SUBS;
		mOrderId = orderId;
		mProductId = sku;
		mToken = accessToken;
		mReceipt = refreshToken;
		mPaymentKey = item.getPaymentKey();
        mUserKey = item.getUserKey();
	}
	/**
	 * An empty item type makes isSubscription false. The "facTradeSeq" value is used as both the
	 * developer payload and the payment key, and the receipt is the payment type followed by '#'.
	 */
	public void setMyCard(JSONObject myCardResultJson, JoypleInAppItem item, String newAccessToken) {
		mItemType = "";
		mProductId = item.getProductId();
        mUserKey = item.getUserKey();
		mOriginalJson = myCardResultJson.toString();
		mOrderId = myCardResultJson.optString("myCardTradeNO");
		mDeveloperPayload = myCardResultJson.optString("facTradeSeq");
		mPaymentKey = mDeveloperPayload;
		mToken = newAccessToken;
		mReceipt = myCardResultJson.optString("paymentType") + "#";
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getItemType() {
		return mItemType;
	}

	public String getKakaoId() {
		return mKakaoId;
	}

	public int getLoginType() {
		return mLoginType;
	}

	// Returns the order ID of this purchase.
	public String getOrderId() {
		return mOrderId;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	// Returns the package name of the application that made this purchase.
	public String getPackageName() {
		return mPackageName;
	}

	public String getPaymentKey() { return mPaymentKey; }

	// Returns the product ID for the purchase.
	public String getProductId() {
		return mProductId;
	}

	/*
	  Returns the time the product was purchased, in milliseconds
	  since the epoch (Jan 1, 1970).
	*/
	public long getPurchaseTime() {
		return mPurchaseTime;
	}

	/*
	  Returns the purchase state of the order.
	*/
	public int getPurchaseState() {
		return mPurchaseState;
	}

	/*
	  Returns a token that identifies the purchase.
	*/
	public String getToken() {
		return mToken;
	}

    public String getUserKey() { return mUserKey; }

	/*
	  @return the signature of the purchase data.
    */
	public String getSignature() {
		return mSignature;
	}

	/*
	  @return the receipt data of the purchase
    */
	public String getReceipt() {
		return mReceipt;
	}

    public String getPrice () {
        return mPrice;
    }

    public int getMoneyType () {
        return mMoneyType;
    }

	public boolean isAutoRenewing () {
		return mIsAutoRenewing;
	}

	public boolean isAcknowledged(){
        return mIsAcknowledged;
    }

	public void setPaymentKey(String pgPurchaseKey){
        mPaymentKey = pgPurchaseKey;
    }

	public void setCustomOrderId(String orderId) {
		mOrderId = orderId;
	}

	public void setUserKey(String userKey) { mUserKey = userKey; }

	/**
	 * Returns false for a null type, which is the case after the no-argument constructor until a
	 * setter runs.
	 */
	public boolean isSubscription() {
		return mItemType != null && mItemType.equals(ITEM_TYPE_SUBS);
	}

	@Override
	public String toString() {
		return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
	}
}
