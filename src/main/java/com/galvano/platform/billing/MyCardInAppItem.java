/*
 * Item for the MyCard market, which forces the item type to "inapp" whatever is passed in. It
 * accepts the item only with a non-empty name and reports code 4000 otherwise. Its extra JSON
 * carries the product id, price and name, and it has no money type or PG payload of its own.
 */
package com.galvano.platform.billing;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

class MyCardInAppItem extends JoypleInAppItem {
  MyCardInAppItem(IabPurchase iabPurchase) {
    super(iabPurchase);
  }

  MyCardInAppItem(String userKey, String itemType, String productId, String name, int price, String gameDeveloperPayload) {
    super(userKey, "inapp", productId, name, price, gameDeveloperPayload);
  }

  MyCardInAppItem(JSONObject jsonObj) {
    super(jsonObj);
  }

  @Override
  InAppItemResult getCreateResult() {
    if (TextUtils.isEmpty(getName())) {
      return new InAppItemResult(4000, "ItemName is null or empty.. MyCard required itemName");
    } else
      return new InAppItemResult(0, "");
  }

  @Override
  MoneyType getMoneyType() {
    return MoneyType.NONE;
  }

  @Override
  public String getPGDeveloperPayload() {
    return "";
  }

  @Override
  JSONObject toExtraJSON() throws JSONException {

    JSONObject jsonObject = new JSONObject();
    jsonObject.put(INAPP_ITEM_ID, getProductId());
    jsonObject.put(INAPP_ITEM_PRICE, getPrice());
    jsonObject.put(INAPP_ITEM_NAME, getName());
    return jsonObject;
  }
}
