/*
 * Amazon variant of the in-app item that adds no data of its own: it returns null extra JSON and
 * money type NONE, accepts every item at creation with result code 0, and supplies an empty PG
 * payload.
 */
package com.galvano.platform.billing;

import org.json.JSONObject;

class AmazonInAppItem extends JoypleInAppItem {

	AmazonInAppItem(String userKey, String itemType, String productId, String name, int price, String gameDeveloperPayload) {
		super(userKey, itemType, productId, name, price, gameDeveloperPayload);
	}

	AmazonInAppItem(IabPurchase purchase) {
		super(purchase);
	}

	AmazonInAppItem(JSONObject itemJson) {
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
		return "";
	}

}
