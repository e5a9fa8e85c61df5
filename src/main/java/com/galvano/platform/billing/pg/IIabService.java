/*
 * Defines the contract every store backend fulfils: connect and stop, forward lifecycle and
 * activity-result events, list products, list unconsumed purchases, buy, consume, and the
 * external-payment pair. Apart from the two boolean queries, all results come back through
 * JoypleResultCallback rather than as return values. A backend reports through
 * isIabServiceInitialized whether startIabService succeeded.
 */
package com.galvano.platform.billing.pg;

import android.app.Activity;
import android.content.Intent;

import com.galvano.platform.billing.GoogleExternalPayment;
import com.galvano.platform.billing.IabInventory;
import com.galvano.platform.billing.IabPurchase;
import com.galvano.platform.billing.IabSkuDetails;
import com.galvano.platform.billing.JoypleInAppItem;
import com.galvano.platform.common.JoypleResultCallback;

import java.util.List;

import org.json.JSONObject;

/**
 * One market backend. GalvanoIabService builds exactly one of these for the configured market and
 * drives it through these calls; every answer arrives through the given callback.
 */
public interface IIabService {

    /**
     * Connects to the store. The callback reports whether the store can be used.
     */
    void startIabService(JoypleResultCallback<Void> callback);

    /**
     * Releases the store session; isIabServiceInitialized is expected to report false afterwards.
     */
    void stopIabService();

    boolean isIabServiceInitialized();

    /**
     * Lifecycle events of the host activity; a backend with nothing to do at these points leaves
     * them empty.
     */
    void onResume();

    void onPause();

    /**
     * Returns true when the result belonged to this store and was handled.
     */
    boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * @param isSubscription item type - IN-APP(false), SUBSCRIPTION(true)
     */
    void requestItemDetails(boolean isSubscription, List<String> productIds, JoypleResultCallback<List<IabSkuDetails>> callback);

    /**
     * Owned purchases that are not consumed yet. A store without such a list answers success
     * with null content.
     */
    void requestPurchase(JoypleResultCallback<IabInventory> callback);

    /**
     * Shows the store's purchase screen for the item.
     *
     * @param keyResponse content of the /pay/key reply that issued the item's payment key
     */
    void buyItem(Activity activity, JoypleInAppItem item, JSONObject keyResponse, JoypleResultCallback<IabPurchase> callback);

    /**
     * Marks the purchase as delivered, so the store no longer counts it among the purchases that
     * requestPurchase returns.
     */
    void consume(IabPurchase purchase, JoypleResultCallback<Void> callback);

    /**
     * A backend without external payment answers with a failure through the callback.
     */
    void buyItemWithExternalPayment(String productId, String userKey, String developerPayload, JoypleResultCallback<IabPurchase> callback);

    void getExternalPaymentItems(JoypleResultCallback<List<GoogleExternalPayment>> callback);
}
