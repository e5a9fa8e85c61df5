/*
 * Adapts the Play Billing client to an older interface that reports int codes and its own wrapper
 * types instead of BillingResult objects. Each public call builds the library's parameter objects,
 * forwards them, and converts the answer inside an anonymous listener. A purchase takes one path:
 * launchBillingFlow records the flow in mLaunchedFlows, sets mShownSku, looks up the product's
 * details and then opens the store screen. The answer arrives in onPurchasesUpdated, which keeps
 * the completed purchases and passes them to deliverAcknowledged. Both paths share the map and the
 * last shown product id under the map's lock, and a flow must be recorded before its purchase
 * arrives so that its payload can be attached.
 */
package com.galvano.platform.billing.pg.google.v1.api;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;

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
public class BillingClient implements com.android.billingclient.api.PurchasesUpdatedListener {

    /**
     * Response codes of the store.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponse {
        /**
         * Library response codes are compared with these constants directly, so the values must
         * equal the library's. Codes that have no constant here are still handed on as plain ints.
         */
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
    }

    public static final class SkuType {
        /**
         * These strings go straight into the library's setType and queryPurchases, so they must
         * match the library's product type values.
         */
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class FeatureType {
        /**
         * Passed unchanged to the library's isFeatureSupported.
         */
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    /**
     * The wrapped client. The constructor registers this object as its only purchases listener.
     */
    private final com.android.billingclient.api.BillingClient mClient;
    /**
     * Set from the Builder. Every purchase outcome ends here, flow failures included.
     */
    private final PurchasesUpdatedListener mListener;

    /**
     * Flows that were launched and whose purchase has not arrived yet, by product id.
     */
    private final Map<String, BillingFlowParams> mLaunchedFlows = new HashMap<>();

    /**
     * Product id of the flow launched last, the one the store's screen answers for.
     */
    private String mShownSku;

    /**
     * This object is registered with the library in place of the caller's listener, so purchases
     * can be acknowledged before they are converted. enablePendingPurchases lets the library
     * report pending purchases, which this class holds back.
     */
    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        mListener = listener;
        mClient = com.android.billingclient.api.BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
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

    /**
     * Each setup result is reduced to its int code. Disconnects go straight to the caller's
     * listener, and nothing here reconnects, so the caller must call startConnection again.
     */
    public void startConnection(final BillingClientStateListener listener) {
        mClient.startConnection(new com.android.billingclient.api.BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                listener.onBillingSetupFinished(billingResult.getResponseCode());
            }

            @Override
            public void onBillingServiceDisconnected() {
                listener.onBillingServiceDisconnected();
            }
        });
    }

    public boolean isReady() {
        return mClient.isReady();
    }

    public void endConnection() {
        mClient.endConnection();
    }

    /**
     * Returns the int code of the library's answer, where OK means the feature is supported.
     */
    public int isFeatureSupported(String feature) {
        return mClient.isFeatureSupported(feature).getResponseCode();
    }

    /**
     * Answers at once with the completed purchases of the type that are not consumed.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        // For any code other than OK the result carries a null list, so callers must check the
        // code before reading the list.
        com.android.billingclient.api.Purchase.PurchasesResult result = mClient.queryPurchases(skuType);
        if (result.getResponseCode() != BillingResponse.OK) {
            return new Purchase.PurchasesResult(result.getResponseCode(), null);
        }

        List<Purchase> purchases = new ArrayList<>();
        for (com.android.billingclient.api.Purchase purchase : result.getPurchasesList()) {
            // Pending purchases are dropped. For example, two owned items, one PURCHASED and one
            // PENDING, give a one-element list.
            if (purchase.getPurchaseState() == com.android.billingclient.api.Purchase.PurchaseState.PURCHASED) {
                purchases.add(new Purchase(purchase.getOriginalJson(), purchase.getSignature()));
            }
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, purchases);
    }

    /**
     * Copies the products and type into library params. Each returned detail is rebuilt from its
     * original JSON.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        com.android.billingclient.api.SkuDetailsParams.Builder skuDetailsParams = com.android.billingclient.api.SkuDetailsParams.newBuilder();
        skuDetailsParams.setSkusList(params.getSkusList());
        skuDetailsParams.setType(params.getSkuType());

        mClient.querySkuDetailsAsync(skuDetailsParams.build(), new com.android.billingclient.api.SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<com.android.billingclient.api.SkuDetails> skuDetailsList) {
                // details stays null when the library sends no list, so in that case the caller
                // gets null rather than an empty list, whatever the code.
                List<SkuDetails> details = null;
                if (skuDetailsList != null) {
                    details = new ArrayList<>();
                    for (com.android.billingclient.api.SkuDetails skuDetails : skuDetailsList) {
                        try {
                            details.add(new SkuDetails(skuDetails.getOriginalJson()));
                        } catch (JSONException e) {
                            // left out, as the store sent no readable listing for it
                        }
                    }
                }
                // The code is handed on even when some listings were dropped, so a list shorter
                // than the request can arrive with OK.
                listener.onSkuDetailsResponse(billingResult.getResponseCode(), details);
            }
        });
    }

    /**
     * Only the token is needed. The listener receives the code and the token that the library
     * passes back.
     */
    public void consumeAsync(String purchaseToken, final ConsumeResponseListener listener) {
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
        mClient.consumeAsync(consumeParams, new com.android.billingclient.api.ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String token) {
                listener.onConsumeResponse(billingResult.getResponseCode(), token);
            }
        });
    }

    /**
     * Starts the store's purchase screen for the product. Returns OK once the flow is under way;
     * every outcome, failures included, arrives through the PurchasesUpdatedListener.
     */
    public int launchBillingFlow(final Activity activity, final BillingFlowParams params) {
        // The flow is recorded before the lookup starts, so a purchase that reaches
        // onPurchasesUpdated can find its payload. A second launch for the same product replaces
        // the earlier entry.
        synchronized (mLaunchedFlows) {
            mLaunchedFlows.put(params.getSku(), params);
            mShownSku = params.getSku();
        }

        // The details are fetched because the library starts a flow from a SkuDetails object, not
        // from a product id.
        com.android.billingclient.api.SkuDetailsParams.Builder skuDetailsParams = com.android.billingclient.api.SkuDetailsParams.newBuilder();
        skuDetailsParams.setSkusList(Collections.singletonList(params.getSku()));
        skuDetailsParams.setType(params.getSkuType());

        mClient.querySkuDetailsAsync(skuDetailsParams.build(), new com.android.billingclient.api.SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<com.android.billingclient.api.SkuDetails> skuDetailsList) {
                int responseCode = billingResult.getResponseCode();
                // An OK answer with no details means the store has no such product. For example,
                // an unknown id gives ITEM_UNAVAILABLE instead of a launch with nothing to show.
                if (responseCode == BillingResponse.OK && (skuDetailsList == null || skuDetailsList.isEmpty())) {
                    responseCode = BillingResponse.ITEM_UNAVAILABLE;
                }

                if (responseCode == BillingResponse.OK) {
                    // Only the first entry is used, since the lookup asked for this one product.
                    com.android.billingclient.api.BillingFlowParams flowParams =
                            com.android.billingclient.api.BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(0)).build();
                    responseCode = mClient.launchBillingFlow(activity, flowParams).getResponseCode();
                }

                // A failure in either the lookup or the launch removes the flow record. It is then
                // reported through the purchases listener with a null list, the same way a
                // store-side failure is.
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
    public void onPurchasesUpdated(BillingResult billingResult, List<com.android.billingclient.api.Purchase> purchases) {
        // A failed or empty update names no product, so it is charged to the flow shown last. For
        // example, USER_CANCELED while product A's screen is open removes A's record and reaches
        // the listener as code 1 with a null list.
        if (billingResult.getResponseCode() != BillingResponse.OK || purchases == null) {
            synchronized (mLaunchedFlows) {
                if (mShownSku != null) {
                    mLaunchedFlows.remove(mShownSku);
                }
            }
            mListener.onPurchasesUpdated(billingResult.getResponseCode(), null);
            return;
        }

        // Pending purchases are left out here, but their flow record stays in the map, so the
        // later PURCHASED update can still be acknowledged with the payload.
        List<com.android.billingclient.api.Purchase> completed = new ArrayList<>();
        for (com.android.billingclient.api.Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == com.android.billingclient.api.Purchase.PurchaseState.PURCHASED) {
                completed.add(purchase);
            }
        }

        // Starts the one-at-a-time chain with an empty result list. If nothing has completed, the
        // listener still gets OK with an empty list.
        deliverAcknowledged(completed.iterator(), new ArrayList<Purchase>());
    }

    /**
     * Acknowledges the purchases one after the other where a launched flow waits for them, then
     * hands the whole list to the listener.
     */
    private void deliverAcknowledged(final Iterator<com.android.billingclient.api.Purchase> remaining, final List<Purchase> delivered) {
        // End of the chain: the listener is called once with every converted purchase, in the
        // order the library sent them.
        if (!remaining.hasNext()) {
            mListener.onPurchasesUpdated(BillingResponse.OK, delivered);
            return;
        }

        final com.android.billingclient.api.Purchase purchase = remaining.next();
        final BillingFlowParams flow;
        synchronized (mLaunchedFlows) {
            // Removing the record here means each flow's payload is attached to at most one
            // purchase.
            flow = mLaunchedFlows.remove(purchase.getSku());
        }

        // Purchases that have no recorded flow, such as those completed outside a launch here, are
        // passed on unchanged and get no payload. So are purchases that are already acknowledged.
        if (flow == null || purchase.isAcknowledged()) {
            delivered.add(new Purchase(purchase.getOriginalJson(), purchase.getSignature()));
            deliverAcknowledged(remaining, delivered);
            return;
        }

        // The flow's payload goes into the acknowledgement, and a null payload is passed as it is.
        AcknowledgePurchaseParams.Builder acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .setDeveloperPayload(flow.getDeveloperPayload());
        mClient.acknowledgePurchase(acknowledgeParams.build(), new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                com.android.billingclient.api.Purchase current = purchase;
                // If the acknowledgement fails, the original purchase object is delivered anyway
                // without the payload, so the chain always reaches the listener.
                if (billingResult.getResponseCode() == BillingResponse.OK) {
                    // The store now reports the purchase with the payload; read it back.
                    com.android.billingclient.api.Purchase.PurchasesResult owned = mClient.queryPurchases(flow.getSkuType());
                    // A failed query also leaves the original purchase in place. The list is
                    // searched by purchase token because the same product can appear with other
                    // tokens.
                    if (owned.getResponseCode() == BillingResponse.OK) {
                        for (com.android.billingclient.api.Purchase candidate : owned.getPurchasesList()) {
                            if (candidate.getPurchaseToken().equals(purchase.getPurchaseToken())) {
                                current = candidate;
                            }
                        }
                    }
                }
                delivered.add(new Purchase(current.getOriginalJson(), current.getSignature()));
                // The next step runs from inside this callback, so acknowledgements happen
                // strictly one after another and the listener hears the whole batch only after the
                // last one.
                deliverAcknowledged(remaining, delivered);
            }
        });
    }
}
