package com.galvano.platform.billing.pg.google.v1.api;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.a_2;
import com.android.billingclient.api.b;
import com.android.billingclient.api.d;
import com.android.billingclient.api.f;
import com.android.billingclient.api.g;
import com.android.billingclient.api.h;
import com.android.billingclient.api.j;
import com.android.billingclient.api.k;
import com.android.billingclient.api.l;
import com.android.billingclient.api.n;
import com.android.billingclient.api.o;
import com.android.billingclient.api.p;
import com.android.billingclient.api.q;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Billing client with the 1.x calls and int response codes that GoogleIabService_v1 is written
 * against. It hands every call to the Play Billing client that GoogleIabService_v2 also uses, and
 * turns its results back into int codes. Listeners are called on the main thread.
 *
 * Two things 1.x did not have are kept out of sight here: a purchase flow for a product id first
 * looks up the product's details, and a new purchase is acknowledged with the flow's developer
 * payload before it is handed on, so the payload stays in the purchase for a later restore.
 * Pending purchases are not handed on until they complete.
 */
public class BillingClient implements n {

    /**
     * Response codes of the store.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    private static final int PURCHASE_STATE_PURCHASED = 1;

    private final d mClient;
    private final PurchasesUpdatedListener mListener;

    /**
     * Flows that were launched and whose purchase has not arrived yet, by product id.
     */
    private final Map<String, BillingFlowParams> mLaunchedFlows = new HashMap<>();

    /**
     * Product id of the flow launched last, the one the store's screen answers for.
     */
    private String mShownSku;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        mListener = listener;
        mClient = d.a(context).a(this).a().b();
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context mContext;
        private PurchasesUpdatedListener mListener;

        private Builder(Context context) {
            mContext = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(mContext, mListener);
        }
    }

    public void startConnection(final BillingClientStateListener listener) {
        mClient.a(new f() {
            @Override
            public void onBillingSetupFinished(h billingResult) {
                listener.onBillingSetupFinished(billingResult.a());
            }

            @Override
            public void onBillingServiceDisconnected() {
                listener.onBillingServiceDisconnected();
            }
        });
    }

    public boolean isReady() {
        return mClient.a();
    }

    public void endConnection() {
        mClient.b();
    }

    public int isFeatureSupported(String feature) {
        return mClient.a(feature).a();
    }

    /**
     * Answers at once with the completed purchases of the type that are not consumed.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        l.a_2 result = mClient.b(skuType);
        if (result.b() != BillingResponse.OK) {
            return new Purchase.PurchasesResult(result.b(), null);
        }

        List<Purchase> purchases = new ArrayList<>();
        for (l purchase : result.c()) {
            if (purchase.d() == PURCHASE_STATE_PURCHASED) {
                purchases.add(new Purchase(purchase.g(), purchase.h()));
            }
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, purchases);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        p.a_2 skuDetailsParams = p.c();
        skuDetailsParams.a(params.getSkusList());
        skuDetailsParams.a(params.getSkuType());

        mClient.a(skuDetailsParams.a(), new q() {
            @Override
            public void onSkuDetailsResponse(h billingResult, List<o> skuDetailsList) {
                List<SkuDetails> details = null;
                if (skuDetailsList != null) {
                    details = new ArrayList<>();
                    for (o skuDetails : skuDetailsList) {
                        try {
                            details.add(new SkuDetails(skuDetails.a()));
                        } catch (JSONException e) {
                            // left out, as the store sent no readable listing for it
                        }
                    }
                }
                listener.onSkuDetailsResponse(billingResult.a(), details);
            }
        });
    }

    public void consumeAsync(String purchaseToken, final ConsumeResponseListener listener) {
        mClient.a(j.c().a(purchaseToken).a(), new k() {
            @Override
            public void onConsumeResponse(h billingResult, String token) {
                listener.onConsumeResponse(billingResult.a(), token);
            }
        });
    }

    /**
     * Starts the store's purchase screen for the product. Returns OK once the flow is under way;
     * every outcome, failures included, arrives through the PurchasesUpdatedListener.
     */
    public int launchBillingFlow(final Activity activity, final BillingFlowParams params) {
        synchronized (mLaunchedFlows) {
            mLaunchedFlows.put(params.getSku(), params);
            mShownSku = params.getSku();
        }

        p.a_2 skuDetailsParams = p.c();
        skuDetailsParams.a(Collections.singletonList(params.getSku()));
        skuDetailsParams.a(params.getSkuType());

        mClient.a(skuDetailsParams.a(), new q() {
            @Override
            public void onSkuDetailsResponse(h billingResult, List<o> skuDetailsList) {
                int responseCode = billingResult.a();
                if (responseCode == BillingResponse.OK && (skuDetailsList == null || skuDetailsList.isEmpty())) {
                    responseCode = BillingResponse.ITEM_UNAVAILABLE;
                }

                if (responseCode == BillingResponse.OK) {
                    responseCode = mClient.a(activity, g.j().a(skuDetailsList.get(0)).a()).a();
                }

                if (responseCode != BillingResponse.OK) {
                    synchronized (mLaunchedFlows) {
                        mLaunchedFlows.remove(params.getSku());
                    }
                    mListener.onPurchasesUpdated(responseCode, null);
                }
            }
        });

        return BillingResponse.OK;
    }

    /**
     * From the Play Billing client. A failure ends the flow launched last. Completed purchases of
     * a launched flow are acknowledged with its payload first; pending ones wait, and their flow
     * with them.
     */
    @Override
    public void onPurchasesUpdated(h billingResult, List<l> purchases) {
        if (billingResult.a() != BillingResponse.OK || purchases == null) {
            synchronized (mLaunchedFlows) {
                if (mShownSku != null) {
                    mLaunchedFlows.remove(mShownSku);
                }
            }
            mListener.onPurchasesUpdated(billingResult.a(), null);
            return;
        }

        List<l> completed = new ArrayList<>();
        for (l purchase : purchases) {
            if (purchase.d() == PURCHASE_STATE_PURCHASED) {
                completed.add(purchase);
            }
        }

        deliverAcknowledged(completed.iterator(), new ArrayList<Purchase>());
    }

    /**
     * Acknowledges the purchases one after the other where a launched flow waits for them, then
     * hands the whole list to the listener.
     */
    private void deliverAcknowledged(final Iterator<l> remaining, final List<Purchase> delivered) {
        if (!remaining.hasNext()) {
            mListener.onPurchasesUpdated(BillingResponse.OK, delivered);
            return;
        }

        final l purchase = remaining.next();
        final BillingFlowParams flow;
        synchronized (mLaunchedFlows) {
            flow = mLaunchedFlows.remove(purchase.b());
        }

        if (flow == null || purchase.f()) {
            delivered.add(new Purchase(purchase.g(), purchase.h()));
            deliverAcknowledged(remaining, delivered);
            return;
        }

        a_2.a_3 acknowledgeParams = a_2.c().a(purchase.c()).b(flow.getDeveloperPayload());
        mClient.a(acknowledgeParams.a(), new b() {
            @Override
            public void onAcknowledgePurchaseResponse(h billingResult) {
                l current = purchase;
                if (billingResult.a() == BillingResponse.OK) {
                    // The store now reports the purchase with the payload; read it back.
                    l.a_2 owned = mClient.b(flow.getSkuType());
                    if (owned.b() == BillingResponse.OK) {
                        for (l candidate : owned.c()) {
                            if (candidate.c().equals(purchase.c())) {
                                current = candidate;
                            }
                        }
                    }
                }
                delivered.add(new Purchase(current.g(), current.h()));
                deliverAcknowledged(remaining, delivered);
            }
        });
    }
}
