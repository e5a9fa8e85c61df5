/*
 * Holds the result of one store query in two lists, product details and owned purchases. Each add
 * call appends one entry without any duplicate check.
 */
package com.galvano.platform.billing;

import java.util.ArrayList;
import java.util.List;

/**
 * What one store query returns: the purchases the user still owns and the details of the queried
 * products. Entries are kept in the order they were added.
 */
public class IabInventory {
	private final List<IabSkuDetails> mSkuDetails = new ArrayList<>();
	private final List<IabPurchase> mPurchases = new ArrayList<>();

	public IabInventory() {
	}

	public void addSkuDetails(IabSkuDetails skuDetails) {
		mSkuDetails.add(skuDetails);
	}

	public void addPurchase(IabPurchase purchase) {
		mPurchases.add(purchase);
	}

	/**
	 * Returns the live list, never null; it is empty when nothing was added.
	 */
	public List<IabPurchase> getAllPurchases() {
		return mPurchases;
	}
}
