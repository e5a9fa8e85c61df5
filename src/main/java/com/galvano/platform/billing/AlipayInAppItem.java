/*
 * Alipay variant of the in-app item: it always records the item type as "inapp" and prices in
 * MoneyType.CNY_P. It rejects creation with code 4000 when the name is empty or the price is below
 * 0.01. Its extra JSON carries the product id, name, price and the numeric money-type value.
 */
package com.galvano.platform.billing;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

class AlipayInAppItem extends JoypleInAppItem {

	AlipayInAppItem(String userKey, String itemType, String productId, String name, int price, String gameDeveloperPayload) {
		// The item type is always registered as "inapp"; the itemType argument is not used.
		super(userKey, "inapp", productId, name, price, gameDeveloperPayload);
	}

	AlipayInAppItem(IabPurchase purchase) {
		super(purchase);
	}

	AlipayInAppItem(JSONObject itemJson) {
		super(itemJson);
	}

	@Override
	JSONObject toExtraJSON() throws JSONException {

		JSONObject extraJSON = new JSONObject();
		extraJSON.put("product_id", getProductId());
		extraJSON.put("product_name", getName());
		extraJSON.put("product_price", getPrice());
		extraJSON.put("money_type", getMoneyType().getValue());

		return extraJSON;
	}

	@Override
	MoneyType getMoneyType() {
		return MoneyType.CNY_P;
	}

	@Override
	InAppItemResult getCreateResult() {
		if(TextUtils.isEmpty(this.getName())) {
			return new InAppItemResult(4000, "ItemName is null or empty.. Alipay required itemName");
		}
		
		// Price is an int, so any value of 0 or below fails here and 1 is the smallest price that
		// passes.
		if(this.getPrice() < 0.01) {
			return new InAppItemResult(4000, "Item price < 0.01 .. Alipay required price >= 0.01");
		}

		return new InAppItemResult(0, "");
	}

	@Override
	public String getPGDeveloperPayload() {
		return "";
	}
	
	
}
