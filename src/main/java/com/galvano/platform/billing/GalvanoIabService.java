/*
 * Runs in-app billing for the logged-in user through a single market-specific IIabService, which
 * is picked from the configured market and the app's manifest metadata. init asks the server for
 * market info, builds the service and starts it. A purchase then gets a payment token from the
 * server, runs the market purchase, saves the receipt on the server, and finally either consumes
 * the item or stores local payment info. Restore gathers the market's owned purchases, re-saves
 * their receipts, and then fetches payment keys from the server. Every other call depends on the
 * static mBillingService, which is set only by init and cleared by stopService or a failed start.
 */
package com.galvano.platform.billing;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.galvano.platform.account.api.Profile;
import com.galvano.platform.billing.internal.BillingUtils;
import com.galvano.platform.billing.internal.LocalPayInfo;
import com.galvano.platform.billing.pg.IIabService;
import com.galvano.platform.billing.pg.alipay.AlipayIabService;
import com.galvano.platform.billing.pg.amazon.AmazonIabService;
import com.galvano.platform.billing.pg.google.GoogleIabService_v1;
import com.galvano.platform.billing.pg.google.GoogleIabService_v2;
import com.galvano.platform.billing.pg.mycard.MyCardIabService;
import com.galvano.platform.billing.pg.oneStore.OneStoreIabService_v4;
import com.galvano.platform.billing.pg.oneStore.OneStoreIabService_v5;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.JoypleThreadManager;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.log.collection.ExtraLogInfo;
import com.galvano.platform.common.log.collection.JoypleLogManager;
import com.galvano.platform.common.log.collection.LogInfo;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

/**
 * Process-wide singleton reached through getInstance. The billing service it drives is static, so
 * all callers share it.
 */
public class GalvanoIabService {
    /**
     * Legacy purchase callback. On every failure path in this class the purchase argument is null.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, IabPurchase purchase);
    }

    /**
     * Legacy inventory callback. The inventory is null when the query fails and is built from the
     * SKU details list on success.
     */
    public interface OnQueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, IabInventory inventory);
    }

    public interface OnIabSetupFinishedListener {
        /**
         * Called to notify that setup is complete.
         *
         * @param result The result of the setup process.
         */
        void onIabSetupFinished(IabResult result);
    }

    public interface OnRestoreItemsFinishedListener {
        /**
         * Called to notify that restore is complete.
         *
         * @param result The result of the restore process.
         * @param paymentKeys users paymentKey
         */
        void onRestoreItemsFinished(IabResult result, List<String> paymentKeys);
    }

    /**
     * Prefix joined directly onto the text of the debug log messages in this class.
     */
    private static final String TAG = JoypleUtil.GetClassTagName(GalvanoIabService.class);

    /**
     * Non-null only after a market service has been created in init; it is set back to null when
     * startup fails or stopService runs. Every public operation checks it first and reports
     * BILLING_NOT_CONNECT_MARKET or does nothing when it is null.
     */
    private static IIabService mBillingService;

    /**
     * Overwritten by each init call. It is later given to market service constructors, to market
     * purchase launches and to BillingUtils for reading and writing local pay info.
     */
    private Activity mActivity;

    /**
     * Holder idiom: INSTANCE is created when getInstance first touches this class, so no explicit
     * locking is needed.
     */
    private static class GalvanoIabHolder {
        public static final GalvanoIabService INSTANCE = new GalvanoIabService();
    }

    public static GalvanoIabService getInstance() {
        return GalvanoIabHolder.INSTANCE;
    }

    /**
     * Adapts the callback form of init to the legacy listener. A failure carries the error code
     * and message, and success becomes code 0 with an empty message.
     */
    @Deprecated
    public void init(Activity activity, final OnIabSetupFinishedListener listener) {
        init(activity, new JoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> joypleResult) {
                if (!joypleResult.isSuccess()) {
                    listener.onIabSetupFinished(new IabResult(joypleResult.getErrorCode(), joypleResult.getErrorMessage()));
                } else {
                    listener.onIabSetupFinished(new IabResult(0, ""));
                }
            }
        });
    }

    /**
     * Order matters here: the user key check runs before the already-initialised check, so a
     * logged-out user gets a failure even when a service is already running.
     */
    public void init(final Activity activity, final JoypleResultCallback<Void> callback) {
        mActivity = activity;
        if (TextUtils.isEmpty(Profile.getLoginUserKey())) {
            JoypleResult<Void> joypleResult = JoypleResult.getFailResult(IabResult.BILLING_ERROR_INITIALIZE_NOT_USERKEY, "BILLING_ERROR_INITIALIZE_NOT_USERKEY");
            callback.onResult(joypleResult);
            JoypleLogManager.getInstance().sendErrorLog(LogInfo.LogSubType.JOYPLE, 13010, joypleResult);
            return;
        }

        // Returns success without contacting the server, so switching markets requires stopService
        // first.
        if (mBillingService != null) {
            callback.onResult(JoypleResult.getSuccessResult());
            return;
        }

        // Server round trip. Only after it succeeds is a market service built from the returned
        // market_info.
        JoypleIabAPI.requestPaymentMarketInfo(new JoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> joypleResult) {
                if (!joypleResult.isSuccess()) {
                    callback.onResult(JoypleResult.getFailResult(joypleResult));
                    JoypleLogManager.getInstance().sendErrorLog(LogInfo.LogSubType.JOYPLE, 13030, joypleResult);
                } else {
                    JSONObject contentJObject = joypleResult.getContent();

                    // optJSONObject returns null if market_info is missing. That null is then
                    // handed on to the constructors that take market info.
                    JSONObject marketInfoJObject = contentJObject.optJSONObject("market_info");

                    // The field is assigned before startIabService completes, so during startup
                    // another init call sees it non-null and reports success at once.
                    mBillingService = createIabServe(activity, marketInfoJObject);

                    if (mBillingService == null) {
                        // A null service happens when the market has no case in createIabServe, or
                        // when the OneStore version from the manifest is neither 4 nor 5.
                        callback.onResult(JoypleResult.getFailResult(3, "Not exist iap:api_version meta data."));
                        return;
                    }

                    mBillingService.startIabService(new JoypleResultCallback<Void>() {
                        @Override
                        public void onResult(JoypleResult<Void> joypleResult) {
                            if (!joypleResult.isSuccess()) {
                                // Clearing the field lets a later init call create a new service
                                // and try again.
                                mBillingService = null;
                                callback.onResult(joypleResult);
                                JoypleLogManager.getInstance().sendErrorLog(LogInfo.LogSubType.SYSTEM, 13020, joypleResult);
                            } else {
                                callback.onResult(JoypleResult.getSuccessResult());
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Maps the configured market to one service implementation. Markets without a case return
     * null, which init reports as error 3.
     */
    private IIabService createIabServe(Activity activity, JSONObject marketInfoJObject) {
        IIabService billingService = null;

        switch (GameInfoManager.GetInstance().GetMarket()) {
            case MYCARD:
                billingService = new MyCardIabService(marketInfoJObject);
                break;
            case ALIPAY:
                // mActivity here is the same activity passed to init, because init stores it
                // before this method runs.
                billingService = new AlipayIabService(mActivity, marketInfoJObject);
                break;

            case GOOGLE:
                // Only the value 2 chooses v2. A missing key, missing metadata or any other number
                // falls back to v1; for example, a missing key in a present bundle reads as 0 and
                // gives v1.
                int googleBillingVersion = getGoogleBillingVersion(activity);
                if (googleBillingVersion == 2)
                    billingService = new GoogleIabService_v2(mActivity);
                else
                    billingService = new GoogleIabService_v1(mActivity);
                break;

            case AMAZON:
                billingService = new AmazonIabService(mActivity);
                break;
            case ONESTORE:
                // Only 4 and 5 produce a service. The default of -1, or 0 from a missing key,
                // leaves billingService null.
                int oneStoreApiVersion = getOneStoreClinetApiVersion(activity);
                if (oneStoreApiVersion == 4) {
                    billingService = new OneStoreIabService_v4(mActivity, marketInfoJObject, oneStoreApiVersion);
                } else if (oneStoreApiVersion == 5) {
                    billingService = new OneStoreIabService_v5(mActivity, marketInfoJObject, oneStoreApiVersion);
                }
                break;
        }

        return billingService;
    }

    /**
     * Stops the market connection and clears the shared service, so the next init fetches market
     * info and builds a fresh service.
     */
    public void stopService() {
        if (mBillingService != null) {
            mBillingService.stopIabService();
            mBillingService = null;
        }
    }

    /**
     * Forwards the activity lifecycle to the market service. It does nothing before init succeeds
     * or after stopService.
     */
    public void onResume() {
        if (mBillingService != null) {
            mBillingService.onResume();
        }
    }

    public void onPause() {
        if (mBillingService != null) {
            mBillingService.onPause();
        }
    }

    /**
     * Legacy wrapper around queryItemDetails. On success it copies every returned IabSkuDetails
     * into a new IabInventory and reports code 0 with the message "success".
     */
    @Deprecated
    public void queryInventoryItems(boolean isSubscription, final ArrayList<String> moreSkus,
                                    final OnQueryInventoryFinishedListener listener) {
        queryItemDetails(isSubscription, moreSkus, new JoypleResultCallback<List<IabSkuDetails>>() {
            @Override
            public void onResult(JoypleResult<List<IabSkuDetails>> joypleResult) {
                if (!joypleResult.isSuccess()) {
                    listener.onQueryInventoryFinished(new IabResult(joypleResult.getErrorCode(), joypleResult.getErrorMessage()), null);
                } else {
                    IabInventory inventory = new IabInventory();
                    for (IabSkuDetails skuDetails : joypleResult.getContent()) {
                        inventory.addSkuDetails(skuDetails);
                    }
                    listener.onQueryInventoryFinished(new IabResult(0, "success"), inventory);
                }
            }
        });
    }

    /**
     * @param isSubscription  item type - IN-APP(false), SUBSCRIPTION(true)
     * @param moreSkus        skus
     * @param callback        listener
     */
    public void queryItemDetails(final boolean isSubscription, final List<String> moreSkus,
                                 final JoypleResultCallback<List<IabSkuDetails>> callback) {
        // The user key is checked before the service, so a logged-out user gets
        // BILLING_ERROR_INITIALIZE_NOT_USERKEY even when billing is not initialised.
        if (TextUtils.isEmpty(Profile.getLoginUserKey())) {
            callback.onResult(JoypleResult.getFailResult(IabResult.BILLING_ERROR_INITIALIZE_NOT_USERKEY, "BILLING_ERROR_INITIALIZE_NOT_USERKEY"));
            return;
        }

        if (mBillingService == null) {
            callback.onResult(JoypleResult.getFailResult(IabResult.BILLING_NOT_CONNECT_MARKET,
                    "Cannot stop in-app purchase Service during async process. Will be stopped when async operation is finished."));
            return;
        }

        // The market service does the lookup. Both outcomes are passed through unchanged, and only
        // failures are also sent to the error log along with the item type and the requested SKUs.
        mBillingService.requestItemDetails(isSubscription, moreSkus, new JoypleResultCallback<List<IabSkuDetails>>() {
            @Override
            public void onResult(JoypleResult<List<IabSkuDetails>> joypleResult) {
                if (!joypleResult.isSuccess()) {
                    JoypleLogger.d(TAG + "failed Query Inventory");

                    callback.onResult(joypleResult);

                    JoypleLogManager.getInstance().sendErrorLog(LogInfo.LogSubType.SYSTEM, 13040,
                            joypleResult, new ExtraLogInfo("isSubscription", Boolean.valueOf(isSubscription)),
                            new ExtraLogInfo("items", moreSkus.toString()));
                } else {
                    JoypleLogger.d(TAG + "success Query Inventory");
                    callback.onResult(joypleResult);
                }
            }
        });
    }

    /**
     * Convenience overload that sends an empty description and an empty payload; the wrapper
     * listener only forwards the result.
     */
    public void buyItem(final String sku, final int price, final String title, final OnIabPurchaseFinishedListener listener) {
        buyItem(sku, price, title, "", "", new OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, IabPurchase info) {
                listener.onIabPurchaseFinished(result, info);
            }
        });
    }

    /**
     * Same as the full overload with an empty developer payload.
     */
    public void buyItem(final String sku, final int price, final String title, final String desc, final OnIabPurchaseFinishedListener listener) {
        buyItem(sku, price, title, desc, "", listener);
    }

    /**
     * Every purchase made through these public overloads is built as item type "inapp" for the
     * current login user key. Validation problems are recorded in the item's create result rather
     * than thrown here.
     */
    public void buyItem(final String sku, final int price, final String title, final String desc, final String payload, final OnIabPurchaseFinishedListener listener) {
        JoypleInAppItem joypleItem = JoypleInAppItem.createJoypleInAppItem(Profile.getLoginUserKey(), "inapp", sku, title, price, payload);

        buyItem(joypleItem, desc, new OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, IabPurchase info) {
                listener.onIabPurchaseFinished(result, info);
            }
        });
    }

    /**
     * Runs three checks in order: an initialised service, a non-empty user key, and a successful
     * item creation. Each failing check calls the listener with a null purchase and logs its own
     * error code before any server call is made.
     */
    private void buyItem(final JoypleInAppItem item, final String desc, final OnIabPurchaseFinishedListener listener) {
        if (mBillingService == null) {
            IabResult result = new IabResult(IabResult.BILLING_NOT_CONNECT_MARKET, "Market initialization failed. Please call after Market initialization.");
            listener.onIabPurchaseFinished(result, null);
            JoypleLogManager.getInstance().sendErrorLog(LogInfo.LogSubType.JOYPLE, 13050,
                    result.getResponse(), result.getMessage());
            return;
        }

        if (TextUtils.isEmpty(item.getUserKey())) {
            listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_ERROR_INITIALIZE_NOT_USERKEY, "BILLING_ERROR_INITIALIZE_NOT_USERKEY"), null);
            JoypleLogManager.getInstance().sendErrorLog(LogInfo.LogSubType.JOYPLE, 13060,
                    IabResult.BILLING_ERROR_INITIALIZE_NOT_USERKEY, "BILLING_ERROR_INITIALIZE_NOT_USERKEY");
            return;
        }

        // Holds the validation outcome from createJoypleInAppItem. A failure here stops the
        // purchase with that result's response code and message.
        JoypleInAppItem.InAppItemResult itemResult = item.getCreateResult();
        if (!itemResult.isSuccess()) {
            IabResult result = new IabResult(itemResult.getResponse(), itemResult.getMessage());
            listener.onIabPurchaseFinished(result, null);
            JoypleLogManager.getInstance().sendErrorLog(LogInfo.LogSubType.JOYPLE, 13070, itemResult.getResponse(), itemResult.getMessage());
            return;
        }

        // Success is reported with code 0 and the purchase from launchBuyItem. A failure is logged
        // along with the item's JSON description.
        launchBuyItem(desc, item, new JoypleResultCallback<IabPurchase>() {
            @Override
            public void onResult(JoypleResult<IabPurchase> joypleResult) {
                if (!joypleResult.isSuccess()) {
                    IabResult result = new IabResult(joypleResult.getErrorCode(), joypleResult.getErrorMessage());
                    listener.onIabPurchaseFinished(result, null);

                    ExtraLogInfo extraInfo = new ExtraLogInfo("items", item.getInfoWithJson());
                    JoypleLogManager.getInstance().sendErrorLog(LogInfo.LogSubType.SYSTEM, 13080,
                            joypleResult, extraInfo);
                } else {
                    IabResult result = new IabResult(0, "Setup successful.");
                    listener.onIabPurchaseFinished(result, joypleResult.getContent());
                }
            }
        });

    }

    /**
     * Chains three asynchronous steps: get a payment token from the server, run the market
     * purchase with it, then save the receipt on the server. The callback fires exactly once, at
     * whichever step fails first or after the last step succeeds.
     */
    private void launchBuyItem(final String desc, final JoypleInAppItem item, final JoypleResultCallback<IabPurchase> callback) {
        JoypleIabAPI.requestPaymentIabToken(item, desc, new JoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> joypleResult) {
                if (!joypleResult.isSuccess()) {
                    callback.onResult(JoypleResult.getFailResult(joypleResult));
                } else {
                    // optString gives an empty string when payment_key is absent. The item carries
                    // this key into the market purchase.
                    String paymentKey = joypleResult.getContent().optString("payment_key");
                    item.setPaymentKey(paymentKey);

                    JoypleLogger.d(TAG + "requestPaymentIabToken onSuccess, payment_key : " + paymentKey);

                    JoypleLogger.d(TAG + "launchPurchaseFlow!!!");

                    // The whole token response is handed to the market service along with the
                    // item, so the service can read any field it needs from it.
                    mBillingService.buyItem(mActivity, item, joypleResult.getContent(), new JoypleResultCallback<IabPurchase>() {
                        @Override
                        public void onResult(JoypleResult<IabPurchase> joypleResult) {
                            if (!joypleResult.isSuccess()) {
                                callback.onResult(joypleResult);
                            } else {
                                final IabPurchase purchase = joypleResult.getContent();

                                JoypleIabAPI.requestSaveReceipt(purchase, new JoypleResultCallback<JSONObject>() {
                                    @Override
                                    public void onResult(JoypleResult<JSONObject> joypleResult) {
                                        if (!joypleResult.isSuccess()) {
                                            callback.onResult(JoypleResult.getFailResult(joypleResult));
                                        } else {
                                            // In-app items are consumed through the market
                                            // service. For any other type, the payment key and
                                            // order id are stored locally, and restoreItemsAsync
                                            // later compares them to detect new orders.
                                            if (purchase.getItemType().equals("inapp")) {
                                                consumePurchaseItem(purchase);
                                            } else {
                                                BillingUtils.saveLocalPayInfo(mActivity, purchase.getPaymentKey(), purchase.getOrderId());
                                            }

                                            // Success is reported right after consume is
                                            // requested, without waiting for its result, which is
                                            // ignored anyway.
                                            callback.onResult(JoypleResult.getSuccessResult(purchase));
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns false before init so the host activity can handle the result itself. Otherwise the
     * market service decides whether the request code belongs to it.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (mBillingService == null) return false;

        return mBillingService.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Needs an initialised service and a logged-in user. After that, the listener is always
     * reached through requestPaymentFailRestoreResult, whether or not the market query succeeds.
     */
    public void restoreItems(final OnRestoreItemsFinishedListener listener) {
        if (mBillingService == null) {
            IabResult result = new IabResult(IabResult.BILLING_NOT_CONNECT_MARKET, "Market initialization failed. Please call after Market initialization.");
            listener.onRestoreItemsFinished(result, null);
            JoypleLogManager.getInstance().sendErrorLog(LogInfo.LogSubType.JOYPLE, 13090,
                    result.getResponse(), result.getMessage());
            return;
        }

        String userKey = Profile.getLoginUserKey();
        if (TextUtils.isEmpty(userKey)) {
            listener.onRestoreItemsFinished(new IabResult(IabResult.BILLING_ERROR_INITIALIZE_NOT_USERKEY, "BILLING_ERROR_INITIALIZE_NOT_USERKEY"), null);
            JoypleLogManager.getInstance().sendErrorLog(LogInfo.LogSubType.JOYPLE, 13100,
                    IabResult.BILLING_ERROR_INITIALIZE_NOT_USERKEY, "BILLING_ERROR_INITIALIZE_NOT_USERKEY");
            return;
        }

        // Asks the market for owned purchases. On failure the local re-save is skipped, but the
        // server restore request still runs.
        mBillingService.requestPurchase(new JoypleResultCallback<IabInventory>() {
            @Override
            public void onResult(JoypleResult<IabInventory> joypleResult) {
                if (!joypleResult.isSuccess()) {
                    JoypleLogManager.getInstance().sendErrorLog(LogInfo.LogSubType.SYSTEM, 13130, joypleResult);

                    JoypleIabAPI.requestPaymentFailRestore(Profile.getLoginUserKey(), new JoypleResultCallback<JSONObject>() {
                        @Override
                        public void onResult(JoypleResult<JSONObject> joypleResult) {
                            requestPaymentFailRestoreResult(joypleResult, listener);
                        }
                    });

                } else {
                    // A failure in the re-save step is only logged; the server restore request
                    // follows in either case.
                    restoreItemsAsync(joypleResult.getContent(), new JoypleResultCallback<Void>() {
                        @Override
                        public void onResult(JoypleResult<Void> joypleResult) {
                            if (!joypleResult.isSuccess()) {
                                JoypleLogManager.getInstance().sendErrorLog(LogInfo.LogSubType.JOYPLE, 13110, joypleResult.getErrorCode(), joypleResult.getErrorMessage());
                            }

                            JoypleIabAPI.requestPaymentFailRestore(Profile.getLoginUserKey(), new JoypleResultCallback<JSONObject>() {
                                @Override
                                public void onResult(JoypleResult<JSONObject> joypleResult) {
                                    requestPaymentFailRestoreResult(joypleResult, listener);
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    /**
     * Turns the server restore response into the listener call. On success, the paymentKeys list
     * comes from the response's payment_key string.
     */
    private void requestPaymentFailRestoreResult(JoypleResult<JSONObject> joypleResult, OnRestoreItemsFinishedListener listener) {
        if (!joypleResult.isSuccess()) {
            // Error code -109 is reported as success with an empty, non-null list. Every other
            // error gives a null list and is logged.
            if (joypleResult.getErrorCode() == -109) {
                List<String> paymentKeys = new LinkedList<>();
                listener.onRestoreItemsFinished(new IabResult(0, ""), paymentKeys);
            } else {
                listener.onRestoreItemsFinished(new IabResult(joypleResult.getErrorCode(), joypleResult.getErrorMessage()), null);

                JoypleLogManager.getInstance().sendErrorLog(LogInfo.LogSubType.JOYPLE, 13120, joypleResult);
            }
        } else {
            JoypleLogger.d(TAG + "restoreItems onSuccess!");

            JSONObject contentJObject = joypleResult.getContent();
            List<String> paymentKeys = getPaymentKeys(contentJObject.optString("payment_key"));

            listener.onRestoreItemsFinished(new IabResult(0, ""), paymentKeys);
        }
    }

    /**
     * Re-sends receipts for the owned purchases and updates the local subscription records. It
     * calls back only once every purchase has been handled, or at once when there are none.
     */
    private void restoreItemsAsync(final IabInventory inventory, final JoypleResultCallback<Void> callback) {
        // A null inventory, a null purchase list or an empty purchase list all count as nothing to
        // restore, so success is returned synchronously.
        if (inventory == null || inventory.getAllPurchases() == null || inventory.getAllPurchases().size() == 0) {
            callback.onResult(JoypleResult.getSuccessResult());
            return;
        }

        // Runs on a pooled thread because the latch below blocks until every receipt callback has
        // come back.
        JoypleThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The count equals the number of purchases, and each purchase counts down
                    // exactly once, either in its branch or in its receipt callback, so await
                    // returns after all have finished. For example, three purchases start the
                    // count at 3.
                    CountDownLatch restoreLatch = new CountDownLatch(inventory.getAllPurchases().size());

                    for (final IabPurchase purchase : inventory.getAllPurchases()) {
                        LocalPayInfo localPayInfo = BillingUtils.getLocalPayInfo(mActivity, purchase.getPaymentKey());

                        // A subscription with a stored local record is not re-saved. If the order
                        // id differs, the record is updated and a subscription check is requested;
                        // if it matches, nothing is done.
                        if (purchase.getItemType().equals("subs") && localPayInfo != null) {
                            if (!localPayInfo.getOrderId().equals(purchase.getOrderId())) {

                                BillingUtils.saveLocalPayInfo(mActivity, purchase.getPaymentKey(), purchase.getOrderId());

                                JoypleIabAPI.requestPaySubscriptionCheck(purchase.getToken(), null);
                            }
                            restoreLatch.countDown();
                        } else {
                            // Purchases that are not subscriptions, and subscriptions with no
                            // local record, have their receipt saved on the server again.
                            JoypleIabAPI.requestSaveReceipt(purchase, new JoypleResultCallback<JSONObject>() {
                                @Override
                                public void onResult(JoypleResult<JSONObject> joypleResult) {
                                    if (purchase.getItemType().equals("inapp")) {

                                        // An in-app purchase is consumed unless the save result's
                                        // error code is -4, -5 or -30, so a failed save with any
                                        // other code still leads to consumption.
                                        if (joypleResult.getErrorCode() != -4 && joypleResult.getErrorCode() != -5 && joypleResult.getErrorCode() != -30) {
                                            JoypleLogger.d(TAG + "finished consume, errorCode : " + joypleResult.getErrorCode());

                                            consumePurchaseItem(purchase);
                                        }
                                    } else {
                                        // For non-inapp purchases, the local record is written on
                                        // success. It is also written on error -419, which in
                                        // addition triggers a subscription check; any other error
                                        // leaves the local record untouched.
                                        if (joypleResult.isSuccess()) {
                                            BillingUtils.saveLocalPayInfo(mActivity, purchase.getPaymentKey(), purchase.getOrderId());
                                        } else {
                                            if (joypleResult.getErrorCode() == -419) {
                                                BillingUtils.saveLocalPayInfo(mActivity, purchase.getPaymentKey(), purchase.getOrderId());

                                                JoypleIabAPI.requestPaySubscriptionCheck(purchase.getToken(), null);
                                            }
                                        }
                                    }

                                    // Counted down in every path of the receipt callback, so the
                                    // await cannot be left short by one purchase.
                                    restoreLatch.countDown();
                                }
                            });
                        }
                    }
                    restoreLatch.await();
                } catch (Exception e) {
                }

                // Success is reported even if an exception interrupted the loop or the wait, so
                // restoreItems always goes on to the server request.
                callback.onResult(JoypleResult.getSuccessResult());
            }
        });
    }

    /**
     * Splits the comma-separated string and cuts a 20-character key from each piece. The first
     * piece skips its first two characters (indices 2 to 21), and later pieces skip one (indices 1
     * to 20). For example, two pieces give a list of two keys in their original order.
     */
    private List<String> getPaymentKeys(String restorePaymentKeys) {
        List<String> paymentKeys = new LinkedList<>();

        String[] split = restorePaymentKeys.split(",");

        for (int i = 0; i < split.length; i++) {
            if (i == 0) {
                paymentKeys.add(split[i].substring(2, 22));
            } else {
                paymentKeys.add(split[i].substring(1, 21));
            }
        }

        return paymentKeys;
    }

    /**
     * The consume result is ignored. The call does nothing if the service was stopped before a
     * delayed receipt callback arrives.
     */
    private void consumePurchaseItem(IabPurchase purchaseInfo) {
        if (mBillingService == null) return;

        mBillingService.consume(purchaseInfo, new JoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {

            }
        });
    }

    /**
     * Reads the OneStore client API version from the application metadata key iap:api_version. It
     * returns -1 when the metadata bundle is null or the package lookup fails, and Bundle.getInt
     * returns 0 when the key is absent.
     */
    private int getOneStoreClinetApiVersion(Activity activity) {
        int appVersion = -1;

        PackageManager pm;
        ApplicationInfo appInfo;

        try {
            pm = activity.getPackageManager();
            String packageName = activity.getPackageName();

            appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);

            if (appInfo.metaData != null)
                appVersion = appInfo.metaData.getInt("iap:api_version");
        } catch (PackageManager.NameNotFoundException e) {
            JoypleLogger.d(TAG + " Could not get package name " + e);
        }

        return appVersion;
    }

    /**
     * Reads iap:google_billing_version from the application metadata. The default of 1 is kept
     * when there is no metadata bundle or the lookup fails, but an absent key in an existing
     * bundle yields 0.
     */
    private int getGoogleBillingVersion(final Activity activity) {
        PackageManager pm;
        ApplicationInfo appInfo;
        int result = 1;

        try {
            pm = activity.getPackageManager();
            String packageName = activity.getPackageName();

            appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);

            if (appInfo.metaData != null)
                result = appInfo.metaData.getInt("iap:google_billing_version");
        } catch (PackageManager.NameNotFoundException e) {
            JoypleLogger.d(TAG + " Could not get package name " + e);
        }

        return result;
    }

    /**
     * Unlike the other entry points, this checks the userKey argument rather than the profile and
     * fails with BILLING_ERROR_NOT_USERKEY. The market service's result is then passed through
     * unchanged.
     */
    public void buyItemWithExternalPayment(String productId, String userKey, String name, final JoypleResultCallback<IabPurchase> callback) {
        if (TextUtils.isEmpty(userKey)) {
            callback.onResult(JoypleResult.getFailResult(IabResult.BILLING_ERROR_NOT_USERKEY, "BILLING_ERROR_NOT_USERKEY"));
            return;
        }

        if (mBillingService == null) {
            callback.onResult(JoypleResult.getFailResult(IabResult.BILLING_NOT_CONNECT_MARKET,
                    "Cannot stop in-app purchase Service during async process. Will be stopped when async operation is finished."));
            return;
        }

        mBillingService.buyItemWithExternalPayment(productId, userKey, name, new JoypleResultCallback<IabPurchase>() {
            @Override
            public void onResult(JoypleResult<IabPurchase> joypleResult) {
                callback.onResult(joypleResult);
            }
        });
    }

    /**
     * Requires a logged-in user and an initialised service, checked in that order. The market
     * service's list of external payment items is returned unchanged.
     */
    public void getExternalPaymentItems(final JoypleResultCallback<List<GoogleExternalPayment>> callback) {
        final String userKey = Profile.getLoginUserKey();
        if (TextUtils.isEmpty(userKey)) {
            callback.onResult(JoypleResult.getFailResult(IabResult.BILLING_ERROR_INITIALIZE_NOT_USERKEY, "BILLING_ERROR_INITIALIZE_NOT_USERKEY"));
            return;
        }

        if (mBillingService == null) {
            callback.onResult(JoypleResult.getFailResult(IabResult.BILLING_NOT_CONNECT_MARKET,
                    "Cannot stop in-app purchase Service during async process. Will be stopped when async operation is finished."));
            return;
        }

        mBillingService.getExternalPaymentItems(new JoypleResultCallback<List<GoogleExternalPayment>>() {
            @Override
            public void onResult(JoypleResult<List<GoogleExternalPayment>> joypleResult) {
                callback.onResult(joypleResult);
            }
        });
    }

}
