/*
 * Implements the store contract on the Amazon In-App Purchasing API. Each asynchronous request is
 * paired with its caller's callback in a map for its request kind, keyed by RequestId.
 * startIabService registers the listener and learns the user. requestItemDetails, buyItem and
 * requestPurchase post their store call to the UI thread and park the callback there. The matching
 * on...Response method removes that entry and answers exactly once. Preferences link purchase and
 * consume: a successful buy writes a record, consume deletes it, and requestPurchase reports only
 * receipts that still have one.
 */
package com.galvano.platform.billing.pg.amazon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.galvano.platform.billing.GoogleExternalPayment;
import com.galvano.platform.billing.IabInventory;
import com.galvano.platform.billing.IabPurchase;
import com.galvano.platform.billing.IabResult;
import com.galvano.platform.billing.IabSkuDetails;
import com.galvano.platform.billing.JoypleInAppItem;
import com.galvano.platform.billing.pg.IIabService;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Billing service for the Amazon Appstore, through the Amazon In-App Purchasing API.
 *
 * Every store call returns a RequestId, and its answer arrives in this PurchasingListener on the
 * main thread. The calls are therefore made on the main thread too, so each waiting callback is
 * stored under its RequestId before the answer can arrive.
 *
 * Amazon purchases carry no developer payload. The requested item (payment key, user key) of a
 * successful purchase is kept in preferences under the receipt id until the purchase is fulfilled
 * by consume, and restore reads it back from there.
 */
public class AmazonIabService implements IIabService, PurchasingListener {
    private static final String TAG = JoypleUtil.GetClassTagName(AmazonIabService.class);

    /**
     * Private preferences file that maps a receipt id to the item JSON of a purchase that has not
     * been consumed yet.
     */
    private static final String PREF_NAME = "amazon_billing_local_data";

    private final Activity mActivity;
    private final SharedPreferences mPreferences;

    /**
     * The Appstore user, set by a successful user data answer and cleared by stopIabService.
     */
    private String mUserId;

    // Waiting requests by RequestId. Touched only on the main thread.
    private final Map<RequestId, JoypleResultCallback<Void>> mUserDataRequests = new HashMap<>();
    /**
     * An entry lives from the store call that returns its RequestId until the answer for that id
     * arrives. An answer with no entry, because the id is unknown or was already answered, is
     * dropped.
     */
    private final Map<RequestId, ProductDataRequest> mProductDataRequests = new HashMap<>();
    private final Map<RequestId, PurchaseRequest> mPurchaseRequests = new HashMap<>();
    private final Map<RequestId, PurchaseUpdatesRequest> mPurchaseUpdatesRequests = new HashMap<>();

    /**
     * Remembers which kind was asked for, because the Appstore answer holds every product type and
     * is filtered afterwards.
     */
    private static class ProductDataRequest {
        final boolean isSubscription;
        final JoypleResultCallback<List<IabSkuDetails>> callback;

        ProductDataRequest(boolean isSubscription, JoypleResultCallback<List<IabSkuDetails>> callback) {
            this.isSubscription = isSubscription;
            this.callback = callback;
        }
    }

    /**
     * Keeps the requested item so the answer can be tied back to it; the store's receipt does not
     * carry the item.
     */
    private static class PurchaseRequest {
        final JoypleInAppItem item;
        final JoypleResultCallback<IabPurchase> callback;

        PurchaseRequest(JoypleInAppItem item, JoypleResultCallback<IabPurchase> callback) {
            this.item = item;
            this.callback = callback;
        }
    }

    /**
     * The inventory grows page by page while the answer says more receipts wait.
     */
    private static class PurchaseUpdatesRequest {
        /**
         * Created with the request and passed on to each follow-up page, so purchases from all
         * pages collect in one inventory.
         */
        final IabInventory inventory = new IabInventory();
        final JoypleResultCallback<IabInventory> callback;

        PurchaseUpdatesRequest(JoypleResultCallback<IabInventory> callback) {
            this.callback = callback;
        }
    }

    public AmazonIabService(Activity activity) {
        mActivity = activity;
        // MODE_PRIVATE keeps the receipt-to-item records readable only by this app.
        mPreferences = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Registers this listener and asks for the Appstore user; the store is usable once the user
     * is known. A failed user lookup reports code 3 (billing unavailable).
     */
    @Override
    public void startIabService(final JoypleResultCallback<Void> callback) {
        // registerListener runs before getUserData in the same task, so the listener is in place
        // when the user answer is delivered.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PurchasingService.registerListener(mActivity.getApplicationContext(), AmazonIabService.this);
                mUserDataRequests.put(PurchasingService.getUserData(), callback);
            }
        });
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        // remove both finds the callback and retires it, so a second answer with the same id is
        // ignored.
        JoypleResultCallback<Void> callback = mUserDataRequests.remove(response.getRequestId());
        if (callback == null) {
            return;
        }

        // Any status other than SUCCESSFUL leaves mUserId as it was, so a user learned earlier
        // stays in place.
        if (response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL) {
            mUserId = response.getUserData().getUserId();
            JoypleLogger.d(TAG + "Amazon user : " + mUserId);
            callback.onResult(JoypleResult.getSuccessResult());
        } else {
            callback.onResult(JoypleResult.getFailResult(IabResult.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Amazon user data " + response.getRequestStatus()));
        }
    }

    /**
     * Amazon needs no unbinding; the service only forgets the user, so it counts as stopped.
     */
    @Override
    public void stopIabService() {
        JoypleLogger.d(TAG + "Destroying AmazonIabService.");
        mUserId = null;
    }

    @Override
    public boolean isIabServiceInitialized() {
        // True from the first successful user answer until stopIabService is called.
        return mUserId != null;
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    /**
     * Purchase results arrive through onPurchaseResponse, never as activity results.
     */
    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Lists the requested products of the requested kind (subscriptions or the rest) that the
     * Appstore knows. An empty id list fails with AMAZON_ERROR_GETPRODUCTDATA_EMPTY_SKUS.
     */
    @Override
    public void requestItemDetails(final boolean isSubscription, final List<String> productIds, final JoypleResultCallback<List<IabSkuDetails>> callback) {
        // Checked before anything is posted, so an empty-list failure reaches the callback on the
        // calling thread.
        if (productIds == null || productIds.isEmpty()) {
            callback.onResult(JoypleResult.getFailResult(IabResult.AMAZON_ERROR_GETPRODUCTDATA_EMPTY_SKUS, "AMAZON_ERROR_GETPRODUCTDATA_EMPTY_SKUS"));
            return;
        }

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The HashSet drops duplicate ids. The reply follows the order of the store's
                // product map, not the order of the request.
                RequestId requestId = PurchasingService.getProductData(new HashSet<>(productIds));
                mProductDataRequests.put(requestId, new ProductDataRequest(isSubscription, callback));
            }
        });
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        ProductDataRequest request = mProductDataRequests.remove(response.getRequestId());
        if (request == null) {
            return;
        }

        if (response.getRequestStatus() != ProductDataResponse.RequestStatus.SUCCESSFUL) {
            request.callback.onResult(JoypleResult.getFailResult(IabResult.AMAZON_ERROR_GETPRODUXTDATA_FAIL,
                    "AMAZON_ERROR_GETPRODUXTDATA_FAIL (" + response.getRequestStatus() + ")"));
            return;
        }

        List<IabSkuDetails> details = new ArrayList<>();
        for (Product product : response.getProductData().values()) {
            // Keeps only the requested kind. For example, asking for [a, b] with isSubscription
            // false, where b is a subscription, returns only a; ENTITLED and CONSUMABLE products
            // both pass this test.
            boolean isSubscription = product.getProductType() == ProductType.SUBSCRIPTION;
            if (isSubscription != request.isSubscription) {
                continue;
            }
            // Ids that the Appstore does not know are missing from getProductData and never appear
            // here, so a request with only unknown ids still succeeds with an empty list.
            details.add(new IabSkuDetails(isSubscription ? "subs" : "inapp", product.getSku(), product.getTitle(),
                    product.getDescription(), product.getPrice(), product.getSmallIconUrl()));
        }
        request.callback.onResult(JoypleResult.getSuccessResult(details));
    }

    /**
     * Shows the Appstore purchase screen for the item's product id.
     */
    @Override
    public void buyItem(Activity activity, final JoypleInAppItem item, JSONObject keyResponse, final JoypleResultCallback<IabPurchase> callback) {
        // Checked before posting, so a null item fails at once on the calling thread.
        if (item == null) {
            callback.onResult(JoypleResult.getFailResult(IabResult.AMAZON_ERROR_PURCHASE_NULL_ITEM, "AMAZON_ERROR_PURCHASE_NULL_ITEM"));
            return;
        }

        JoypleLogger.d(TAG + "buyItem productId = " + item.getProductId());

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the product id goes to the Appstore; the item waits in mPurchaseRequests
                // for the answer.
                RequestId requestId = PurchasingService.purchase(item.getProductId());
                mPurchaseRequests.put(requestId, new PurchaseRequest(item, callback));
            }
        });
    }

    /**
     * A buyer who cancels gives FAILED, reported as AMAZON_ERROR_PURCHASE_DAFAULT_FAIL like every
     * status without a code of its own.
     */
    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        PurchaseRequest request = mPurchaseRequests.remove(response.getRequestId());
        if (request == null) {
            return;
        }

        JoypleLogger.d(TAG + "onPurchaseResponse : " + response.getRequestStatus());

        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                Receipt receipt = response.getReceipt();
                try {
                    IabPurchase purchase = toIabPurchase(receipt, response.getUserData(), request.item);
                    // The record is written before the callback runs, so a consume started from
                    // the callback finds the record and removes it. If consume never happens,
                    // requestPurchase can still rebuild the purchase from this record.
                    mPreferences.edit().putString(receipt.getReceiptId(), request.item.getInfoWithJson().toString()).apply();
                    request.callback.onResult(JoypleResult.getSuccessResult(purchase));
                } catch (JSONException e) {
                    // A JSONException from either conversion skips the preference write, so
                    // requestPurchase cannot recover this receipt.
                    request.callback.onResult(JoypleResult.getFailResult(IabResult.AMAZON_ERROR_JSONEXCEPTION, "AMAZON_ERROR_JSONEXCEPTION"));
                }
                break;
            case ALREADY_PURCHASED:
                request.callback.onResult(JoypleResult.getFailResult(IabResult.AMAZON_ERROR_PURCHASE_ALREADY_PURCHASED, "AMAZON_ERROR_PURCHASE_ALREADY_PURCHASED"));
                break;
            case INVALID_SKU:
                request.callback.onResult(JoypleResult.getFailResult(IabResult.AMAZON_ERROR_PURCHASE_INVAILD_SKU, "AMAZON_ERROR_PURCHASE_INVAILD_SKU"));
                break;
            default:
                request.callback.onResult(JoypleResult.getFailResult(IabResult.AMAZON_ERROR_PURCHASE_DAFAULT_FAIL,
                        "AMAZON_ERROR_PURCHASE_DAFAULT_FAIL (" + response.getRequestStatus() + ")"));
                break;
        }
    }

    /**
     * Tells the Appstore the purchase was delivered. Amazon sends no answer to this, so success
     * is reported at once.
     */
    @Override
    public void consume(IabPurchase purchase, JoypleResultCallback<Void> callback) {
        // getToken() returns the receipt id set by toIabPurchase, which is also the preferences
        // key removed on the next line.
        PurchasingService.notifyFulfillment(purchase.getToken(), FulfillmentResult.FULFILLED);
        mPreferences.edit().remove(purchase.getToken()).apply();
        callback.onResult(JoypleResult.getSuccessResult());
    }

    /**
     * The user's whole receipt history; only receipts whose item is still kept here (bought
     * through this service and not fulfilled yet) enter the inventory.
     */
    @Override
    public void requestPurchase(final JoypleResultCallback<IabInventory> callback) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // true asks for the full receipt history from the beginning; follow-up pages ask
                // with false to continue from the last page.
                mPurchaseUpdatesRequests.put(PurchasingService.getPurchaseUpdates(true), new PurchaseUpdatesRequest(callback));
            }
        });
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        PurchaseUpdatesRequest request = mPurchaseUpdatesRequests.remove(response.getRequestId());
        if (request == null) {
            return;
        }

        if (response.getRequestStatus() != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            request.callback.onResult(JoypleResult.getFailResult(IabResult.AMAZON_ERROR_PURCHASE_DAFAULT_FAIL,
                    "AMAZON_ERROR_PURCHASE_DAFAULT_FAIL (" + response.getRequestStatus() + ")"));
            return;
        }

        try {
            for (Receipt receipt : response.getReceipts()) {
                // For example, receipts r1 (record stored), r2 (no record) and r3 (record stored
                // but canceled) yield a single purchase, r1.
                String itemJson = mPreferences.getString(receipt.getReceiptId(), null);
                if (receipt.isCanceled() || itemJson == null) {
                    continue;
                }

                JoypleInAppItem item = JoypleInAppItem.createJoypleInAppItemWithJson(new JSONObject(itemJson));
                request.inventory.addPurchase(toIabPurchase(receipt, response.getUserData(), item));
            }
        } catch (JSONException e) {
            request.callback.onResult(JoypleResult.getFailResult(IabResult.AMAZON_ERROR_JSONEXCEPTION, "AMAZON_ERROR_JSONEXCEPTION"));
            return;
        }

        // The same request object is filed under the new RequestId, so the next page adds to the
        // same inventory; the callback fires only after the last page.
        if (response.hasMore()) {
            mPurchaseUpdatesRequests.put(PurchasingService.getPurchaseUpdates(false), request);
            return;
        }

        request.callback.onResult(JoypleResult.getSuccessResult(request.inventory));
    }

    /**
     * The receipt id is both order id and token (sent as receipt); the Appstore user id goes as
     * the refresh token (sent as transaction), which the server needs to verify the receipt with
     * Amazon. The original JSON holds the receipt and the user.
     */
    private IabPurchase toIabPurchase(Receipt receipt, UserData userData, JoypleInAppItem item) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("receipt", receipt.toJSON());
        json.put("userData", userData.toJSON());

        IabPurchase purchase = new IabPurchase();
        purchase.setAmazon(receipt.getProductType().name(), json.toString(), receipt.getReceiptId(), receipt.getSku(),
                receipt.getReceiptId(), userData.getUserId(), item);
        return purchase;
    }

    @Override
    public void buyItemWithExternalPayment(String productId, String userKey, String developerPayload, JoypleResultCallback<IabPurchase> callback) {
        // Both external-payment calls answer with the fixed failure -500 "Not Supported AP", at
        // once and on the calling thread.
        callback.onResult(JoypleResult.getFailResult(-500, "Not Supported AP"));
    }

    @Override
    public void getExternalPaymentItems(JoypleResultCallback<List<GoogleExternalPayment>> callback) {
        callback.onResult(JoypleResult.getFailResult(-500, "Not Supported AP"));
    }
}
