/*
 * Wraps a billing client for in-app products and subscriptions behind the IIabService interface:
 * connecting, querying product details, listing owned purchases, consuming, and launching the
 * purchase flow. Nearly every request goes through executeServiceRequest, which runs the request
 * at once when connected or first starts a connection and runs it once setup reports back. Product
 * detail lookups run either as one request or, for large lists on devices with enough memory, as
 * 20-id chunks whose callbacks are merged through shared counters and a queue. A purchase is
 * started by buyItem, which keeps the item and callback in fields; the result comes back later
 * through onPurchasesUpdated, which answers that stored callback and clears it. A lock-guarded
 * flag stops two chunked detail queries from overlapping.
 */
package com.galvano.platform.billing.pg.google;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.galvano.platform.account.api.Profile;
import com.galvano.platform.billing.GoogleExternalPayment;
import com.galvano.platform.billing.IabInventory;
import com.galvano.platform.billing.IabPurchase;
import com.galvano.platform.billing.IabResult;
import com.galvano.platform.billing.IabSkuDetails;
import com.galvano.platform.billing.JoypleInAppItem;
import com.galvano.platform.billing.pg.IIabService;
import com.galvano.platform.billing.pg.google.v1.api.BillingClient;
import com.galvano.platform.billing.pg.google.v1.api.BillingClientStateListener;
import com.galvano.platform.billing.pg.google.v1.api.BillingFlowParams;
import com.galvano.platform.billing.pg.google.v1.api.ConsumeResponseListener;
import com.galvano.platform.billing.pg.google.v1.api.Purchase;
import com.galvano.platform.billing.pg.google.v1.api.PurchasesUpdatedListener;
import com.galvano.platform.billing.pg.google.v1.api.SkuDetails;
import com.galvano.platform.billing.pg.google.v1.api.SkuDetailsParams;
import com.galvano.platform.billing.pg.google.v1.api.SkuDetailsResponseListener;
import com.galvano.platform.common.AuthType;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.JoypleSharedPreferenceManager;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleIabService_v1 implements IIabService, PurchasesUpdatedListener {

    private static final String TAG = JoypleUtil.GetClassTagName(GoogleIabService_v1.class);

    // Number of product ids per item detail request in parallel mode
    private static final int DEVIDE_LIST_SIZE = 20;

    /**
     * Set true only when setup answers OK and set false when the service disconnects;
     * executeServiceRequest reads it to decide whether to reconnect first.
     */
    private boolean mIsServiceConnected;

    /**
     * Guards mAsyncInProgress and mAsyncOperation, so checking and setting the flag in
     * flagStartAsync happen as one step.
     */
    final private Object mAsyncInProgressLock = new Object();
    boolean mAsyncInProgress = false;
    private String mAsyncOperation = "";

    /**
     * Item and callback of the purchase in flight, saved by buyItem and read by
     * onPurchasesUpdated, which sets both back to null after answering.
     */
    private JoypleInAppItem mRequestItem;
    private JoypleResultCallback<IabPurchase> mPurchaseCallback;
    private Activity mActivity;

    private BillingClient mBillingClient;
    /**
     * Holds the last setup response code; until the first setup finishes it stays -1, so
     * isIabServiceInitialized reports false.
     */
    private int mBillingClientResponseCode = -1; // No setup result yet

    /**
     * Batch state for the chunked detail query: the expected number of chunk answers, how many
     * have arrived, the item lists received, and the last nonzero error code. Each batch creates
     * these anew.
     */
    private int mRequestItemInfoSize = 0;
    private AtomicInteger mGetItemInfoCnt;
    private BlockingQueue<List<IabSkuDetails>> mReceviceItemList;
    private AtomicInteger mRequestResponseCode;

    /**
     * Total device memory in MiB, filled by the constructor; stays 0 if the activity service is
     * unavailable, which turns chunked queries off.
     */
    private long mTotalRAM = 0;

    /**
     * Picks the chunked path only when the list is null or holds more than 20 ids, the
     * manufacturer string does not contain the excluded name, and memory exceeds 2100 MiB.
     * Example: 45 ids on a 3 GiB device (3072 MiB) gives true; 45 ids with 2048 MiB gives false.
     */
    private boolean enableParallelItemDetal(List<String> skus) {

        boolean bResult = false;

        if ( skus == null || skus.size() > 20) {
            if( Build.MANUFACTURER.toLowerCase().contains("huawei") == false ) {

                JoypleLogger.w(TAG+"Memory : " + mTotalRAM);
                if ( mTotalRAM > 2100 ) {
                    bResult = true;
                }

            }
        }

        return bResult;
    }

    /**
     * Stores the activity and posts creation of the billing client to the UI thread, so
     * mBillingClient stays null until that runnable runs; runOnUiThread runs it at once when
     * already on the UI thread.
     */
    public GoogleIabService_v1(Activity activity) {
        mIsServiceConnected = false;
        mBillingClient = null;
        mActivity = activity;
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                mBillingClient = BillingClient.newBuilder(mActivity).setListener(GoogleIabService_v1.this).build();
            }
        });

        ActivityManager actManager = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
        if ( actManager != null ) {
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            actManager.getMemoryInfo(memInfo);

            // Divides bytes by 1048576 to get MiB; for example 3221225472 bytes becomes 3072.
            mTotalRAM = memInfo.totalMem/0x100000;
        }
    }

    /**
     * True only after a setup that answered OK and while no disconnect has been reported since.
     */
    public boolean isIabServiceInitialized() {
        return (mBillingClientResponseCode == BillingClient.BillingResponse.OK && mIsServiceConnected);
    }

    public void onResume() {
    }

    public void onPause() {
    }

    /**
     * Ends the connection and drops the client only if it reports ready; otherwise the client
     * reference is kept.
     */
    public void stopIabService() {
        JoypleLogger.d(TAG+ "Destroying GoogleIabService.");

        if ( mBillingClient != null && mBillingClient.isReady() ) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    /**
     * Connects and then reports the setup code: success for OK, otherwise a failure result whose
     * code and message carry the setup code.
     */
    public void startIabService(final JoypleResultCallback<Void> callback) {

        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                if(mBillingClientResponseCode == BillingClient.BillingResponse.OK) {
                    callback.onResult(JoypleResult.getSuccessResult());
                } else {
                    callback.onResult(JoypleResult.getFailResult(mBillingClientResponseCode, "Google Error ( " + mBillingClientResponseCode + " )"));
                }
            }
        });
    }

    /**
     * Marks one async operation as running under the lock; a second caller gets an exception with
     * code 3 that names both operations, and the flag stays set until flagEndAsync.
     */
    private void flagStartAsync(String refString) throws IabAsyncInProgressException {
        synchronized (mAsyncInProgressLock) {
            if (mAsyncInProgress) {
                String asyncInProgressErrorString = "Can't start async operation (" + refString + ") because another async operation (" + mAsyncOperation + ") is in progress.";
                throw new IabAsyncInProgressException(3, asyncInProgressErrorString);
            }
            mAsyncOperation = refString;
            mAsyncInProgress = true;

            JoypleLogger.d(TAG + "Starting async operation: " + refString);
        }
    }

    /**
     * Clears the running-operation flag and its name so the next flagStartAsync succeeds.
     */
    private void flagEndAsync() {
        synchronized (mAsyncInProgressLock) {
            JoypleLogger.d(TAG + "Ending async operation: " + mAsyncOperation);
            mAsyncOperation = "";
            mAsyncInProgress = false;
        }
    }

    /**
     * Splits the ids into chunks of DEVIDE_LIST_SIZE, sends one serial query per chunk, and
     * answers the caller once every chunk has answered. The async flag is taken first, so a second
     * chunked query started before this one ends fails with code 3.
     */
    private void queryItemDetailsWithParallel(final boolean isSubscription, final List<String> productIds, final JoypleResultCallback<List<IabSkuDetails>> callback) {

        try {
            flagStartAsync("queryItemDetails");
        } catch (IabAsyncInProgressException e) {
            callback.onResult(JoypleResult.getFailResult(e.getErrorCode(), e.getErrorMessage()));
            return;
        }

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                JoypleLogger.w(TAG+"Start ");
                List<List<String>> distributedList = new ArrayList<>();

                // Full chunks and leftover: 45 ids give listCnt 2 and remainCnt 5, so the sublists
                // are [0,20), [20,40) and [40,45), three requests in total.
                int listCnt = productIds.size()/ DEVIDE_LIST_SIZE;
                int remainCnt = productIds.size()% DEVIDE_LIST_SIZE;

                List<String> part;
                for( int index = 0; index < listCnt; index++ ) {
                    part = new ArrayList<>();
                    for (String productId : productIds.subList(index*DEVIDE_LIST_SIZE, DEVIDE_LIST_SIZE + (index * DEVIDE_LIST_SIZE))) {
                        part.add(productId);
                    }
                    distributedList.add(part);
                }

                // A leftover chunk is added only when the size is not a multiple of 20; 40 ids
                // give exactly two chunks.
                if ( remainCnt != 0 ) {
                    part = new ArrayList<>();
                    for (String productId : productIds.subList(listCnt * DEVIDE_LIST_SIZE, remainCnt + (listCnt * DEVIDE_LIST_SIZE))) {
                        part.add(productId);
                    }
                    distributedList.add(part);
                }

                // Sets up the batch state before any request starts, since chunk callbacks read
                // these fields; the queue capacity equals the chunk count, one slot per chunk.
                mRequestItemInfoSize = distributedList.size();
                mGetItemInfoCnt = new AtomicInteger(0);
                mRequestResponseCode = new AtomicInteger(0);
                mReceviceItemList = new ArrayBlockingQueue<>(mRequestItemInfoSize);

                // 1. 호출 시작.
                int cnt = 0;
                for (final List<String> list : distributedList) {
                    cnt++;

                    final int callCnt = cnt;

                    JoypleLogger.w(TAG+"Run ItemDetail Thread Cnt : " + callCnt);
                    // Each chunk runs through the serial query; its callback counts itself in, and
                    // the one that reaches the chunk count delivers the merged answer.
                    queryItemDetailsWithSerial(isSubscription, list, new JoypleResultCallback<List<IabSkuDetails>>() {
                        @Override
                        public void onResult(JoypleResult<List<IabSkuDetails>> result) {

                            // A failed chunk overwrites the shared error code, so when several
                            // fail the reported code is the last one written.
                            if ( result.isSuccess() == false ) {
                                JoypleLogger.w(TAG+"Error : " + result.getErrorCode());
                                mRequestResponseCode.set(result.getErrorCode());
                            } else {

                                // A successful chunk with no content is not queued but is still
                                // counted below, so the batch can still finish.
                                if (result.getContent() == null) {
                                    JoypleLogger.w(TAG + "Error : " + result.getErrorCode());
                                } else {
                                    JoypleLogger.w(TAG+"가져온 아이템 갯수 : " + result.getContent().size());
                                    try {
                                        mReceviceItemList.put(result.getContent());
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // Every answer is counted, success or failure, so the total reaches
                            // the chunk count once each chunk has replied exactly once.
                            int totalCnt = mGetItemInfoCnt.incrementAndGet();

                            JoypleLogger.w(TAG+"total : " + totalCnt);

                            if (totalCnt == mRequestItemInfoSize) {

                                // Zero in the shared code means no chunk failed; the merge then
                                // drains the queue in arrival order, so item order follows which
                                // chunk answered first rather than the input order.
                                if ( mRequestResponseCode.get() == 0 ) {

                                    List<IabSkuDetails> results = new ArrayList<>();

                                    // 결과 정리.
                                    while (!mReceviceItemList.isEmpty()) {
                                        results.addAll(mReceviceItemList.poll());
                                    }

                                    mReceviceItemList = null;

                                    flagEndAsync();

                                    callback.onResult(JoypleResult.getSuccessResult(results));
                                }else {

                                    // On failure the items already received are dropped and only
                                    // the error code is reported.
                                    mReceviceItemList = null;

                                    flagEndAsync();

                                    callback.onResult(JoypleResult.getFailResult(mRequestResponseCode.get(), "Google Error ( " + mRequestResponseCode.get() + " )"));
                                }
                            }

                        }
                    });
                }
            }
        });
    }

    /**
     * Sends a single detail request of the chosen type for all given ids. A non-OK response
     * becomes a failure result; an OK response with a null list yields an empty success list, and
     * entries whose JSON fails to parse are skipped.
     */
    private void queryItemDetailsWithSerial(final boolean isSubscription, final List<String> productIds, final JoypleResultCallback<List<IabSkuDetails>> callback) {

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {

                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(productIds);

                if ( isSubscription ) {
                    params.setType(BillingClient.SkuType.SUBS);
                } else {
                    params.setType(BillingClient.SkuType.INAPP);
                }

                mBillingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {

                                if(responseCode != BillingClient.BillingResponse.OK) {
                                    callback.onResult(JoypleResult.getFailResult(responseCode, "Google Error ( " + responseCode + " )"));
                                } else {
                                    List<IabSkuDetails> purchaseItemList = new ArrayList<IabSkuDetails>();
                                    if (skuDetailsList != null) {
                                        for(SkuDetails skuDetails : skuDetailsList) {
                                            try {
                                                // Each entry is rebuilt from its type and original
                                                // JSON, so IabSkuDetails parses the raw JSON itself
                                                // and may throw JSONException.
                                                purchaseItemList.add(new IabSkuDetails(skuDetails.getType(), skuDetails.getOriginalJson()));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                    callback.onResult(JoypleResult.getSuccessResult(purchaseItemList));
                                }

                            }
                        });
            }
        });
    }

    /**
     * Chooses chunked or single-request lookup using enableParallelItemDetal; both report through
     * the same callback type.
     */
    public void requestItemDetails(final boolean isSubscription, final List<String> productIds, final JoypleResultCallback<List<IabSkuDetails>> callback) {
        if ( enableParallelItemDetal(productIds) ) {
            // 병렬처리
            queryItemDetailsWithParallel(isSubscription, productIds, callback);
        } else {
            // 직렬처리
            queryItemDetailsWithSerial(isSubscription, productIds, callback);
        }
    }

    /**
     * Asks the client whether subscriptions are supported; any code other than OK is logged and
     * counts as unsupported. Needs mBillingClient to be set.
     */
    public boolean areSubscriptionsSupported() {
        int response = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (response != BillingClient.BillingResponse.OK) {
            JoypleLogger.w(TAG+"areSubscriptionsSupported() got an error response: " + response);
        }

        return response == BillingClient.BillingResponse.OK;
    }

    /**
     * Gathers owned, unconsumed in-app purchases and, when supported, subscriptions into one
     * inventory. The purchase queries are synchronous calls on the client, so they run on whatever
     * thread runs the request.
     */
    public void requestPurchase(final JoypleResultCallback<IabInventory> callback) {

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                long startMillis = System.currentTimeMillis();
                Purchase.PurchasesResult purchaseResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                JoypleLogger.i(TAG+ "Querying purchases elapsed time: " + (System.currentTimeMillis() - startMillis) + "ms");

                // Only a failed in-app query fails the whole request; its code is passed through
                // as the error code.
                if (purchaseResult.getResponseCode() != BillingClient.BillingResponse.OK) {
                    String message = "queryPurchases() got an error response code : " + purchaseResult.getResponseCode();

                    JoypleLogger.w(TAG + message);

                    callback.onResult(JoypleResult.getFailResult(purchaseResult.getResponseCode(), message));
                } else {
                    IabInventory inventory = new IabInventory();
                    for (Purchase currentPurchase : purchaseResult.getPurchasesList()) {
                        String signature = currentPurchase.getSignature();
                        try {
                            JoypleLogger.i(TAG+ "Not Consume purchases Item Info : "+ currentPurchase.toString());
                            IabPurchase purchase = new IabPurchase();
                            // Each purchase is stored with its type, original JSON and signature;
                            // one that fails to parse is skipped and the rest are kept.
                            purchase.setGoogle(BillingClient.SkuType.INAPP, currentPurchase.getOriginalJson(), signature);

                            inventory.addPurchase(purchase);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // A failed subscription query is only logged, so the caller still gets success
                    // with the in-app purchases alone.
                    if (areSubscriptionsSupported()) {
                        Purchase.PurchasesResult subscriptionResult = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);

                        // Handle failed subscription item query.
                        if (subscriptionResult.getResponseCode() != BillingClient.BillingResponse.OK
                                || subscriptionResult.getPurchasesList() == null) {
                            JoypleLogger.e(TAG+"Got an error response trying to query subscription purchases");
                        } else {
                            for (Purchase currentPurchase : subscriptionResult.getPurchasesList()) {
                                String signature = currentPurchase.getSignature();
                                try {
                                    JoypleLogger.i(TAG+ "Subscription purchases Item Info : "+ currentPurchase.toString());
                                    IabPurchase purchase = new IabPurchase();
                                    purchase.setGoogle(BillingClient.SkuType.SUBS, currentPurchase.getOriginalJson(), signature);

                                    inventory.addPurchase(purchase);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    }

                    callback.onResult(JoypleResult.getSuccessResult(inventory));
                }
            }
        });
    }

    /**
     * Consumes the purchase by its token. The result given to the callback does not depend on
     * responseCode; the IabResult entries are built only inside this listener.
     */
    public void consume(final IabPurchase purchase, final JoypleResultCallback<Void> callback) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                mBillingClient.consumeAsync(purchase.getToken(),
                        new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(int responseCode, String purchaseToken) {
                                List<IabResult> results = new ArrayList<IabResult>();

                                if (responseCode == BillingClient.BillingResponse.OK) {
                                    results.add(new IabResult(BillingClient.BillingResponse.OK,
                                            "Successful consume of productId : " + purchase.getProductId()));
                                } else {
                                    results.add(new IabResult(responseCode,
                                            "Google Error ( " + responseCode + " )"));
                                }

                                callback.onResult(JoypleResult.getSuccessResult());
                            }
                        });
            }
        });
    }

    /**
     * Starts the connection on the UI thread. When setup finishes it records the code, marks the
     * service connected only for OK, and then runs the given runnable whatever the code was, so
     * queued requests also run after a failed setup.
     */
    private void startServiceConnection(final Runnable executeOnSuccess) {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                mBillingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(@BillingClient.BillingResponse int billingResponseCode) {
                        JoypleLogger.d(TAG+ "Setup finished. Response code: " + billingResponseCode);

                        if (billingResponseCode == BillingClient.BillingResponse.OK) {
                            mIsServiceConnected = true;
                        }
                        mBillingClientResponseCode = billingResponseCode;

                        if (executeOnSuccess != null) {
                            executeOnSuccess.run();
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        // Only clears the connected flag; the next executeServiceRequest then
                        // reconnects before running.
                        mIsServiceConnected = false;
                    }
                });
            }
        });
    }

    /**
     * Runs the request now when connected; otherwise it runs once after a new setup attempt,
     * inside the setup callback on the client's callback thread.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startServiceConnection(runnable);
        }
    }

    /**
     * Starts a purchase whose result comes back through onPurchasesUpdated. The item and callback
     * are kept in fields, so a second buyItem before the first answer replaces the first callback.
     * The flow is launched on mActivity, not the activity argument.
     */
    public void buyItem(Activity activity, final JoypleInAppItem item, JSONObject extraData, final JoypleResultCallback<IabPurchase> callback) {

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {

                mRequestItem = item;
                mPurchaseCallback = callback;

                // Payload is paymentKey#userKey#productId; for example key P1, user U9 and product
                // gem_100 give "P1#U9#gem_100".
                StringBuilder developerPayload = new StringBuilder(mRequestItem.getPaymentKey());
                developerPayload.append("#");
                developerPayload.append(Profile.getLoginUserKey());
                developerPayload.append("#");
                developerPayload.append(item.getProductId());

                // 카카오 로그인 시 payload 에 로그인 타입과 플레이어 ID 추가.
                String loginType = JoypleSharedPreferenceManager.getLoginType(GameInfoManager.GetInstance().GetMainContext());

                if (!TextUtils.isEmpty(loginType)) {

                    // valueOf throws IllegalArgumentException if the stored login type is not the
                    // name of an AuthType constant.
                    AuthType authType = AuthType.valueOf(loginType);
                    JoypleLogger.d(TAG + "user_purchase_data authType : " + authType);

                    // For this login type two more fields are appended, giving
                    // paymentKey#userKey#productId#loginType#playerId.
                    if (authType == AuthType.KAKAO) {
                        developerPayload.append("#");
                        developerPayload.append(authType.getLoginType());
                        developerPayload.append("#");
                        developerPayload.append(GameInfoManager.GetInstance().GetKakaoPlayerId());
                    }
                }

                BillingFlowParams.Builder flowParams = BillingFlowParams.newBuilder();
                flowParams.setSku(item.getProductId()).setType(item.getItemType()).setDeveloperPayload(developerPayload.toString());

                // 결제 호출.
                mBillingClient.launchBillingFlow(mActivity, flowParams.build());
            }
        });
    }

    /**
     * External payment is not available in this implementation; the callback always gets failure
     * code -500.
     */
    @Override
    public void buyItemWithExternalPayment(String productId, String userKey, String developerPayload, JoypleResultCallback<IabPurchase> joypleResultCallback) {
        joypleResultCallback.onResult(JoypleResult.getFailResult(-500, "Not Supported AP"));
    }

    @Override
    public void getExternalPaymentItems(JoypleResultCallback<List<GoogleExternalPayment>> callback) {
        callback.onResult(JoypleResult.getFailResult(-500, "Not Supported AP"));
    }

    /**
     * Purchase-flow listener. It clears the async flag first, then answers the callback saved by
     * buyItem according to the result code, and sets the saved item and callback to null after
     * each answer, so an update arriving with no pending purchase is only logged.
     */
    @Override
    public void onPurchasesUpdated(final int resultCode, final List<Purchase> purchases) {

        flagEndAsync();

        if (resultCode == BillingClient.BillingResponse.OK) { // responseCode == 0 - success

            // An OK result with no purchases is reported as an unknown error rather than success.
            if (purchases == null || purchases.size() == 0) {
                if (mPurchaseCallback != null) {
                    mPurchaseCallback.onResult(JoypleResult.getFailResult(IabResult.IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData"));

                    mRequestItem = null;
                    mPurchaseCallback = null;
                }

            } else {
                // 구매 성공시
                Purchase purchase = purchases.get(0);
                // Only the first purchase in the list is turned into the result; any others are
                // ignored here.
                JoypleLogger.w(TAG+"purchase data " + purchase.toString());

                try {
                    if (mPurchaseCallback != null) {
                        IabPurchase iabPurchase = new IabPurchase();
                        // Item type and payment key come from the saved request item, since the
                        // purchase JSON is parsed without them.
                        iabPurchase.setGoogle(mRequestItem.getItemType(), purchase.getOriginalJson(), purchase.getSignature());
                        iabPurchase.setPaymentKey(mRequestItem.getPaymentKey());
                        iabPurchase.setUserKey(mRequestItem.getUserKey());

                        // Falls back to the logged-in user key when the requested item carried
                        // none.
                        if (ObjectUtils.isEmpty(iabPurchase.getUserKey()) == true) {
                            iabPurchase.setUserKey(Profile.getLoginUserKey());
                        }

                        // When the purchase has no order id, one is built as paymentKey.userKey;
                        // for example P1 and U9 give "P1.U9".
                        if (ObjectUtils.isEmpty(iabPurchase.getOrderId())) {
                            JoypleLogger.d(TAG + "For Promo code!!");
                            iabPurchase.setCustomOrderId(iabPurchase.getPaymentKey() + "." + iabPurchase.getUserKey());
                        }

                        mPurchaseCallback.onResult(JoypleResult.getSuccessResult(iabPurchase));
                        mRequestItem = null;
                        mPurchaseCallback = null;
                    }
                } catch (JSONException e) {
                    JoypleLogger.e(TAG+"Failed to parse purchase data.");
                    e.printStackTrace();

                    if (mPurchaseCallback != null) {
                        mPurchaseCallback.onResult(JoypleResult.getFailResult(IabResult.IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."));

                        mRequestItem = null;
                        mPurchaseCallback = null;
                    }
                }
            }

        } else if (resultCode == BillingClient.BillingResponse.USER_CANCELED) {
            // A cancel is passed on with the cancel code so the caller can tell it from an error.
            JoypleLogger.i(TAG+ "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
            if (mPurchaseCallback != null) {
                mPurchaseCallback.onResult(JoypleResult.getFailResult(BillingClient.BillingResponse.USER_CANCELED, "User canceled."));

                mRequestItem = null;
                mPurchaseCallback = null;
            }
        } else {
            JoypleLogger.w(TAG+"onPurchasesUpdated() got unknown resultCode: " + resultCode);
            if (mPurchaseCallback != null) {
                mPurchaseCallback.onResult(JoypleResult.getFailResult(resultCode, "Google Error ( " + resultCode + " )"));

                mRequestItem = null;
                mPurchaseCallback = null;
            }
        }
    }

    /**
     * Always returns false; purchase results arrive through onPurchasesUpdated instead of activity
     * results.
     */
    public boolean handleActivityResult(int requestCode, int responseCode, final Intent data) {
        return false;
    }

    /**
     * Thrown by flagStartAsync when an operation is already running; keeps the error code and
     * message so callers can forward them as a failure result.
     */
    public static class IabAsyncInProgressException extends Exception {
        private int _errorCode;
        private String _errorMessage;

        IabAsyncInProgressException(int errorCode, String errorMessage) {
            super(errorMessage);
            _errorCode = errorCode;
            _errorMessage = errorMessage;
        }

        public int getErrorCode() {
            return _errorCode;
        }

        public String getErrorMessage() {
            return _errorMessage;
        }
    }
}
