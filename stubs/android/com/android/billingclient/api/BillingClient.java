/*
 * Stand-in for Google Play Billing Library 2.x com.android.billingclient.api.BillingClient,
 * together with the Play Store it talks to: a catalogue of products and the purchases the user
 * owns, kept in memory for the whole process. Listeners are called on the main thread, as the real
 * library does.
 *
 * The buyer cancels every purchase flow (USER_CANCELED) unless a test has called payNextPurchase()
 * or payNextPurchaseLater() for it. Tests fill the catalogue with addProduct().
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {
    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponseCode {
        /**
         * The real library also has SERVICE_TIMEOUT, SERVICE_UNAVAILABLE, BILLING_UNAVAILABLE and
         * ERROR; this stub never answers with them.
         */
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    private static final String FEATURE_SUBSCRIPTIONS = "subscriptions";
    private static final String SKU_TYPE_SUBS = "subs";

    private enum Answer {CANCEL, PAY, PAY_LATER}

    private static final Object sLock = new Object();
    /** Sku details JSON by product id. */
    private static final Map<String, JSONObject> sCatalogue = new LinkedHashMap<>();
    /** Purchases owned and not consumed, in purchase order. */
    private static final List<OwnedPurchase> sOwned = new ArrayList<>();
    /** Clients between startConnection and endConnection; they hear about completed pending purchases. */
    private static final List<BillingClient> sConnected = new ArrayList<>();
    private static final Random sRandom = new Random();
    private static Answer sNextAnswer = Answer.CANCEL;
    private static KeyPair sSigningKey;

    private final Context mContext;
    private final PurchasesUpdatedListener mListener;
    private boolean mReady;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context mContext;
        private PurchasesUpdatedListener mListener;
        private boolean mPendingPurchasesEnabled;

        private Builder(Context context) {
            mContext = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            mPendingPurchasesEnabled = true;
            return this;
        }

        public BillingClient build() {
            if (mListener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (!mPendingPurchasesEnabled) {
                throw new IllegalArgumentException("Support for pending purchases must be enabled. Enable this by calling 'enablePendingPurchases()' on BillingClientBuilder.");
            }
            return new BillingClient(mContext, mListener);
        }
    }

    public void startConnection(final BillingClientStateListener listener) {
        synchronized (sLock) {
            mReady = true;
            if (!sConnected.contains(this)) {
                sConnected.add(this);
            }
        }
        postToMain(new Runnable() {
            @Override
            public void run() {
                // Setup always succeeds and onBillingServiceDisconnected is never called, unlike a
                // real connection to the Play Store, which can fail or drop.
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    public boolean isReady() {
        synchronized (sLock) {
            return mReady;
        }
    }

    /**
     * The client cannot be used again afterwards.
     */
    public void endConnection() {
        synchronized (sLock) {
            mReady = false;
            sConnected.remove(this);
        }
    }

    /**
     * Of the features only subscriptions is known to this store.
     */
    public BillingResult isFeatureSupported(String feature) {
        if (!isReady()) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        // Any feature other than subscriptions gives FEATURE_NOT_SUPPORTED, even ones such as
        // subscriptionsUpdate that the real library can support.
        return new BillingResult(FEATURE_SUBSCRIPTIONS.equals(feature) ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    /**
     * The owned, unconsumed purchases of one sku type, answered at once.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!isReady()) {
            return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), null);
        }
        List<Purchase> purchases = new ArrayList<>();
        synchronized (sLock) {
            for (OwnedPurchase owned : sOwned) {
                if (owned.type.equals(skuType)) {
                    purchases.add(owned.toPurchase());
                }
            }
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), purchases);
    }

    /**
     * Details of the listed products of the given type that the catalogue holds. Unknown ids are
     * left out.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        if (!isReady()) {
            postToMain(new Runnable() {
                @Override
                public void run() {
                    listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), null);
                }
            });
            return;
        }

        final List<SkuDetails> details = new ArrayList<>();
        synchronized (sLock) {
            if (params.getSkusList() != null) {
                for (String sku : params.getSkusList()) {
                    JSONObject product = sCatalogue.get(sku);
                    if (product != null && product.optString("type").equals(params.getSkuType())) {
                        try {
                            details.add(new SkuDetails(product.toString()));
                        } catch (JSONException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
        }
        postToMain(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
            }
        });
    }

    /**
     * The returned result only says whether the flow could start; the buyer's answer arrives later
     * through the PurchasesUpdatedListener.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isReady()) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        }

        final int responseCode;
        final List<Purchase> purchases;
        synchronized (sLock) {
            String sku = params.getSkuDetails().getSku();
            JSONObject product = sCatalogue.get(sku);
            // The activity is ignored and no purchase screen appears; the answer set by
            // payNextPurchase or payNextPurchaseLater stands in for the buyer, and it is used up
            // only when a purchase is made.
            Answer answer = sNextAnswer;

            if (product == null) {
                responseCode = BillingResponseCode.ITEM_UNAVAILABLE;
                purchases = null;
            } else if (findBySku(sku) != null) {
                responseCode = BillingResponseCode.ITEM_ALREADY_OWNED;
                purchases = null;
            } else if (answer == Answer.CANCEL) {
                responseCode = BillingResponseCode.USER_CANCELED;
                purchases = null;
            } else {
                sNextAnswer = Answer.CANCEL;
                OwnedPurchase owned = new OwnedPurchase(mContext.getPackageName(), sku, product.optString("type"), newOrderId());
                owned.pending = (answer == Answer.PAY_LATER);
                sOwned.add(owned);
                responseCode = BillingResponseCode.OK;
                purchases = new ArrayList<>();
                purchases.add(owned.toPurchase());
            }
        }

        postToMain(new Runnable() {
            @Override
            public void run() {
                mListener.onPurchasesUpdated(new BillingResult(responseCode), purchases);
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    /**
     * The developer payload given here shows up in the purchase from then on. A pending purchase
     * cannot be acknowledged.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        final int responseCode;
        synchronized (sLock) {
            OwnedPurchase owned = findByToken(params.getPurchaseToken());
            if (!mReady) {
                responseCode = BillingResponseCode.SERVICE_DISCONNECTED;
            } else if (owned == null) {
                responseCode = BillingResponseCode.ITEM_NOT_OWNED;
            } else if (owned.pending) {
                responseCode = BillingResponseCode.DEVELOPER_ERROR;
            } else {
                if (!owned.acknowledged) {
                    owned.acknowledged = true;
                    if (params.getDeveloperPayload() != null) {
                        owned.developerPayload = params.getDeveloperPayload();
                    }
                }
                responseCode = BillingResponseCode.OK;
            }
        }
        postToMain(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(new BillingResult(responseCode));
            }
        });
    }

    /**
     * The purchase leaves the owned list, so the product can be bought again.
     */
    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
        final int responseCode;
        final String token = params.getPurchaseToken();
        synchronized (sLock) {
            OwnedPurchase owned = findByToken(token);
            if (!mReady) {
                responseCode = BillingResponseCode.SERVICE_DISCONNECTED;
            } else if (owned == null) {
                responseCode = BillingResponseCode.ITEM_NOT_OWNED;
            } else if (owned.pending) {
                responseCode = BillingResponseCode.DEVELOPER_ERROR;
            } else {
                sOwned.remove(owned);
                responseCode = BillingResponseCode.OK;
            }
        }
        postToMain(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(new BillingResult(responseCode), token);
            }
        });
    }

    // ---- The store's side, driven by tests ----

    /**
     * Puts a product in the catalogue, or replaces it.
     *
     * @param skuType "inapp" or "subs"
     * @param priceAmountMicros for example 1990000 for 1.99
     * @param priceCurrencyCode ISO 4217 code, for example "USD"
     */
    public static void addProduct(String sku, String skuType, String title, String description, long priceAmountMicros, String priceCurrencyCode) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setCurrency(Currency.getInstance(priceCurrencyCode));
        try {
            JSONObject product = new JSONObject();
            product.put("productId", sku);
            product.put("type", skuType);
            product.put("price", format.format(priceAmountMicros / 1000000.0));
            product.put("price_amount_micros", priceAmountMicros);
            product.put("price_currency_code", priceCurrencyCode);
            product.put("title", title);
            product.put("description", description);
            synchronized (sLock) {
                sCatalogue.put(sku, product);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The buyer pays the next purchase flow.
     */
    public static void payNextPurchase() {
        synchronized (sLock) {
            sNextAnswer = Answer.PAY;
        }
    }

    /**
     * The buyer picks a slow payment method for the next purchase flow: the purchase stays pending
     * until completePendingPurchases().
     */
    public static void payNextPurchaseLater() {
        synchronized (sLock) {
            sNextAnswer = Answer.PAY_LATER;
        }
    }

    /**
     * The slow payments arrive: every pending purchase becomes purchased, and each connected
     * client hears of them through its PurchasesUpdatedListener.
     */
    public static void completePendingPurchases() {
        final List<Purchase> completed = new ArrayList<>();
        final List<BillingClient> clients;
        synchronized (sLock) {
            for (OwnedPurchase owned : sOwned) {
                if (owned.pending) {
                    owned.pending = false;
                    completed.add(owned.toPurchase());
                }
            }
            clients = new ArrayList<>(sConnected);
        }
        if (completed.isEmpty()) {
            return;
        }
        for (final BillingClient client : clients) {
            postToMain(new Runnable() {
                @Override
                public void run() {
                    client.mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), completed);
                }
            });
        }
    }

    /**
     * The user redeems a promo code for a catalogue product in the Play Store app: an owned,
     * unacknowledged purchase without an order id, found by the next queryPurchases.
     */
    public static void redeemPromoCode(String packageName, String sku) {
        synchronized (sLock) {
            JSONObject product = sCatalogue.get(sku);
            if (product == null) {
                throw new IllegalArgumentException("Unknown product " + sku);
            }
            sOwned.add(new OwnedPurchase(packageName, sku, product.optString("type"), ""));
        }
    }

    /**
     * Empties the catalogue and the owned purchases, and forgets the next answer.
     */
    public static void reset() {
        synchronized (sLock) {
            sCatalogue.clear();
            sOwned.clear();
            sNextAnswer = Answer.CANCEL;
        }
    }

    private static OwnedPurchase findBySku(String sku) {
        for (OwnedPurchase owned : sOwned) {
            if (owned.sku.equals(sku)) {
                return owned;
            }
        }
        return null;
    }

    private static OwnedPurchase findByToken(String token) {
        for (OwnedPurchase owned : sOwned) {
            if (owned.token.equals(token)) {
                return owned;
            }
        }
        return null;
    }

    private static String newOrderId() {
        return String.format(Locale.US, "GPA.%04d-%04d-%04d-%05d", sRandom.nextInt(10000), sRandom.nextInt(10000),
                sRandom.nextInt(10000), sRandom.nextInt(100000));
    }

    private static void postToMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Signs purchase data the way Play does (SHA1withRSA, Base64), with a key made for this
     * process.
     */
    private static String sign(String data) {
        // The key is random for each process and its public half is never exposed, so a check of
        // the signature against the app's public key from the Play Console fails, unlike with real
        // Play purchases.
        try {
            synchronized (sLock) {
                if (sSigningKey == null) {
                    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                    generator.initialize(2048);
                    sSigningKey = generator.generateKeyPair();
                }
            }
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(sSigningKey.getPrivate());
            signature.update(data.getBytes("UTF-8"));
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static class OwnedPurchase {
        final String orderId;
        final String packageName;
        final String sku;
        final String type;
        final long purchaseTime = System.currentTimeMillis();
        final String token = UUID.randomUUID().toString();
        boolean pending;
        boolean acknowledged;
        String developerPayload = "";

        OwnedPurchase(String packageName, String sku, String type, String orderId) {
            this.packageName = packageName;
            this.sku = sku;
            this.type = type;
            this.orderId = orderId;
        }

        Purchase toPurchase() {
            try {
                JSONObject json = new JSONObject();
                if (!orderId.isEmpty()) {
                    json.put("orderId", orderId);
                }
                json.put("packageName", packageName);
                json.put("productId", sku);
                json.put("purchaseTime", purchaseTime);
                json.put("purchaseState", pending ? 4 : 0);
                if (!developerPayload.isEmpty()) {
                    json.put("developerPayload", developerPayload);
                }
                json.put("purchaseToken", token);
                if (SKU_TYPE_SUBS.equals(type)) {
                    json.put("autoRenewing", true);
                }
                json.put("acknowledged", acknowledged);
                String text = json.toString();
                return new Purchase(text, sign(text));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
