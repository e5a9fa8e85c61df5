/*
 * Holds one in-app product's listing, either parsed from a JSON object or filled from separate
 * values by two field-based constructors, and exposes it through getters. Only the JSON
 * constructor sets mJson, the micros prices, the original-price pair and the product icon.
 * toString prints the raw JSON when mJson is set and otherwise lists the fields.
 */
package com.galvano.platform.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app product's listing details.
 */
public class IabSkuDetails {
	private String mSku;
	private String mType;
	private String mPrice;
	private String mTitle;
	private String mDescription;
	private long mPriceAmountMicros;
	private String mPriceCurrencyCode;
	private String mJson;
	private String mItemType;
	private int mValidity;
	private String mSmallIconUrl;
	private String mProductIconUrl;

	private long mOriginalPriceAmountMicros;
	private String mOriginalPrice;
	/**
	 * Malformed JSON throws JSONException from new JSONObject. Absent keys read as "" through
	 * optString and 0 through optLong, while mValidity and mSmallIconUrl keep their defaults.
	 */
	public IabSkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
		mItemType = itemType;
		mJson = jsonSkuDetails;
		JSONObject o = new JSONObject(mJson);
		mSku = o.optString("productId");
		mType = o.optString("type");
		mPrice = o.optString("price");
		mTitle = o.optString("title");
		mDescription = o.optString("description");
		mPriceAmountMicros = o.optLong("price_amount_micros");
		mPriceCurrencyCode = o.optString("price_currency_code");

		// Without the original_price fields, the original pair copies the current price, so a
		// listing with price "$1.99" and no original_price reports "$1.99" for both.
		if(o.has("original_price")) mOriginalPrice = o.optString("original_price");
		else mOriginalPrice = mPrice;
		if(o.has("original_price_micros")) mOriginalPriceAmountMicros = o.optLong("original_price_micros");
		else mOriginalPriceAmountMicros = mPriceAmountMicros;
		mProductIconUrl = o.optString("iconUrl");
	}

	/**
	 * The field-based constructors leave mJson null, which makes toString list the fields. They
	 * also leave both micros values at 0 and the original price null.
	 */
	public IabSkuDetails(String itemType, String sku, String title, String type, String price, int validity,String priceCurrencyCode) {
		mItemType = itemType;
		mSku = sku;
		mTitle = title;
		mType = type;
		mPrice = price;
		mValidity = validity;
		mPriceCurrencyCode = priceCurrencyCode;
	}

	public IabSkuDetails(String itemType, String sku, String title, String description, String price,String smallIconUrl) {
		mItemType = itemType;
		mSku = sku;
		mTitle = title;
		mDescription = description;
		mPrice = price;
		mSmallIconUrl = smallIconUrl;
	}
	public String getDescription() {
		return mDescription;
	}

	public String getItemType() {
		return mItemType;
	}

	public String getJson() {
		return mJson;
	}

	public String getOriginalPrice() {
		return mOriginalPrice;
	}

	public long getOriginalPriceAmountMicros() {
		return mOriginalPriceAmountMicros;
	}

	public String getPrice() {
		return mPrice;
	}

	public long getPriceAmountMicros() {
		return mPriceAmountMicros;
	}

	public String getPriceCurrencyCode() {
		return mPriceCurrencyCode;
	}

	public String getProductIconUrl() {
		return mProductIconUrl;
	}

	public String getSku() {
		return mSku;
	}

	public String getSmallIconUrl() {
		return mSmallIconUrl;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getType() {
		return mType;
	}

	/**
	 * Only the seven-argument constructor sets validity; the others return 0.
	 */
	public int getmValidity() {
		return mValidity;
	}

	@Override
	public String toString() {
		String text = "";

		// A JSON-built instance prints only its raw JSON. Otherwise the fields are listed one per
		// line, leaving out the original price and the product icon.
		if(mJson != null) {
			text = "IabSkuDetails:" + mJson;
		}
		else {
			text +=  "mItemType : " + mItemType + "\n";
			text +=  "mSku : " + mSku + "\n";
			text +=  "mType : " + mType + "\n";
			text +=  "mPrice : " + mPrice + "\n";
			text +=  "mTitle : " + mTitle + "\n";
			text +=  "mDescription : " + mDescription + "\n";
			text +=  "mPriceAmountMicros : " + mPriceAmountMicros + "\n";
			text +=  "mPriceCurrencyCode : " + mPriceCurrencyCode + "\n";
			text +=  "mValidity : " + mValidity + "\n";
			text +=  "mSmallIconUrl : " + mSmallIconUrl + "\n";
		}

		return text;
	}
}
