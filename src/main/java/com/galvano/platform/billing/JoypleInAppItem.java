/*
 * Holds one purchasable item for the billing flow, with a separate subclass for each market. The
 * three static factories pick the subclass from the market in GameInfoManager at call time, and
 * unknown markets fall back to the Google one. An item can be built from given values, from a
 * stored JSON object or from a store purchase. getInfoWithJson writes the same keys the JSON
 * constructor reads, so an item can be saved and rebuilt. Subclasses supply the creation check,
 * the money type, the PG developer payload and the extra JSON that toExtraJSONString adds to a
 * token request.
 */
package com.galvano.platform.billing;

import android.text.TextUtils;

import com.galvano.platform.common.GameInfoManager;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JoypleInAppItem {
  /**
   * Keys that subclasses use in their extra JSON; the JSON constructor also reads the id, name and
   * price keys back.
   */
  static final String INAPP_DEVELOP_PAYLOAD = "developer_payload";
  static final String INAPP_ITEM_ID = "product_id";
  static final String INAPP_ITEM_NAME = "product_name";
  static final String INAPP_ITEM_PRICE = "product_price";
  static final String INAPP_ITEM_MONEY_TYPE = "money_type";
  private String mItemType;
  private String mUserKey;
  private String mPaymentKey;
  private String mProductId;
  private String mName;
  private int mPrice;
  private String mGameDeveloperPayload;
  /**
   * Payload the server gave the item; only the JSON constructor sets it, and subclasses may prefer
   * it to building their own.
   */
  protected String mPgDeveloperPayload;

  protected JoypleInAppItem(String userKey, String itemType, String productId, String name, int price, String gameDeveloperPayload) {
    mUserKey = userKey;
    mProductId = productId;
    mName = name;
    mPrice = price;
    mItemType = itemType;
    mGameDeveloperPayload = gameDeveloperPayload;
  }

  /**
   * Builds an item from a store purchase; the name and game payload are empty and no payment key
   * is set.
   */
  protected JoypleInAppItem(IabPurchase iabPurchase) {
    mUserKey = iabPurchase.getUserKey();
    mProductId = iabPurchase.getProductId();
    mName = "";

    // The price must be a whole-number string: "1200" gives 1200, while "1.99" or null fails to
    // parse and gives 0.
    try {
      mPrice = Integer.parseInt(iabPurchase.getPrice());
    } catch (NumberFormatException nfe) {
      mPrice = 0;
    }

    mItemType = iabPurchase.getItemType();
    mGameDeveloperPayload = "";
  }

  /**
   * Reads the keys that getInfoWithJson writes; through the opt methods, missing keys give empty
   * strings and a price of 0.
   */
  protected JoypleInAppItem(JSONObject jsonObj) {
    mUserKey = jsonObj.optString("user_key");
    mPaymentKey = jsonObj.optString("payment_key");
    mProductId = jsonObj.optString(INAPP_ITEM_ID);
    mName = jsonObj.optString(INAPP_ITEM_NAME);
    mPrice = jsonObj.optInt(INAPP_ITEM_PRICE);
    mItemType = jsonObj.optString("item_type");
    mGameDeveloperPayload = jsonObj.optString("joyple_developer_payload");
    mPgDeveloperPayload = jsonObj.optString("pg_developer_payload");
  }

  /**
   * Google and OneStore items drop the given name and keep an empty one, while the other markets
   * keep it.
   */
  public static JoypleInAppItem createJoypleInAppItem(String userKey, String itemType, String productId, String name, int price, String gameDeveloperPayload) {
    JoypleInAppItem item;
    switch (GameInfoManager.GetInstance().GetMarket()) {
      case GOOGLE:
        item = new GoogleInAppItem(userKey, itemType, productId, "", price, gameDeveloperPayload);
        break;
      case ONESTORE:
        item = new OneStoreInAppItem(userKey, itemType, productId, "", price, gameDeveloperPayload);
        break;
      case MYCARD:
        item = new MyCardInAppItem(userKey, itemType, productId, name, price, gameDeveloperPayload);
        break;
      case ALIPAY:
        item = new AlipayInAppItem(userKey, itemType, productId, name, price, gameDeveloperPayload);
        break;
      case AMAZON:
        item = new AmazonInAppItem(userKey, itemType, productId, name, price, gameDeveloperPayload);
        break;
      default:
        item = new GoogleInAppItem(userKey, itemType, productId, name, price, gameDeveloperPayload);
        break;
    }
    return item;
  }

  /**
   * Rebuilds an item saved by getInfoWithJson; the market at rebuild time decides the subclass,
   * not the market the item was saved under.
   */
  public static JoypleInAppItem createJoypleInAppItemWithJson(JSONObject jsonObj) {
    JoypleInAppItem item;
    switch (GameInfoManager.GetInstance().GetMarket()) {
      case GOOGLE:
        item = new GoogleInAppItem(jsonObj);
        break;
      case ONESTORE:
        item = new OneStoreInAppItem(jsonObj);
        break;
      case MYCARD:
        item = new MyCardInAppItem(jsonObj);
        break;
      case ALIPAY:
        item = new AlipayInAppItem(jsonObj);
        break;
      case AMAZON:
        item = new AmazonInAppItem(jsonObj);
        break;
      default:
        item = new GoogleInAppItem(jsonObj);
        break;
    }
    return item;
  }

  public static JoypleInAppItem createJoypleInAppItem(IabPurchase iabPurchase) {
    JoypleInAppItem item;
    switch (GameInfoManager.GetInstance().GetMarket()) {
      case GOOGLE:
        item = new GoogleInAppItem(iabPurchase);
        break;
      case ONESTORE:
        item = new OneStoreInAppItem(iabPurchase);
        break;
      case MYCARD:
        item = new MyCardInAppItem(iabPurchase);
        break;
      case ALIPAY:
        item = new AlipayInAppItem(iabPurchase);
        break;
      case AMAZON:
        item = new AmazonInAppItem(iabPurchase);
        break;
      default:
        item = new GoogleInAppItem(iabPurchase);
        break;
    }
    return item;
  }

  abstract InAppItemResult getCreateResult();

  public String getGameDeveloperPayload() {
    return this.mGameDeveloperPayload;
  }

  /**
   * pg_developer_payload comes from the subclass getter, which may build a value from other fields
   * instead of returning a stored one. An exception while filling keeps the keys already put and
   * still returns the object.
   */
  public JSONObject getInfoWithJson() {
    JSONObject jsonObject = new JSONObject();

    try {
      jsonObject.put("user_key", mUserKey);
      jsonObject.put("payment_key", mPaymentKey);
      jsonObject.put("product_id", mProductId);
      jsonObject.put("product_name", mName);
      jsonObject.put("product_price", mPrice);
      jsonObject.put("item_type", mItemType);
      jsonObject.put("joyple_developer_payload", mGameDeveloperPayload);
      jsonObject.put("pg_developer_payload", getPGDeveloperPayload());

    } catch (Exception e) {
    }
    return jsonObject;
  }

  public String getItemType() {
    return this.mItemType;
  }

  abstract MoneyType getMoneyType();

  public String getName() {
    return this.mName;
  }

  public abstract String getPGDeveloperPayload();

  public String getPaymentKey() {
    return mPaymentKey;
  }

  public int getPrice() {
    return this.mPrice;
  }

  public String getProductId() {
    return this.mProductId;
  }

  public String getUserKey() {
    return this.mUserKey;
  }

  /**
   * Only the exact item type "subs" counts as a subscription, and a null type gives false.
   */
  public boolean isSubscription() {
    return TextUtils.equals(mItemType, "subs");
  }

  public void setPaymentKey(String paymentKey) {
    mPaymentKey = paymentKey;
  }

  public void setUserKey(String userKey) {
    mUserKey = userKey;
  }

  abstract JSONObject toExtraJSON() throws JSONException;

  /**
   * Adds the game's payload under developer_payload to the subclass extras. A null from
   * toExtraJSON starts from an empty object, so a OneStore item with payload "abc" gives
   * {"developer_payload":"abc"}. An empty payload is left out, and a JSONException returns an
   * empty string.
   */
  public String toExtraJSONString() {
    String result = "";
    try {
      JSONObject jsonObject = toExtraJSON();
      if (jsonObject == null) {
        jsonObject = new JSONObject();
      }
      if (!TextUtils.isEmpty(mGameDeveloperPayload)) {
        jsonObject.put("developer_payload", mGameDeveloperPayload);
      }
      result = jsonObject.toString();
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return result;
  }

  @Override
  public String toString() {
    return "[\nUserKey : " + this.mUserKey + "\nPaymentKey : " + this.mPaymentKey + "\nProductId : " + this.mProductId + "\nName : " + this.mName + "\nPrice : " + this.mPrice + "\nItemType : " + this.mItemType + "\nGameDeveloperPayload : " + this.mGameDeveloperPayload + "\n]";
  }

  /**
   * Outcome of a subclass creation check: a response of 0 means success, and any other value
   * carries the subclass's code and message. Because it is an inner class, it is created through
   * an item instance.
   */
  public class InAppItemResult {
    private int response;
    private String message;

    public InAppItemResult(int resultCode, String resultMessage) {
      response = resultCode;
      message = resultMessage;
    }

    public String getMessage() {
      return message;
    }

    public int getResponse() {
      return response;
    }

    public boolean isSuccess() {
      return response == 0;
    }
  }

  /**
   * Each constant carries a fixed number that getValue returns; NONE is -1.
   */
  public enum MoneyType {
    NONE(-1),
    USD(0),
    KRW(1),
    NTD(3),
    CNY(4),
    CNY_P(5);

    int value;

    private MoneyType(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }
  }
}
