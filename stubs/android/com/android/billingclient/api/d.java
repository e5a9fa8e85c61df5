/*
 * Stand-in for Google Play Billing Library 2.x com.android.billingclient.api.BillingClient (shrunk
 * name d), together with the Play Store it talks to: a catalogue of products and the purchases the
 * user owns, kept in memory for the whole process.
 *
 * Shrunk members: a(Context) newBuilder; builder d.a_2 with a(n) setListener, a()
 * enablePendingPurchases, b() build; a(f) startConnection; a() isReady; b() endConnection;
 * a(String) isFeatureSupported; b(String) queryPurchases; a(p, q) querySkuDetailsAsync;
 * a(Activity, g) launchBillingFlow; a(a_2, b) acknowledgePurchase; a(j, k) consumeAsync.
 * Listeners are called on the main thread, as the real library does.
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

public class d {
    // BillingClient.BillingResponseCode values
    private static final int SERVICE_DISCONNECTED = -1;
    private static final int FEATURE_NOT_SUPPORTED = -2;
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int DEVELOPER_ERROR = 5;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    private static final String FEATURE_SUBSCRIPTIONS = "subscriptions";
    private static final String SKU_TYPE_SUBS = "subs";

    private enum Answer {CANCEL, PAY, PAY_LATER}

    private static final Object sLock = new Object();
    /** Sku details JSON by product id. */
    private static final Map<String, JSONObject> sCatalogue = new LinkedHashMap<>();
    /** Purchases owned and not consumed, in purchase order. */
    private static final List<OwnedPurchase> sOwned = new ArrayList<>();
    /** Clients between startConnection and endConnection; they hear about completed pending purchases. */
    private static final List<d> sConnected = new ArrayList<>();
    private static final Random sRandom = new Random();
    private static Answer sNextAnswer = Answer.CANCEL;
    private static KeyPair sSigningKey;

    private final Context mContext;
    private final n mListener;
    private boolean mReady;

    private d(Context context, n listener) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mListener = listener;
    }

    /**
     * newBuilder(Context)
     */
    public static a_2 a(Context context) {
        return new a_2(context);
    }

    /**
     * BillingClient.Builder
     */
    public static class a_2 {
        private final Context mContext;
        private n mListener;
        private boolean mPendingPurchasesEnabled;

        private a_2(Context context) {
            mContext = context;
        }

        public a_2 a(n listener) {
            mListener = listener;
            return this;
        }

        public a_2 a() {
            mPendingPurchasesEnabled = true;
            return this;
        }

        public d b() {
            if (mListener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (!mPendingPurchasesEnabled) {
                throw new IllegalArgumentException("Support for pending purchases must be enabled. Enable this by calling 'enablePendingPurchases()' on BillingClientBuilder.");
            }
            return new d(mContext, mListener);
        }
    }

    /**
     * startConnection
     */
    public void a(final f listener) {
        synchronized (sLock) {
            mReady = true;
            if (!sConnected.contains(this)) {
                sConnected.add(this);
            }
        }
        postToMain(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(new h(OK));
            }
        });
    }

    /**
     * isReady
     */
    public boolean a() {
        synchronized (sLock) {
            return mReady;
        }
    }

    /**
     * endConnection. The client cannot be used again afterwards.
     */
    public void b() {
        synchronized (sLock) {
            mReady = false;
            sConnected.remove(this);
        }
    }

    /**
     * isFeatureSupported. Of the features only subscriptions is known to this store.
     */
    public h a(String feature) {
        if (!a()) {
            return new h(SERVICE_DISCONNECTED);
        }
        return new h(FEATURE_SUBSCRIPTIONS.equals(feature) ? OK : FEATURE_NOT_SUPPORTED);
    }

    /**
     * queryPurchases: the owned, unconsumed purchases of one sku type, answered at once.
     */
    public l.a_2 b(String skuType) {
        if (!a()) {
            return new l.a_2(new h(SERVICE_DISCONNECTED), null);
        }
        List<l> purchases = new ArrayList<>();
        synchronized (sLock) {
            for (OwnedPurchase owned : sOwned) {
                if (owned.type.equals(skuType)) {
                    purchases.add(owned.toPurchase());
                }
            }
        }
        return new l.a_2(new h(OK), purchases);
    }

    /**
     * querySkuDetailsAsync: details of the listed products of the given type that the catalogue
     * holds. Unknown ids are left out.
     */
    public void a(p params, final q listener) {
        if (!a()) {
            postToMain(new Runnable() {
                @Override
                public void run() {
                    listener.onSkuDetailsResponse(new h(SERVICE_DISCONNECTED), null);
                }
            });
            return;
        }

        final List<o> details = new ArrayList<>();
        synchronized (sLock) {
            if (params.skusList() != null) {
                for (String sku : params.skusList()) {
                    JSONObject product = sCatalogue.get(sku);
                    if (product != null && product.optString("type").equals(params.skuType())) {
                        try {
                            details.add(new o(product.toString()));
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
                listener.onSkuDetailsResponse(new h(OK), details);
            }
        });
    }

    /**
     * launchBillingFlow. The returned result only says whether the flow could start; the buyer's
     * answer arrives later through the PurchasesUpdatedListener.
     */
    public h a(Activity activity, g params) {
        if (!a()) {
            return new h(SERVICE_DISCONNECTED);
        }

        final int responseCode;
        final List<l> purchases;
        synchronized (sLock) {
            String sku = params.skuDetails().sku();
            JSONObject product = sCatalogue.get(sku);
            Answer answer = sNextAnswer;

            if (product == null) {
                responseCode = ITEM_UNAVAILABLE;
                purchases = null;
            } else if (findBySku(sku) != null) {
                responseCode = ITEM_ALREADY_OWNED;
                purchases = null;
            } else if (answer == Answer.CANCEL) {
                responseCode = USER_CANCELED;
                purchases = null;
            } else {
                sNextAnswer = Answer.CANCEL;
                OwnedPurchase owned = new OwnedPurchase(mContext.getPackageName(), sku, product.optString("type"), newOrderId());
                owned.pending = (answer == Answer.PAY_LATER);
                sOwned.add(owned);
                responseCode = OK;
                purchases = new ArrayList<>();
                purchases.add(owned.toPurchase());
            }
        }

        postToMain(new Runnable() {
            @Override
            public void run() {
                mListener.onPurchasesUpdated(new h(responseCode), purchases);
            }
        });
        return new h(OK);
    }

    /**
     * acknowledgePurchase. The developer payload given here shows up in the purchase from then on.
     * A pending purchase cannot be acknowledged.
     */
    public void a(com.android.billingclient.api.a_2 params, final b listener) {
        final int responseCode;
        synchronized (sLock) {
            OwnedPurchase owned = findByToken(params.purchaseToken());
            if (!mReady) {
                responseCode = SERVICE_DISCONNECTED;
            } else if (owned == null) {
                responseCode = ITEM_NOT_OWNED;
            } else if (owned.pending) {
                responseCode = DEVELOPER_ERROR;
            } else {
                if (!owned.acknowledged) {
                    owned.acknowledged = true;
                    if (params.developerPayload() != null) {
                        owned.developerPayload = params.developerPayload();
                    }
                }
                responseCode = OK;
            }
        }
        postToMain(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(new h(responseCode));
            }
        });
    }

    /**
     * consumeAsync. The purchase leaves the owned list, so the product can be bought again.
     */
    public void a(j params, final k listener) {
        final int responseCode;
        final String token = params.purchaseToken();
        synchronized (sLock) {
            OwnedPurchase owned = findByToken(token);
            if (!mReady) {
                responseCode = SERVICE_DISCONNECTED;
            } else if (owned == null) {
                responseCode = ITEM_NOT_OWNED;
            } else if (owned.pending) {
                responseCode = DEVELOPER_ERROR;
            } else {
                sOwned.remove(owned);
                responseCode = OK;
            }
        }
        postToMain(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(new h(responseCode), token);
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
        final List<l> completed = new ArrayList<>();
        final List<d> clients;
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
        for (final d client : clients) {
            postToMain(new Runnable() {
                @Override
                public void run() {
                    client.mListener.onPurchasesUpdated(new h(OK), completed);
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

        l toPurchase() {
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
                return new l(text, sign(text));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
