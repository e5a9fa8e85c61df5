/*
 * Stand-in for the ONE store app's in-app purchase service
 * (com.skt.skaf.OA00018282/com.onestore.extern.iap.InAppPurchaseService), which ONE store IAP v5
 * binds to and talks to through the AIDL interface IInAppPurchaseService. It keeps the store's
 * catalogue, the purchases the user owns and whether the user is logged in to ONE store, in memory
 * for the whole process.
 *
 * Its screens (purchase, login) are InAppPurchaseActivity, started through the Intents this
 * service hands out; they answer through the activity result. The buyer cancels every purchase
 * unless a test has called payNextPurchase() for it. Tests fill the catalogue with addProduct().
 *
 * Under Robolectric a test makes the service bindable with
 * ShadowApplication.setComponentNameAndServiceForBindService(component, service.onBind(intent))
 * and a ResolveInfo for the bind Intent.
 */
package com.onestore.extern.iap;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppPurchaseService extends Service {
    static final String STORE_PACKAGE = "com.skt.skaf.OA00018282";

    // ONE store IAP v5 response codes
    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_ITEM_UNAVAILABLE = 4;
    static final int RESULT_ITEM_ALREADY_OWNED = 7;
    static final int RESULT_ITEM_NOT_OWNED = 8;
    static final int RESULT_NEED_LOGIN = 10;

    static final String EXTRA_SCREEN = "screen";
    static final String SCREEN_PURCHASE = "purchase";
    static final String SCREEN_LOGIN = "login";

    private static final Object sLock = new Object();
    /** Product detail JSON by product id. */
    private static final Map<String, JSONObject> sCatalogue = new LinkedHashMap<>();
    /** Purchase data JSON of the purchases owned and not consumed, in purchase order. */
    private static final List<JSONObject> sOwned = new ArrayList<>();
    private static final Random sRandom = new Random();
    private static boolean sLoggedIn = true;
    private static boolean sPayNext;

    private final IBinder mBinder = new StoreBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    // ---- The store's side, driven by tests ----

    /**
     * Puts an in-app product in the catalogue, or replaces it.
     *
     * @param price in won
     */
    public static void addProduct(String productId, String title, int price) {
        try {
            JSONObject product = new JSONObject();
            product.put("productId", productId);
            product.put("type", "inapp");
            product.put("title", title);
            product.put("price", price);
            synchronized (sLock) {
                sCatalogue.put(productId, product);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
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
     * Logs the user in or out of the ONE store app. A logged-out user is asked to log in before
     * buying; the login screen logs the user in.
     */
    public static void setLoggedIn(boolean loggedIn) {
        synchronized (sLock) {
            sLoggedIn = loggedIn;
        }
    }

    /**
     * Empties the catalogue and the owned purchases, logs the user in and forgets the next answer.
     */
    public static void reset() {
        synchronized (sLock) {
            sCatalogue.clear();
            sOwned.clear();
            sLoggedIn = true;
            sPayNext = false;
        }
    }

    // ---- Answers of the screens ----

    /**
     * The buyer's answer on the purchase screen: the activity result code and data.
     */
    static Intent answerPurchase(Intent request, int[] resultCode) {
        Intent data = new Intent();
        synchronized (sLock) {
            if (!sPayNext) {
                resultCode[0] = android.app.Activity.RESULT_CANCELED;
                data.putExtra("responseCode", RESULT_USER_CANCELED);
                return data;
            }
            sPayNext = false;

            try {
                JSONObject purchase = new JSONObject();
                purchase.put("orderId", String.format(Locale.US, "ONESTORE7_%014d", Math.abs(sRandom.nextLong()) % 100000000000000L));
                purchase.put("packageName", request.getStringExtra("packageName"));
                purchase.put("productId", request.getStringExtra("productId"));
                purchase.put("purchaseTime", System.currentTimeMillis());
                purchase.put("purchaseId", UUID.randomUUID().toString());
                purchase.put("developerPayload", request.getStringExtra("developerPayload"));
                purchase.put("purchaseState", 0);
                sOwned.add(purchase);

                resultCode[0] = android.app.Activity.RESULT_OK;
                data.putExtra("responseCode", RESULT_OK);
                // No signature goes with the purchase data here, unlike ONE store, which signs
                // each purchase for the app to verify.
                data.putExtra("purchaseData", purchase.toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return data;
    }

    /**
     * The login screen: the user logs in.
     */
    static Intent answerLogin(int[] resultCode) {
        synchronized (sLock) {
            sLoggedIn = true;
        }
        resultCode[0] = android.app.Activity.RESULT_OK;
        Intent data = new Intent();
        data.putExtra("responseCode", RESULT_OK);
        return data;
    }

    private static Intent screenIntent(String screen) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(STORE_PACKAGE, InAppPurchaseActivity.class.getName()));
        intent.putExtra(EXTRA_SCREEN, screen);
        return intent;
    }

    private static Bundle response(int responseCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("responseCode", responseCode);
        return bundle;
    }

    private static class StoreBinder extends IInAppPurchaseService.Stub {

        @Override
        public int isBillingSupported(int apiVersion, String packageName) {
            synchronized (sLock) {
                return sLoggedIn ? RESULT_OK : RESULT_NEED_LOGIN;
            }
        }

        @Override
        public Bundle getPurchaseIntent(int apiVersion, String packageName, String productId, String productName, String productType, String developerPayload) {
            synchronized (sLock) {
                if (!sLoggedIn) {
                    return response(RESULT_NEED_LOGIN);
                }
                if (!sCatalogue.containsKey(productId)) {
                    return response(RESULT_ITEM_UNAVAILABLE);
                }
                for (JSONObject owned : sOwned) {
                    if (owned.optString("productId").equals(productId)) {
                        return response(RESULT_ITEM_ALREADY_OWNED);
                    }
                }
            }

            Intent purchaseIntent = screenIntent(SCREEN_PURCHASE);
            purchaseIntent.putExtra("packageName", packageName);
            purchaseIntent.putExtra("productId", productId);
            purchaseIntent.putExtra("productName", productName);
            purchaseIntent.putExtra("productType", productType);
            purchaseIntent.putExtra("developerPayload", developerPayload);

            Bundle bundle = response(RESULT_OK);
            bundle.putParcelable("purchaseIntent", purchaseIntent);
            return bundle;
        }

        @Override
        public Bundle consumePurchase(int apiVersion, String packageName, String purchaseId) {
            synchronized (sLock) {
                Iterator<JSONObject> it = sOwned.iterator();
                while (it.hasNext()) {
                    if (it.next().optString("purchaseId").equals(purchaseId)) {
                        it.remove();
                        return response(RESULT_OK);
                    }
                }
            }
            return response(RESULT_ITEM_NOT_OWNED);
        }

        /**
         * Every owned purchase of the type in one page, so the continuation key is empty.
         */
        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String productType, String continuationKey) {
            ArrayList<String> purchases = new ArrayList<>();
            synchronized (sLock) {
                if (!sLoggedIn) {
                    return response(RESULT_NEED_LOGIN);
                }
                for (JSONObject owned : sOwned) {
                    if (owned.optString("packageName").equals(packageName)) {
                        purchases.add(owned.toString());
                    }
                }
            }
            Bundle bundle = response(RESULT_OK);
            bundle.putStringArrayList("purchaseDetailList", purchases);
            bundle.putString("continuationKey", "");
            return bundle;
        }

        /**
         * Unknown ids are left out.
         */
        @Override
        public Bundle getProductDetails(int apiVersion, String packageName, String productType, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<>();
            ArrayList<String> productIds = skusBundle.getStringArrayList("productDetailList");
            synchronized (sLock) {
                if (productIds != null) {
                    for (String productId : productIds) {
                        JSONObject product = sCatalogue.get(productId);
                        if (product != null && product.optString("type").equals(productType)) {
                            details.add(product.toString());
                        }
                    }
                }
            }
            Bundle bundle = response(RESULT_OK);
            bundle.putStringArrayList("productDetailList", details);
            return bundle;
        }

        @Override
        public Bundle getLoginIntent(int apiVersion, String packageName) {
            Bundle bundle = response(RESULT_OK);
            bundle.putParcelable("loginIntent", screenIntent(SCREEN_LOGIN));
            return bundle;
        }
    }
}
