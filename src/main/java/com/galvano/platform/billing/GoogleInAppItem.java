/*
 * Google Play variant of the in-app item: it stores the product id as the item name, has no extra
 * JSON and money type NONE, and accepts every item at creation. It builds the developer payload
 * that IabPurchase.setGoogle later splits back into payment key, user key, login type and Kakao
 * id.
 */
package com.galvano.platform.billing;

import android.text.TextUtils;

import com.galvano.platform.common.AuthType;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JoypleSharedPreferenceManager;
import com.galvano.platform.common.log.JoypleLogger;

import org.json.JSONObject;

class GoogleInAppItem extends JoypleInAppItem {

	GoogleInAppItem(String userKey, String itemType, String productId, String name, int price, String gameDeveloperPayload) {
		// The product id is passed in place of the name, so the name argument is not used.
		super(userKey, itemType, productId, productId, price, gameDeveloperPayload);
	}

	GoogleInAppItem(IabPurchase purchase) {
		super(purchase);
	}

	GoogleInAppItem(JSONObject itemJson) {
		super(itemJson);
	}

	@Override
	JSONObject toExtraJSON() {
		return null;
	}

	@Override
	MoneyType getMoneyType() {
		return MoneyType.NONE;
	}

	@Override
	InAppItemResult getCreateResult() {
        return new InAppItemResult(0, "");
	}

	@Override
	public String getPGDeveloperPayload() {
        // A payload already held by the item is returned unchanged; a new one is built only when
        // it is empty.
        if (!TextUtils.isEmpty(mPgDeveloperPayload)) {
            return mPgDeveloperPayload;
        }

        // paymentKey#userKey#productId[#loginType#kakaoPlayerId]
        StringBuilder developersPayloadBuilder = new StringBuilder(getPaymentKey());

        developersPayloadBuilder.append("#").append(getUserKey());
        developersPayloadBuilder.append("#").append(getProductId());

        String loginType = JoypleSharedPreferenceManager.getLoginType(GameInfoManager.GetInstance().GetMainContext());

        if(!TextUtils.isEmpty(loginType)) {
            // valueOf throws IllegalArgumentException if the stored string names no AuthType
            // constant. The two extra fields are appended only for KAKAO, which gives the payload
            // five tokens instead of three.
            AuthType authType = AuthType.valueOf(loginType);
            JoypleLogger.d("user_purchase_data authType : " + authType);
            if (authType == AuthType.KAKAO) {
                developersPayloadBuilder.append("#").append(authType.getLoginType());
                developersPayloadBuilder.append("#").append(GameInfoManager.GetInstance().GetKakaoPlayerId());
            }
        }

        return developersPayloadBuilder.toString();
	}

}
