/*
 * Item for the OneStore market: creation always succeeds, and it has no money type and no extra
 * JSON, so the base class sends only the game payload. When the item carries no server payload,
 * its PG developer payload is built from the item's keys and the stored login type.
 */
package com.galvano.platform.billing;

import android.text.TextUtils;

import com.galvano.platform.common.AuthType;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JoypleSharedPreferenceManager;
import com.galvano.platform.common.log.JoypleLogger;

import org.json.JSONObject;

class OneStoreInAppItem extends JoypleInAppItem {
  OneStoreInAppItem(IabPurchase iabPurchase) {
    super(iabPurchase);
  }

  OneStoreInAppItem(String userKey, String itemType, String productId, String name, int price, String gameDeveloperPayload) {
    super(userKey, itemType, productId, name, price, gameDeveloperPayload);
  }

  OneStoreInAppItem(JSONObject jsonObj) {
    super(jsonObj);
  }

  @Override
  InAppItemResult getCreateResult() {
    return new InAppItemResult(0, "");
  }

  @Override
  MoneyType getMoneyType() {
    return MoneyType.NONE;
  }

  @Override
  public String getPGDeveloperPayload() {
    String developerPayload;
    // A payload already set by the server takes precedence
    if (!TextUtils.isEmpty(mPgDeveloperPayload)) {
      developerPayload = mPgDeveloperPayload;
    } else {

      // The built payload joins the payment key, user key and product id with '#', so P1, U1 and
      // gem give "P1#U1#gem". A Kakao login appends "#" plus its login type and "#" plus the Kakao
      // player id.
      StringBuilder payload = new StringBuilder(getPaymentKey());
      payload.append("#").append(getUserKey()).append("#").append(getProductId());

      AuthType authType;
      String loginType = JoypleSharedPreferenceManager.getLoginType(GameInfoManager.GetInstance().GetMainContext());
      if (!TextUtils.isEmpty(loginType)) {
        authType = AuthType.valueOf(loginType);
        JoypleLogger.d("user_purchase_data authType : " + authType);
        if (authType == AuthType.KAKAO) {

          payload.append("#").append(authType.getLoginType());
          payload.append("#").append(GameInfoManager.GetInstance().GetKakaoPlayerId());
        }
      }
      developerPayload = payload.toString();
    }
    return developerPayload;
  }

  @Override
  JSONObject toExtraJSON() {
    return null;
  }
}
