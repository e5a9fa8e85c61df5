/*
 * Wraps the Play Billing client to connect, look up product details, buy, restore and consume
 * items through IIabService. A purchase passes through buyItem, checkSubsPurchase and
 * purchaseFlow, which stores the request item, the callback and a local record before launching
 * the flow. onPurchasesUpdated and handlePurchase then acknowledge the purchase or store it as
 * pending, and endPurchaseFlow clears that state. One async flag, taken by buyItem and by parallel
 * detail queries and released when each finishes, lets only one of them run at a time.
 * requestPurchase rebuilds the owned inventory, finishing local records and collecting promotion
 * purchases that buyItemWithExternalPayment later redeems.
 */
package com.galvano.platform.billing.pg.google;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.billing.GoogleExternalPayment;
import com.galvano.platform.billing.IabInventory;
import com.galvano.platform.billing.IabPurchase;
import com.galvano.platform.billing.IabResult;
import com.galvano.platform.billing.IabSkuDetails;
import com.galvano.platform.billing.JoypleIabAPI;
import com.galvano.platform.billing.JoypleInAppItem;
import com.galvano.platform.billing.pg.IIabService;
import com.galvano.platform.billing.pg.google.v2.GoogleLocalDataInfo;
import com.galvano.platform.billing.pg.google.v2.GoogleLocalDataManager;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.JoypleThreadManager;
import com.galvano.platform.common.internal.JoypleStatusManager;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instance is registered as the billing client's PurchasesUpdatedListener, so each purchase
 * result from launchBillingFlow comes back to onPurchasesUpdated on this same object and reads the
 * request fields below.
 */
public class GoogleIabService_v2 implements PurchasesUpdatedListener, IIabService {
    private static final String TAG = JoypleUtil.GetClassTagName(GoogleIabService_v2.class);

    /**
     * Activity used to launch the billing flow in purchaseFlow; it is the one given to the
     * constructor, not the one passed to buyItem.
     */
    private Activity mActivity;
    /**
     * Built in the constructor and set to null by stopIabService, after which any method that
     * reaches the client can no longer be used on this instance.
     */
    private BillingClient mBillingClient;
    /**
     * Set true only when setup returns OK and false on disconnect; executeServiceRequest reads it
     * to choose between running work now and reconnecting first.
     */
    private boolean mIsServiceConnected;
    /**
     * Guarded by mAsyncInProgressLock; true while a purchase flow or a parallel detail query holds
     * the single async slot, with mAsyncOperation naming it for the error message.
     */
    private boolean mAsyncInProgress = false;
    private String mAsyncOperation = "";
    /**
     * Holds the response code of the most recent setup; it stays -1 until the first
     * onBillingSetupFinished, so startIabService and isIabServiceInitialized treat that state as
     * not ready.
     */
    private int mBillingClientResponseCode = -1;

    // Payment callbacks
    private JoypleResultCallback<IabPurchase> mPurchaseCallback;
    /**
     * Item of the purchase in flight, set in purchaseFlow just before the flow launches and
     * cleared by endPurchaseFlow; onPurchasesUpdated and handlePurchase read it to match and
     * finish the purchase.
     */
    private JoypleInAppItem mRequestItem;

    /**
     * Keyed by sku; filled by checkInAppLocalData with PURCHASED in-app purchases that have an
     * empty order id and no local record, and emptied entry by entry once
     * buyItemWithExternalPayment has saved the receipt.
     */
    private HashMap<String, GoogleExternalPayment> mExternalPaymentProductIDs = new HashMap<>();
    /**
     * Device memory in megabytes, or 0 when it could not be read; enableParallelItemDetal compares
     * it against 2100.
     */
    private long mTotalRAM = 0;

    final private Object mAsyncInProgressLock = new Object();
    final private Object mReauestItemDetailsLock = new Object();

    /**
     * Shared state of one parallel detail query, reset at the start of each run: 0 in
     * mRequestResponseCode means no batch failed, otherwise it holds the code of the last batch
     * that did.
     */
    private AtomicInteger mRequestResponseCode;
    private AtomicInteger mGetItemInfoCnt;
    private BlockingQueue<List<IabSkuDetails>> mReceviceItemList;
    /**
     * Number of batches the current parallel query was split into; the query completes when
     * mGetItemInfoCnt reaches it.
     */
    private int mRequestItemInfoSize = 0;

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Only the first purchase of the list is handled. A result of OK with a null or empty list
        // still ends the flow with true, which deletes the local record stored for the request.
        int responseCode = billingResult.getResponseCode();

        // Parsing purchase information.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            if (purchases == null || purchases.size() == 0) {
                if (mPurchaseCallback != null) {
                    mPurchaseCallback.onResult(JoypleResult.getFailResult(IabResult.IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData"));
                }
                endPurchaseFlow(true);
                return;
            }

            // handlePurchase decides whether the flow ends: it calls endPurchaseFlow for a matched
            // PURCHASED purchase and for a PENDING one, but not for a purchase handled as an
            // outside purchase.
            handlePurchase(purchases.get(0));

        } else {
            // handle error
            String message;
            // Only ITEM_ALREADY_OWNED and USER_CANCELED pass the Google code through as the error
            // code; any other response keeps IABHELPER_UNKNOWN_ERROR and carries the code only in
            // the message, so a response code N yields "Google Error ( N )".
            int errorCode = IabResult.IABHELPER_UNKNOWN_ERROR;
            if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                message = "ITEM ALREADY OWNED";
                errorCode = BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED;
            } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                JoypleLogger.i(TAG + "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
                message = "User canceled.";
                // A cancelled request also drops its local record by product id, in addition to
                // the deletion by payment key that endPurchaseFlow(true) makes; mRequestItem is
                // read here, so it must still hold the request.
                GoogleLocalDataManager.getInstance().deletePurchaseDataWithProductID(mRequestItem.getProductId());
                errorCode = BillingClient.BillingResponseCode.USER_CANCELED;
            } else {
                message = "Google Error ( " + responseCode + " )";
            }

            if (mPurchaseCallback != null) {
                mPurchaseCallback.onResult(JoypleResult.getFailResult(errorCode, message));
            }
            // Ending with true on every error path deletes the stored record by payment key and
            // releases the async flag, so an error does not leave the request's record behind or
            // block the next purchase.
            endPurchaseFlow(true);
        }
    }

    /**
     * pending 처리 한 결제 건 완료 처리.
     *
     * @param googleLocalDataInfo
     */
    private void pendingBillingFinish(GoogleLocalDataInfo googleLocalDataInfo) {
        // Finishes a purchase that was stored while pending: it acknowledges with the stored token
        // and payload, rebuilds the purchase, saves the receipt to the server and only then
        // consumes and forgets it.
        JoypleLogger.d(TAG + "pending finish start");
        AcknowledgePurchaseParams.Builder acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(googleLocalDataInfo.getGooglePurchase().getPurchaseToken())
                        .setDeveloperPayload(googleLocalDataInfo.getGoogleDeveloperPayload());

        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams.build(), new AcknowledgePurchaseResponseListener() {

            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    try {
                        IabPurchase iabPurchase = new IabPurchase();
                        // setGooglePending builds the purchase from the stored Google purchase's
                        // JSON and signature plus the payload saved with the record; a
                        // JSONException here ends the work with nothing reported.
                        iabPurchase.setGooglePending(googleLocalDataInfo.getGooglePurchase().getOriginalJson(),
                                googleLocalDataInfo.getGooglePurchase().getSignature(),
                                googleLocalDataInfo.getGoogleDeveloperPayload());
                        /** Joyple Server Receipt Insert*/
                        JoypleIabAPI.requestSaveReceipt(iabPurchase, new JoypleResultCallback<JSONObject>() {
                            @Override
                            public void onResult(JoypleResult<JSONObject> result) {
                                // Consume, record deletion and the pending-success status happen
                                // only after the receipt is saved; a failed acknowledge, a failed
                                // save or a JSON error leaves the local record stored and sends no
                                // status.
                                if (result.isSuccess()) {
                                    JoypleLogger.d(TAG + "Google Pending Purchase Save Recepit Success!");
                                    // Pending 된 결제 consume
                                    consume(iabPurchase, null);
                                    // googleLocalDataInfo 삭제
                                    GoogleLocalDataManager.getInstance().deletePurchaseData(googleLocalDataInfo);
                                    //보류된 결제 승인 완료 메시지 전송.
                                    JoypleStatusManager.getInstance().notityStatus(JoypleStatusManager.Status.BILLING_GOOGLE_PENDING_SUCCESS);
                                }
                            }
                        });
                    } catch (JSONException e) {
                    }
                }
            }
        });
    }

    /**
     * 현재 요청한 결제 상품의 구매 건인지 확인한다.
     */
    private boolean checkInappBilling(Purchase purchase) {
        // A purchase counts as the current request only while a purchase callback is waiting and
        // its sku equals the requested product id; a purchase for another sku, or one arriving
        // with no request in flight, goes to handlePurchase's outside-purchase branch.
        return mPurchaseCallback != null
                && TextUtils.equals(mRequestItem.getProductId(), purchase.getSku());
    }

    /**
     * 결제 완료 처리 작업
     */
    private void handlePurchase(final Purchase purchase) {
        // Only the PURCHASED and PENDING states are handled; any other state returns without a
        // callback or endPurchaseFlow.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // A matched purchase is acknowledged and parsed by inappBillingResult before the
            // stored callback hears anything.
            if (checkInappBilling(purchase)) {
                inappBillingResult(mRequestItem, purchase, new JoypleResultCallback<IabPurchase>() {
                    @Override
                    public void onResult(JoypleResult<IabPurchase> result) {
                        mPurchaseCallback.onResult(result);
                        // Passing result.isSuccess() means the local record is deleted only when
                        // acknowledgement and parsing succeed; a failed result keeps it stored,
                        // yet the flow state and async flag are cleared either way.
                        endPurchaseFlow(result.isSuccess());
                    }
                });
            } else {
                // An unmatched PURCHASED purchase has no request waiting for it, so it is looked
                // up among the local records and finished from there; no callback is called and
                // the flow is not ended.
                JoypleLogger.d(TAG + "외부 Google Purchase Success : " + purchase.toString());
                //로컬에 저장된 정보 확인
                GoogleLocalDataManager.getInstance().getPurcaseLocalData(new JoypleResultCallback<List<GoogleLocalDataInfo>>() {
                    @Override
                    public void onResult(JoypleResult<List<GoogleLocalDataInfo>> result) {
                        for (GoogleLocalDataInfo googleLocalDataInfo : result.getContent()) {
                            JoypleLogger.d(TAG + "Google Local Data : " + googleLocalDataInfo);
                            // Each local record whose order id equals this purchase's order id is
                            // finished through pendingBillingFinish; when none match, nothing
                            // further happens to the purchase here.
                            if (googleLocalDataInfo.getOrderID().equals(purchase.getOrderId())) {
                                //완료 처리.
                                pendingBillingFinish(googleLocalDataInfo);
                            }
                        }
                    }
                });
            }
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            //결제 보류 상태.
            JoypleLogger.d(TAG + "PENDING Purchase : " + purchase.toString());
            //자사 결제가 실패할 때와 같이 정보를 삭제.
            GoogleLocalDataManager.getInstance().deletePurchaseData(mRequestItem.getPaymentKey());

            //구글 데이터 정보를 별도로 저장한다.
            GoogleLocalDataInfo googleLocalDataInfo = GoogleLocalDataInfo.newBuilder().joypleInAppItem(mRequestItem).googlePurchase(purchase).build();
            // The record saved here also carries the Google purchase, which pendingBillingFinish
            // later needs for its token, original JSON and signature.
            GoogleLocalDataManager.getInstance().savePurcaseData(googleLocalDataInfo);

            if (mPurchaseCallback != null) {
                mPurchaseCallback.onResult(JoypleResult.getFailResult(IabResult.BILLING_ERROR_PANDING, "PENDING Purchase!!"));
            }
            // The caller is told the purchase failed with BILLING_ERROR_PANDING, and the flow ends
            // so the async flag is released and a new purchase can start.
            endPurchaseFlow(true);
        }
    }

    /**
     * 결제 작업 종료시 호출
     *
     * @param success
     */
    private void endPurchaseFlow(boolean success) {
        // The record keyed by payment key is deleted only when a request item exists and success
        // is true; callback, item and async flag are cleared in every case, so each launched flow
        // must reach this method once or later buyItem calls fail as already in progress.
        if ((null != mRequestItem) && success) {
            GoogleLocalDataManager.getInstance().deletePurchaseData(mRequestItem.getPaymentKey());
        }
        mPurchaseCallback = null;
        mRequestItem = null;
        flagEndAsync();
    }

    /**
     * 구매 확인(acknowledge) 후 결과 전달
     */
    private void inappBillingResult(JoypleInAppItem item, Purchase googlePurchaseobject, JoypleResultCallback<IabPurchase> callback) {
        // Acknowledges with the purchase token and the item's PG developer payload, then builds the
        // result from the original JSON and signature. An empty order id is replaced by
        // paymentKey.userKey, so "P1" and "U9" give "P1.U9".
        AcknowledgePurchaseParams.Builder acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(googlePurchaseobject.getPurchaseToken())
                        .setDeveloperPayload(item.getPGDeveloperPayload());

        // The callback is called from the acknowledgement listener, so the result arrives
        // asynchronously, after this method has returned.
        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams.build(), new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult googleBillingResult) {
                // A failed acknowledgement passes Google's response code through as the error code
                // and builds no purchase.
                if (googleBillingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    callback.onResult(JoypleResult.getFailResult(googleBillingResult.getResponseCode(), "acknowledgePurchase error "));
                } else {
                    try {
                        IabPurchase iabPurchase = new IabPurchase();
                        // setGoogle parses the original JSON, so malformed JSON leads to the
                        // IABHELPER_BAD_RESPONSE result below instead of a purchase.
                        iabPurchase.setGoogle(item.getItemType(), googlePurchaseobject.getOriginalJson(), googlePurchaseobject.getSignature());
                        // Payment key and user key come from the request item, not from Google,
                        // and they also form the fallback order id below.
                        iabPurchase.setPaymentKey(item.getPaymentKey());
                        iabPurchase.setUserKey(item.getUserKey());
                        if(iabPurchase.getOrderId().isEmpty()) {
                            iabPurchase.setCustomOrderId(item.getPaymentKey()+"."+item.getUserKey());
                        }
                        callback.onResult(JoypleResult.getSuccessResult(iabPurchase));
                    } catch (JSONException e) {
                        callback.onResult(JoypleResult.getFailResult(
                                IabResult.IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."));
                    }
                }
            }
        });
    }

    /**
     * Builds the billing client with this instance as purchase listener but does not connect it;
     * startIabService or the first executeServiceRequest call opens the connection.
     */
    public GoogleIabService_v2(Activity activity) {
        this.mActivity = activity;

        // enablePendingPurchases lets Google return PENDING purchases, which handlePurchase stores
        // locally instead of finishing.
        mBillingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();

        // initialize local data manager
        GoogleLocalDataManager.getInstance().initialize(activity);

        ActivityManager activityManager = ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE));

        if (activityManager != null) {
            // Below JELLY_BEAN the memory size is left at 0, which keeps enableParallelItemDetal
            // from ever choosing parallel queries.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                mTotalRAM = 0;
            } else {
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(mi);
                // totalMem is in bytes and dividing by 1048576 gives megabytes, so 4294967296
                // bytes becomes 4096.
                mTotalRAM = mi.totalMem / 1048576L;
            }
        }
    }

    /**
     * 이 Activity에서 관련한 이벤트를 처리하는 지 확인한다.
     *
     * @param requestCode
     * @param resultCode
     * @param data
     * @return
     */
    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Always false; purchase results reach this service through onPurchasesUpdated, not
        // through activity results.
        return false;
    }

    /**
     * Purchase item
     *
     * @param activity        calling activity
     * @param inAppItem       InApp Item Information
     * @param developerLoad   Additional information to confirm payment
     * @param purchaseHandler Payment result and delivery
     */
    @Override
    public void buyItem(final Activity activity, final JoypleInAppItem inAppItem,
                        JSONObject developerLoad, final JoypleResultCallback<IabPurchase> purchaseHandler) {

        // The async flag is taken before any work, so a second buyItem, or a parallel detail
        // query, started before this flow ends fails at once with the in-progress error.
        try {
            flagStartAsync("launchPurchaseFlow");
        } catch (IabAsyncInProgressException e) { //It's async Error
            purchaseHandler.onResult(JoypleResult
                    .getFailResult(e.getErrorCode(), e.getErrorMessage()));
            return;
        }

        // 구독 상품을 이미 보유하고 있는지 확인
        checkSubsPurchase(inAppItem, new JoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                // A failed subscription check never launched a flow, so the flag is released here
                // before reporting.
                if (!result.isSuccess()) {
                    flagEndAsync();
                    purchaseHandler.onResult(JoypleResult.getFailResult(result));
                    return;
                }

                // 구매 요청 시작
                purchaseFlow(inAppItem, new JoypleResultCallback<IabPurchase>() {
                    @Override
                    public void onResult(JoypleResult<IabPurchase> result) {
                        // On success the flag stays taken until endPurchaseFlow; any failure
                        // releases it here, including failures that endPurchaseFlow already
                        // released, since releasing twice only resets the fields.
                        if (!result.isSuccess()) {
                            flagEndAsync();
                        }
                        purchaseHandler.onResult(result);
                    }
                });
            }
        });
    }

    /**
     * Purchase external payment item
     *
     * @param productId
     * @param developerPayload
     * @param resultCallback
     */
    @Override
    public void buyItemWithExternalPayment(final String productId, final String userKey, final String developerPayload,
                                           final JoypleResultCallback<IabPurchase> resultCallback) {
        // The list is empty until requestPurchase has found promotion purchases, so calling this
        // before that always fails with BILLING_ERROR_EMPTY_EXTERNAL_PAYMENT.
        if (mExternalPaymentProductIDs.size() == 0) {
            resultCallback.onResult(JoypleResult.getFailResult(IabResult.BILLING_ERROR_EMPTY_EXTERNAL_PAYMENT, "No external billing list"));
            return;
        }

        // find matched external payment item
        GoogleExternalPayment findExternalPayment = null;
        // The product id is matched against each entry's stored product id in turn, and the first
        // match wins; no match ends with BILLING_ERROR_NOT_FIND_PRODUCT_ID and an empty message.
        ArrayList<GoogleExternalPayment> list = new ArrayList<>(mExternalPaymentProductIDs.values());
        for (GoogleExternalPayment payment : list) {
            if (productId.equals(payment.getProductId())) {
                findExternalPayment = payment;
                break;
            }
        }

        if (findExternalPayment == null) {
            resultCallback.onResult(JoypleResult.getFailResult(IabResult.BILLING_ERROR_NOT_FIND_PRODUCT_ID, ""));
            return;
        }

        // The item passed to the server is built from the caller's user key and payload with the
        // entry's item type, the product id in both id positions and 0.
        final JoypleInAppItem finalRequestInAppItem = JoypleInAppItem.createJoypleInAppItem(userKey, findExternalPayment.getItemType(), productId, productId, 0, developerPayload);
        final GoogleExternalPayment finalFindExternalPayment = findExternalPayment;

        // 외부결제 복원 시에도 IAB토큰을 requestPaymentIabToken 으로부터 받는다.
        JoypleIabAPI.requestPaymentIabToken(finalRequestInAppItem, new JoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> result) {
                if (result.isSuccess()) {
                    JoypleLogger.d("[buyItemWithExternalPayment]requestPaymentIabToken onSuccessEvent");

                    // The payment key comes from the server reply's "payment_key" field; optString
                    // yields an empty string when the field is absent.
                    finalRequestInAppItem.setPaymentKey(result.getContent().optString("payment_key"));
                    try {
                        // The Purchase is rebuilt from the stored original JSON with an empty
                        // signature and then acknowledged like a normal purchase, so a malformed
                        // JSON ends in the IABHELPER_BAD_RESPONSE result below.
                        inappBillingResult(finalRequestInAppItem, new Purchase(finalFindExternalPayment.getOriginalJson(), ""),
                                new JoypleResultCallback<IabPurchase>() {
                                    @Override
                                    public void onResult(JoypleResult<IabPurchase> googleResult) {
                                        if (!googleResult.isSuccess()) {
                                            resultCallback.onResult(googleResult);
                                        } else {
                                            /** Joyple Server Receipt Insert*/
                                            final IabPurchase googlePurchase = googleResult.getContent();
                                            JoypleIabAPI.requestSaveReceipt(googlePurchase, new JoypleResultCallback<JSONObject>() {
                                                @Override
                                                public void onResult(JoypleResult<JSONObject> result) {
                                                    if (!result.isSuccess()) {
                                                        // When the receipt cannot be saved, the entry stays
                                                        // in mExternalPaymentProductIDs and the purchase is
                                                        // not consumed, so the same product can be tried
                                                        // again.
                                                        resultCallback.onResult(JoypleResult.getFailResult(result));
                                                    } else {
                                                        JoypleLogger.d(TAG + "Google ExternalPurchase Save Recepit Success!");

                                                        // Only after the receipt is saved is the entry
                                                        // removed, the purchase consumed with no callback
                                                        // and success reported to the caller.
                                                        mExternalPaymentProductIDs.remove(finalRequestInAppItem.getProductId());
                                                        consume(googlePurchase, null);
                                                        resultCallback.onResult(JoypleResult.getSuccessResult(googlePurchase));
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                    } catch (JSONException e) {
                        resultCallback.onResult(JoypleResult.getFailResult(IabResult.IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."));
                    }
                } else {
                    resultCallback.onResult(JoypleResult.getFailResult(result));
                }
            }
        });
    }

    /**
     * Consume item
     *
     * @param purchase        Purchased item you want to consume
     * @param consumeResponse Consume result
     */
    @Override
    public void consume(final IabPurchase purchase, final JoypleResultCallback<Void> consumeResponse) {
        // Runs through executeServiceRequest, so a disconnected client reconnects first;
        // consumeResponse may be null, and then the outcome is not reported to anyone.
        executeServiceRequest(new Runnable() {

            @Override
            public void run() {
                ConsumeParams.Builder consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getToken());

                mBillingClient.consumeAsync(consumeParams.build(), new ConsumeResponseListener() {


                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        // A failed consume reports Google's response code both as the error code
                        // and inside the message.
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            if (consumeResponse != null) {
                                consumeResponse.onResult(JoypleResult
                                        .getFailResult(billingResult.getResponseCode(), "Google Error ( " + billingResult.getResponseCode() + " )"));
                            }
                        } else if (consumeResponse != null) {
                            consumeResponse.onResult(JoypleResult.getSuccessResult());
                        }
                    }
                });
            }
        });
    }

    /**
     * RequestItem list for external payment
     *
     * @param callback Request result and update item SKU details in target
     */
    @Override
    public void getExternalPaymentItems(JoypleResultCallback<List<GoogleExternalPayment>> callback) {
        // Hands back a new list built from the map's values, so the caller's list and the map are
        // separate.
        callback.onResult(JoypleResult.getSuccessResult(new ArrayList<>(mExternalPaymentProductIDs.values())));
    }

    /**
     * Start IAB service
     *
     * @param callback Not return data but will notify success or failed when below conditions
     *                 1. service can use
     *                 2. service can not use because billing service initializing failed
     */
    @Override
    public void startIabService(final JoypleResultCallback<Void> callback) {
        // The runnable runs after setup finishes whatever its result, and success is judged from
        // the stored setup code, so a failed setup reports its Google response code.
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                if (mBillingClientResponseCode == BillingClient.BillingResponseCode.OK) {
                    callback.onResult(JoypleResult.getSuccessResult());
                } else {
                    callback.onResult(JoypleResult.getFailResult(mBillingClientResponseCode, "Google Error ( " + mBillingClientResponseCode + " )"));
                }
            }
        });
    }

    /**
     * Stop IAB service
     */
    @Override
    public void stopIabService() {
        JoypleLogger.d(TAG + "Destroying GoogleIabService.");

        // The client is released only when isReady() is true; after that this instance holds no
        // client.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    /**
     * OnPause
     */
    @Override
    public void onPause() {
    }

    /**
     * OnResume
     */
    @Override
    public void onResume() {
    }

    /**
     * Use case execute purchase flow
     */
    private void purchaseFlow(final JoypleInAppItem inAppItem, final JoypleResultCallback<IabPurchase> purchaseHandler) {
        // Launching the purchase flow. This kicks off the asynchronous process.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // The query asks for the single requested product, using the item's own type
                // string.
                List<String> skuList = new ArrayList<>();
                skuList.add(inAppItem.getProductId());

                SkuDetailsParams.Builder skuDetailsParams =
                        SkuDetailsParams.newBuilder();

                skuDetailsParams.setSkusList(skuList);
                skuDetailsParams.setType(inAppItem.getItemType());

                mBillingClient.querySkuDetailsAsync(skuDetailsParams.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

                        // Query failures go straight to purchaseHandler before any request state
                        // is stored, so buyItem's wrapper releases the flag and no local record
                        // exists.
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            purchaseHandler.onResult(JoypleResult
                                    .getFailResult(billingResult.getResponseCode(), "Google Error ( " + billingResult.getResponseCode() + " )"));
                        } else if (skuDetailsList.size() == 0) {
                            // An empty detail list means the product is unknown to Google for that
                            // type, and the purchase fails with 4 as its code.
                            purchaseHandler.onResult(JoypleResult
                                    .getFailResult(4, "Google Error ( 4 )"));
                        } else {
                            //구매 요청 전에 먼저 로컬 데이터로 저장.
                            mRequestItem = inAppItem;
                            // Request item and callback are stored and a local record saved before
                            // launching, because onPurchasesUpdated reads them and the record lets
                            // an unfinished purchase be matched by sku in checkInAppLocalData.
                            mPurchaseCallback = purchaseHandler;
                            //구글 데이터 정보를 별도로 저장한다.
                            GoogleLocalDataInfo googleLocalDataInfo = GoogleLocalDataInfo.newBuilder().joypleInAppItem(mRequestItem).build();
                            GoogleLocalDataManager.getInstance().savePurcaseData(googleLocalDataInfo);

                            BillingFlowParams.Builder flowParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(skuDetailsList.get(0));
                            // The outcome reaches purchaseHandler only through onPurchasesUpdated,
                            // which uses the fields set above.
                            mBillingClient.launchBillingFlow(mActivity, flowParams.build());
                        }
                    }
                });
            }
        });
    }

    /**
     * 인앱 아이템 구매 중복 체크용으로 추가한 Async 기능
     */
    class IabAsyncInProgressException extends Exception {
        /**
         * Carries the code and message that buyItem and queryItemDetailsWithParallel pass straight
         * into their failure results.
         */
        private int _errorCode;
        private String _errorMessage;

        IabAsyncInProgressException(int errorCode, String message) {
            super(message);
            _errorCode = errorCode;
            _errorMessage = message;
        }

        public int getErrorCode() {
            return _errorCode;
        }

        public String getErrorMessage() {
            return _errorMessage;
        }
    }

    /**
     * Billing Client(마켓 서비스) 연결 시도
     *
     * @param executeOnSuccess 완료 후 실행할 Runnable, Null 가능
     */
    private void startServiceConnection(final Runnable executeOnSuccess) {
        // Each call starts a new connection attempt; the result is handled in
        // onBillingSetupFinished and not returned here.
        mBillingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "Setup finished. Response code: " + billingResult.getResponseCode());
                // The code is stored before it is checked, so a failed setup stays visible to
                // startIabService and isIabServiceInitialized.
                mBillingClientResponseCode = billingResult.getResponseCode();
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The billing client is ready. You can query purchases here.
                    mIsServiceConnected = true;
                }
                // The runnable runs whatever the result, so callers such as startIabService read
                // mBillingClientResponseCode to tell success from failure.
                if (executeOnSuccess != null) {
                    executeOnSuccess.run();
                }
            }

            // Disconnection only clears the connected flag; executeServiceRequest reconnects on
            // the next request that needs the client.
            @Override
            public void onBillingServiceDisconnected() {
                // Try to restart the connection on the next request to
                // Google Play by calling the startConnection() method.
                mIsServiceConnected = false;
            }
        });
    }

    /**
     * 인앱 아이템 구매 중복 체크용으로 추가한 Async 기능
     */
    private void flagStartAsync(String refresher) throws IabAsyncInProgressException {
        // Test and set happen under one lock, so of two callers racing here only one can take the
        // slot and the other gets the exception.
        synchronized (mAsyncInProgressLock) {
            if (mAsyncInProgress) {
                String msg = "Can't start async operation ("
                        + refresher
                        + ") because another async operation ("
                        + mAsyncOperation + ") is in progress.";

                throw new IabAsyncInProgressException(3, msg);
            }
            mAsyncOperation = refresher;
            mAsyncInProgress = true;
            JoypleLogger.d(TAG + "Starting async operation: " + refresher);
        }
    }

    /**
     * 인앱 아이템 구매 중복 체크용으로 추가한 Async 기능
     */
    private void flagEndAsync() {
        // Clears the slot without checking who holds it; calling it when nothing is in progress
        // only resets the fields.
        synchronized (mAsyncInProgressLock) {
            JoypleLogger.d(TAG + "Ending async operation: " + mAsyncOperation);
            mAsyncOperation = "";
            mAsyncInProgress = false;
        }
    }

    /**
     * 구독 상품 가능한지 체크.
     */
    private boolean areSubscriptionsSupported() {
        // Asks the client whether the subscriptions feature is supported; any response other than
        // OK counts as unsupported and is logged.
        int responseCode = mBillingClient.isFeatureSupported("subscriptions").getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "areSubscriptionsSupported() got an error response: " + responseCode);
        }
        return responseCode == BillingClient.BillingResponseCode.OK;
    }

    /**
     * 인앱 아이템 구매 요청 시, 구독 아이템을 우선 확인
     */
    private void checkSubsPurchase(final JoypleInAppItem item, final JoypleResultCallback<Void> callback) {
        // In-App 상품인 경우 바로 Success
        if (item.getItemType().equals("inapp")) {
            // Only the type string "inapp" skips the check; any other type, not only "subs", goes
            // through the inventory query below.
            callback.onResult(JoypleResult.getSuccessResult());
            return;
        }

        // Subscription 상품인 경우, 구독중인지 확인
        requestPurchase(new JoypleResultCallback<IabInventory>() {
            @Override
            public void onResult(JoypleResult<IabInventory> result) {
                // A failed inventory query fails the purchase with the same error, so buyItem
                // releases its flag.
                if (!result.isSuccess()) {
                    callback.onResult(JoypleResult.getFailResult(result));
                    return;
                }

                IabInventory inventory = result.getContent();
                boolean canPurchase = true;

                if (inventory != null && inventory.getAllPurchases() != null) {
                    for (IabPurchase purchase : inventory.getAllPurchases()) {

                        // Purchase is refused only when a "subs" purchase of the same product
                        // belongs to a user key other than the logged-in one; the logged-in user's
                        // own subscription does not block it.
                        if (purchase.getItemType().equals("subs")
                                && purchase.getProductId().equals(item.getProductId())
                                && !(purchase.getUserKey().equals(Profile.getLoginUserKey()))) {
                            JoypleLogger.d(TAG + "Purchase Data : " + purchase.toString());
                            canPurchase = false;
                            break;
                        }
                    }
                }

                if (!canPurchase) {
                    callback.onResult(JoypleResult.getFailResult(IabResult.BILLING_ERROR_SUBSCRIPTION_ALREADY_OWNED,
                            "You already own a subscription product."));
                } else {
                    callback.onResult(JoypleResult.getSuccessResult());
                }
            }
        });
    }

    @Override
    public boolean isIabServiceInitialized() {
        // True only when the last setup returned OK and no disconnect has been reported since.
        return (mBillingClientResponseCode == BillingClient.BillingResponseCode.OK) && mIsServiceConnected;
    }

    private void executeServiceRequest(Runnable runnable) {
        // When connected, the work runs on the thread manager; otherwise it runs from the setup
        // callback of a new connection attempt, whatever that attempt returns.
        if (mIsServiceConnected) {
            JoypleThreadManager.getInstance().execute(runnable);
        } else {
            // If billing service was disconnected, we try to reconnect 1 time
            startServiceConnection(runnable);
        }
    }

    /**
     * requestPurchase 작업 병렬처리 작업 유무.
     * 1. 아이템 게수가 20개 초과
     * 2. Huawei 를 제외
     * 3. 메모리 2100MB 초과
     */
    private boolean enableParallelItemDetal(List<String> itemKeys) {
        // Parallel queries need more than 20 ids, a manufacturer string without the excluded name
        // and more than 2100 MB of memory: 45 ids with 4096 MB gives true, 20 ids gives false, and
        // 45 ids with 2048 MB gives false.
        boolean isEnable = false;
        if ((itemKeys == null || itemKeys.size() > 20) && !Build.MANUFACTURER.toLowerCase().contains("huawei")) {
            JoypleLogger.w(TAG + "Memory : " + mTotalRAM);
            if (mTotalRAM > 2100) {
                isEnable = true;
            }
        }

        return isEnable;
    }

    /**
     * 상품 정보 요청
     *
     * @param productIds Request items
     * @param callback   Callback function for request
     */
    @Override
    public void requestItemDetails(final boolean isSubscription,
                                   final List<String> productIds, final JoypleResultCallback<List<IabSkuDetails>> callback) {

        // Both paths deliver the detail list through the same callback type; only the parallel
        // path takes the async flag.
        if (enableParallelItemDetal(productIds)) {
            //병렬 통신 방식
            queryItemDetailsWithParallel(isSubscription, productIds, callback);
        } else {
            //순차 처리 방식.
            queryItemDetailsWithSerial(isSubscription, productIds, callback);
        }
    }

    /**
     * 상품 정보 병렬 통신.
     *
     * @param productIds
     * @param callback
     */
    private void queryItemDetailsWithParallel(final boolean isSubscription,
                                              final List<String> productIds, final JoypleResultCallback<List<IabSkuDetails>> callback) {
        // The parallel query holds the same async flag as buyItem, so it cannot run during a
        // purchase flow and blocks new purchases until it completes.
        try {
            flagStartAsync("queryItemDetails");
        } catch (IabAsyncInProgressException e) { // IAP가 이미 진행 중인 경우(async)
            callback.onResult(JoypleResult
                    .getFailResult(e.getErrorCode(), e.getErrorMessage()));
            return;
        }

        executeServiceRequest(new Runnable() {

            @Override
            public void run() {
                int serviceRequestCnt = 0;
                JoypleLogger.w(TAG + "Start ");
                List<List<String>> requesList = new ArrayList<>();
                // The ids are split into batches of 20: 45 ids give 2 full batches and a remainder
                // of 5, so three requests are sent.
                int presProductCnt = productIds.size() / 20;
                int restProductCnt = productIds.size() % 20;

                //요청 횟수 만큼 데이터 나누기.
                for (int i = 0; i < presProductCnt; i++) {
                    ArrayList<String> request = new ArrayList<>();
                    for (String sku : productIds.subList(i * 20, i * 20 + 20)) {
                        request.add(sku);
                    }
                    requesList.add(request);
                }

                if (restProductCnt != 0) {
                    ArrayList<String> restlist = new ArrayList<>();
                    for (String sku : productIds.subList(presProductCnt * 20, (presProductCnt * 20) + restProductCnt)) {
                        restlist.add(sku);
                    }
                    requesList.add(restlist);
                }

                // These instance fields are reset on every run and shared by the batch callbacks;
                // the async flag keeps a second parallel query from resetting them while one is
                // running.
                mRequestItemInfoSize = requesList.size();
                //요청 제어 값 초기화.
                mGetItemInfoCnt = new AtomicInteger(0);
                mRequestResponseCode = new AtomicInteger(0);

                // Capacity equals the batch count, and each batch adds at most one list, so put
                // never has to wait for room.
                mReceviceItemList = new ArrayBlockingQueue<>(mRequestItemInfoSize);

                for (List<String> request : requesList) {
                    serviceRequestCnt++;
                    JoypleLogger.w(TAG + "Run ItemDetail Thread Cnt : " + serviceRequestCnt);
                    // 순차 I/O 명령어 사용
                    queryItemDetailsWithSerial(isSubscription, request, new JoypleResultCallback<List<IabSkuDetails>>() {
                        @Override
                        public void onResult(JoypleResult<List<IabSkuDetails>> result) {
                            // A failed batch records its code but still counts toward completion,
                            // so the final callback is still reached.
                            if (!result.isSuccess()) {
                                JoypleLogger.w(TAG + "Error : " + result.getErrorCode());
                                mRequestResponseCode.set(result.getErrorCode());
                            } else {
                                if (result.getContent() == null) {
                                    JoypleLogger.w(TAG + "Error : " + result.getErrorCode());
                                } else {
                                    JoypleLogger.w(TAG + "가져온 아이템 갯수 : " + result.getContent().size());
                                    try {
                                        mReceviceItemList.put(result.getContent());
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // The batch that brings the count up to the batch count is the one
                            // that completes the query, whichever order the answers arrive in.
                            int requestCount = mGetItemInfoCnt.incrementAndGet();
                            JoypleLogger.w(TAG + "total : " + requestCount);

                            if (requestCount == mRequestItemInfoSize) {
                                // Any failed batch fails the whole query with the last recorded
                                // code, and the details from the successful batches are dropped.
                                if (mRequestResponseCode.get() != 0) {
                                    mReceviceItemList = null;
                                    flagEndAsync();
                                    callback.onResult(JoypleResult.getFailResult(mRequestResponseCode.get()
                                            , "Google Error ( " + mRequestResponseCode.get() + " )"));
                                } else {
                                    List<IabSkuDetails> list = new ArrayList<>();
                                    // Lists are drained in the order batches answered, so the
                                    // combined result need not follow the order of productIds.
                                    while (!mReceviceItemList.isEmpty()) {
                                        list.addAll(mReceviceItemList.poll());
                                    }
                                    mReceviceItemList = null;
                                    flagEndAsync();
                                    callback.onResult(JoypleResult.getSuccessResult(list));
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * 상품 정보 Serial 통신 종료 예외처리
     *
     * @param productIds
     * @param callback
     */
    private void queryItemDetailsWithSerial
    (final boolean isSubscription, final List<String> productIds,
     final JoypleResultCallback<List<IabSkuDetails>> callback) {

        // The whole id list is sent in one query, with type "subs" when isSubscription is true and
        // "inapp" otherwise.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder skuDetailsParams =
                        SkuDetailsParams.newBuilder();

                skuDetailsParams.setSkusList(productIds);
                if (isSubscription) { //Subscription
                    skuDetailsParams.setType("subs");
                } else { //In-App
                    skuDetailsParams.setType("inapp");
                }

                mBillingClient.querySkuDetailsAsync(skuDetailsParams.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            callback.onResult(JoypleResult
                                    .getFailResult(billingResult.getResponseCode(), "Google Error ( " + billingResult.getResponseCode() + " )"));
                        } else {
                            List<IabSkuDetails> returnValue = new ArrayList<>();
                            
                            // A null detail list yields an empty success, and a detail whose JSON
                            // cannot be parsed is left out rather than failing the query.
                            if(skuDetailsList != null) {
                                for(SkuDetails skuDetails : skuDetailsList) {
                                    try {
                                        returnValue.add(new IabSkuDetails(skuDetails.getType(), skuDetails.getOriginalJson()));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            callback.onResult(JoypleResult.getSuccessResult(returnValue));
                        }
                    }
                });
            }
        });
    }

    /**
     * 구매한 아이템 정보 동기화 (In-App / Subscriptions)
     */
    @Override
    public void requestPurchase(final JoypleResultCallback<IabInventory> callback) {
        // queryPurchases is called synchronously inside the runnable, so the work runs on
        // whichever thread executeServiceRequest uses, not on the caller's.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                Purchase.PurchasesResult result;
                IabInventory inv = new IabInventory();
                long start_milli = System.currentTimeMillis();
                result = mBillingClient.queryPurchases("inapp");

                long end_millisec = System.currentTimeMillis();
                JoypleLogger.i(TAG + "Querying purchases inapp elapsed time: " + (end_millisec - start_milli) + "ms");
                // An in-app query error fails the whole call and subscriptions are then never
                // queried.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    String message = "queryPurchases() got an error response code : " + result.getResponseCode();
                    JoypleLogger.w(TAG + message);
                    callback.onResult(JoypleResult
                            .getFailResult(result.getResponseCode(), message));
                } else {
                    for (Purchase it : result.getPurchasesList()) {
                        try {
                            JoypleLogger.i(TAG + "Not Consume purchases Item Info : " + it.toString());
                            // Only PURCHASED purchases are used. Acknowledged ones with an order
                            // id are added directly. Acknowledged ones with no order id and a
                            // developer payload get paymentKey.userKey parsed from the JSON. All
                            // others go to checkInAppLocalData.
                            if (it.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                if (it.isAcknowledged()) {
                                    if (!it.getOrderId().isEmpty()) {
                                        IabPurchase iabPurchase = new IabPurchase();
                                        iabPurchase.setGoogle("inapp", it.getOriginalJson(), it.getSignature());
                                        inv.addPurchase(iabPurchase);
                                        continue;
                                    }
                                    // orderID 없는 결제 처리 (본문에 보내는 값은 DeveloperPayload)
                                    if(!it.getDeveloperPayload().isEmpty()) {
                                        IabPurchase iabPurchase = new IabPurchase();
                                        iabPurchase.setGoogle("inapp", it.getOriginalJson(), it.getSignature());
                                        iabPurchase.setCustomOrderId(iabPurchase.getPaymentKey()+"."+iabPurchase.getUserKey());
                                        inv.addPurchase(iabPurchase);
                                        continue;
                                    }
                                }
                                // Purchases that are not acknowledged, or are acknowledged with
                                // neither order id nor payload, are settled through the local
                                // records, which blocks this thread until that check completes.
                                checkInAppLocalData(it, inv);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Let's check for subscriptions!
                    if (areSubscriptionsSupported()) {

                        // A subscription query error is only logged, and the call still succeeds
                        // with the in-app purchases found above.
                        result = mBillingClient.queryPurchases("subs");
                        end_millisec = System.currentTimeMillis();
                        JoypleLogger.i(TAG + "Querying purchases subs elapsed time: " + (end_millisec - start_milli) + "ms");

                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && result.getPurchasesList() != null) {

                            for (Purchase it : result.getPurchasesList()) {
                                try {
                                    JoypleLogger.i(TAG + "Subscription purchases Item Info : " + it.toString());
                                    if (it.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                        // Acknowledged subscriptions go straight into the
                                        // inventory; unacknowledged ones are settled against the
                                        // local records as in-app purchases are.
                                        if (it.isAcknowledged()) {
                                            IabPurchase iabPurchase = new IabPurchase();
                                            iabPurchase.setGoogle("subs", it.getOriginalJson(), it.getSignature());
                                            inv.addPurchase(iabPurchase);
                                        } else {
                                            //pending 확인 로직 추가.
                                            checkInAppLocalData(it, inv);
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            JoypleLogger.e(TAG + "Got an error response trying to query subscription purchases");
                        }
                    }

                    // The status is sent whenever the map holds entries, including entries left
                    // from earlier calls, before the inventory is returned.
                    if (mExternalPaymentProductIDs.size() > 0) {
                        JoypleStatusManager.getInstance().notityStatus(JoypleStatusManager.Status.BILLING_GOOGLE_EXTERNAL_PAYMENT);
                    }
                    callback.onResult(JoypleResult.getSuccessResult(inv));
                }
            }
        });
    }

    private void checkInAppLocalData(final Purchase it, final IabInventory inv) {
        try {
            // The latch blocks the calling thread until one of the three paths below counts it
            // down, so the caller sees the inventory only after this purchase is settled.
            final CountDownLatch latch = new CountDownLatch(1);

            //로컬 데이터(결제 보류중 된 결제) 에 대한 결제 완료 시도 및 확인 요청.
            GoogleLocalDataManager.getInstance().getPurcaseLocalData(new JoypleResultCallback<List<GoogleLocalDataInfo>>() {
                @Override
                public void onResult(JoypleResult<List<GoogleLocalDataInfo>> result) {
                    boolean isLocalData = false;
                    //로컬에 저장된 정보 확인
                    for (final GoogleLocalDataInfo googleLocalDataInfo : result.getContent()) {
                        // Only the first record with the same sku is used; its acknowledgement
                        // result decides the outcome and the loop stops.
                        if (it.getSku().equals(googleLocalDataInfo.getProductID())) {
                            //인앱 Pending 결제 이슈 확인.
                            isLocalData = true;
                            inappBillingResult(googleLocalDataInfo.getRequestInappItem(), it, new JoypleResultCallback<IabPurchase>() {
                                @Override
                                public void onResult(JoypleResult<IabPurchase> result) {
                                    // A failed acknowledgement does not add the purchase to the
                                    // inventory; it is consumed with no callback instead.
                                    if (!result.isSuccess()) {
                                        try {
                                            JoypleLogger.d(TAG + "test google responseCode : " + result.getErrorCode());
                                            IabPurchase iabPurchase = new IabPurchase();
                                            iabPurchase.setGoogle("inapp", it.getOriginalJson(), it.getSignature());
                                            consume(iabPurchase, null);
                                        } catch (JSONException e) {
                                        }
                                    } else {
                                        inv.addPurchase(result.getContent());
                                    }
                                    // The record is deleted and the latch released whatever the
                                    // acknowledgement returned, so each matched record is used
                                    // once.
                                    GoogleLocalDataManager.getInstance().deletePurchaseData(googleLocalDataInfo);
                                    latch.countDown();
                                }
                            });
                            break;
                        }
                    }

                    // With no matching record the purchase never enters the inventory: an empty
                    // order id stores it as a promotion payment keyed by sku, and any other is
                    // consumed with no callback.
                    if (!isLocalData) {
                        //보류 정보 없음.
                        //정산을 위한 외부 결제 내역
                        if (it.getOrderId().isEmpty()) {
                            //저장
                            mExternalPaymentProductIDs.put(it.getSku(),
                                    new GoogleExternalPayment(GoogleExternalPayment.PaymentType.GOOGLE_PROMOTION,
                                            it.getSku(),
                                            "inapp",
                                            it.getOriginalJson()));
                        } else {

                            try {
                                //일부로 cosume 요청만 본다.
                                IabPurchase iabPurchase = new IabPurchase();
                                iabPurchase.setGoogle("inapp", it.getOriginalJson(), it.getSignature());
                                consume(iabPurchase, null);
                            } catch (JSONException e) {
                            }
                        }
                        latch.countDown();
                    }
                }
            });
            // The latch is only released from callbacks, so this wait holds the thread until one
            // of them has run; any exception, including an interruption, is dropped and the
            // purchase adds nothing.
            latch.await();
        } catch (Exception e) {
        }
    }
}
