/*
 * Stand-in for the Amazon In-App Purchasing API's com.amazon.device.iap.PurchasingService,
 * together with the Amazon Appstore it talks to: the catalogue, the signed-in Appstore user and
 * the user's receipts, kept in memory for the whole process.
 *
 * Every call returns a RequestId at once; its answer reaches the registered PurchasingListener
 * later, on the main thread. The buyer cancels every purchase (FAILED) unless a test has called
 * payNextPurchase() for it. Tests fill the catalogue with addProduct().
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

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

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingService {

    private static final Object sLock = new Object();
    private static final Map<String, Product> sCatalogue = new LinkedHashMap<>();
    /** Every receipt of the user, in purchase order. */
    private static final List<Receipt> sReceipts = new ArrayList<>();
    /** Receipt ids of the consumables the app has fulfilled. */
    private static final List<String> sFulfilled = new ArrayList<>();
    private static final UserData sUserData = new UserData("amzn1.account." + UUID.randomUUID().toString().replace("-", "").toUpperCase(), "US");
    private static Context sContext;
    private static PurchasingListener sListener;
    private static boolean sPayNext;
    /** Number of receipts already handed out by getPurchaseUpdates. */
    private static int sSyncedReceipts;

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener listener) {
        synchronized (sLock) {
            sContext = context.getApplicationContext();
            sListener = listener;
        }
    }

    public static RequestId getUserData() {
        final RequestId requestId = new RequestId();
        answer(new Answer() {
            @Override
            public void deliver(PurchasingListener listener) {
                // Always SUCCESSFUL, with one user id that stays the same for the whole process;
                // the real service can also answer FAILED or NOT_SUPPORTED.
                listener.onUserDataResponse(new UserDataResponse(requestId, UserDataResponse.RequestStatus.SUCCESSFUL, sUserData));
            }
        });
        return requestId;
    }

    /**
     * Skus the catalogue does not hold are left out of the answer.
     */
    public static RequestId getProductData(Set<String> skus) {
        final RequestId requestId = new RequestId();
        // A sku that is not found is dropped without notice; the real service names such skus in
        // the response's unavailable skus.
        final Map<String, Product> products = new HashMap<>();
        synchronized (sLock) {
            for (String sku : skus) {
                Product product = sCatalogue.get(sku);
                if (product != null) {
                    products.put(sku, product);
                }
            }
        }
        answer(new Answer() {
            @Override
            public void deliver(PurchasingListener listener) {
                listener.onProductDataResponse(new ProductDataResponse(requestId, ProductDataResponse.RequestStatus.SUCCESSFUL, products));
            }
        });
        return requestId;
    }

    /**
     * Shows the Appstore's purchase screen for the sku; the buyer's answer follows.
     */
    public static RequestId purchase(String sku) {
        final RequestId requestId = new RequestId();
        final PurchaseResponse.RequestStatus status;
        Receipt receipt = null;
        synchronized (sLock) {
            Product product = sCatalogue.get(sku);
            if (product == null) {
                status = PurchaseResponse.RequestStatus.INVALID_SKU;
            } else if (product.getProductType() != ProductType.CONSUMABLE && ownsActive(sku)) {
                status = PurchaseResponse.RequestStatus.ALREADY_PURCHASED;
            } else if (!sPayNext) {
                status = PurchaseResponse.RequestStatus.FAILED;
            } else {
                sPayNext = false;
                receipt = new Receipt(UUID.randomUUID().toString(), sku, product.getProductType(), new Date(), null);
                sReceipts.add(receipt);
                status = PurchaseResponse.RequestStatus.SUCCESSFUL;
            }
        }
        final Receipt finalReceipt = receipt;
        answer(new Answer() {
            @Override
            public void deliver(PurchasingListener listener) {
                listener.onPurchaseResponse(new PurchaseResponse(requestId, status, sUserData, finalReceipt));
            }
        });
        return requestId;
    }

    /**
     * Receipts of entitlements, subscriptions and unfulfilled consumables: all of them when reset
     * is true, else those made since the last call. Everything fits in one page.
     */
    public static RequestId getPurchaseUpdates(boolean reset) {
        final RequestId requestId = new RequestId();
        final List<Receipt> receipts = new ArrayList<>();
        synchronized (sLock) {
            int from = reset ? 0 : sSyncedReceipts;
            for (int i = from; i < sReceipts.size(); i++) {
                Receipt receipt = sReceipts.get(i);
                if (receipt.getProductType() != ProductType.CONSUMABLE || !sFulfilled.contains(receipt.getReceiptId())) {
                    receipts.add(receipt);
                }
            }
            sSyncedReceipts = sReceipts.size();
        }
        answer(new Answer() {
            @Override
            public void deliver(PurchasingListener listener) {
                listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
                        sUserData, receipts, false));
            }
        });
        return requestId;
    }

    /**
     * The app has delivered the purchase; a fulfilled consumable is no longer reported.
     */
    public static void notifyFulfillment(String receiptId, FulfillmentResult fulfillmentResult) {
        synchronized (sLock) {
            if (fulfillmentResult == FulfillmentResult.FULFILLED && !sFulfilled.contains(receiptId)) {
                sFulfilled.add(receiptId);
            }
        }
    }

    // ---- The Appstore's side, driven by tests ----

    /**
     * Puts a product in the catalogue, or replaces it.
     *
     * @param price as shown to the user, for example "$0.99"
     */
    public static void addProduct(String sku, ProductType productType, String title, String description, String price) {
        synchronized (sLock) {
            sCatalogue.put(sku, new Product(sku, productType, title, description, price, null));
        }
    }

    /**
     * The buyer pays the next purchase.
     */
    public static void payNextPurchase() {
        synchronized (sLock) {
            sPayNext = true;
        }
    }

    /**
     * Empties the catalogue and the receipts, and forgets the next answer and the listener.
     */
    public static void reset() {
        synchronized (sLock) {
            sCatalogue.clear();
            sReceipts.clear();
            sFulfilled.clear();
            sSyncedReceipts = 0;
            sPayNext = false;
            sListener = null;
            sContext = null;
        }
    }

    private static boolean ownsActive(String sku) {
        for (Receipt receipt : sReceipts) {
            if (receipt.getSku().equals(sku) && !receipt.isCanceled()) {
                return true;
            }
        }
        return false;
    }

    private interface Answer {
        void deliver(PurchasingListener listener);
    }

    /**
     * Hands the answer to the listener registered at that time, on the main thread.
     */
    private static void answer(final Answer answer) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PurchasingListener listener;
                synchronized (sLock) {
                    listener = sListener;
                }
                if (listener != null) {
                    answer.deliver(listener);
                }
            }
        });
    }
}
