/*
 * Stand-in for ONE store IAP v4 (SK planet) com.skplanet.dodo.IapPlugin, together with the ONE
 * store it talks to: a catalogue of products and the user's purchases, kept in memory for the whole
 * process.
 *
 * Commands arrive as JSON {"method":..,"param":{"appid":..,"product_id":[..],"action":..}} and
 * are answered with {"identifier":..,"method":..,"result":{"code":"0000","message":..,
 * "product":[..]}}; a payment is answered the same way with "txid" and "receipt". Answers come
 * through the RequestCallback on the main thread; a request the plugin cannot take goes to
 * onError. The buyer cancels every payment (result code "9100") unless a test has called
 * payNextPurchase() for it. Tests fill the catalogue with addProduct().
 */
package com.skplanet.dodo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.skplanet.dodo.helper.PaymentParams;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IapPlugin {

    public interface RequestCallback {
        void onError(String reqId, String errCode, String errMsg);

        void onResponse(IapResponse response);
    }

    private static final String CODE_SUCCESS = "0000";
    private static final String CODE_USER_CANCELED = "9100";
    /** onError code of a request that does not validate. */
    private static final String ERROR_VALIDATION = "-5";

    private static final Object sLock = new Object();
    /** Product JSON by product id. */
    private static final Map<String, JSONObject> sCatalogue = new LinkedHashMap<>();
    /** Purchased products not yet used up, one entry per payment, in payment order. */
    private static final List<String> sOwnedProductIds = new ArrayList<>();
    private static boolean sPayNext;
    private static int sRequestCount;

    private final Context mContext;
    private final String mMode;

    private IapPlugin(Context context, String mode) {
        mContext = context;
        // The mode is kept but never read, so development and release behave alike here, while the
        // library uses it to choose between ONE store's development and release servers.
        mMode = mode;
    }

    /**
     * @param mode "release" or "development"
     */
    public static IapPlugin getPlugin(Context context, String mode) {
        return new IapPlugin(context, mode);
    }

    /**
     * Takes a command. The returned Bundle carries "req.id", "req.rescode" and "req.resmsg"; the
     * answer follows through the callback.
     */
    public Bundle sendCommandRequest(String json, final RequestCallback callback) {
        final String requestId = newRequestId();
        String method = "";
        final JSONObject reply = new JSONObject();
        String errorMessage = null;

        try {
            JSONObject command = new JSONObject(json);
            method = command.optString("method");
            JSONObject param = command.optJSONObject("param");
            if (param == null) {
                param = new JSONObject();
            }
            List<String> productIds = new ArrayList<>();
            JSONArray ids = param.optJSONArray("product_id");
            if (ids != null) {
                for (int i = 0; i < ids.length(); i++) {
                    productIds.add(ids.getString(i));
                }
            }

            JSONArray products = new JSONArray();
            synchronized (sLock) {
                switch (method) {
                    case "request_product_info":
                        for (JSONObject product : sCatalogue.values()) {
                            products.put(product);
                        }
                        break;
                    case "request_purchase_history":
                        for (String productId : productIds) {
                            if (sOwnedProductIds.contains(productId)) {
                                products.put(sCatalogue.get(productId));
                            }
                        }
                        break;
                    case "check_purchasability":
                        for (String productId : productIds) {
                            JSONObject product = sCatalogue.get(productId);
                            if (product != null) {
                                JSONObject answer = new JSONObject(product.toString());
                                answer.put("purchasability", !("non-consumable".equals(product.optString("kind"))
                                        && sOwnedProductIds.contains(productId)));
                                products.put(answer);
                            }
                        }
                        break;
                    case "change_product_properties":
                        if (!"subtract_points".equals(param.optString("action"))) {
                            errorMessage = "unsupported action " + param.optString("action");
                            break;
                        }
                        for (String productId : productIds) {
                            JSONObject product = sCatalogue.get(productId);
                            if (product != null) {
                                sOwnedProductIds.remove(productId);
                                products.put(product);
                            }
                        }
                        break;
                    default:
                        errorMessage = "unknown method " + method;
                        break;
                }
            }

            JSONObject result = new JSONObject();
            result.put("code", CODE_SUCCESS);
            result.put("message", "success");
            result.put("count", products.length());
            result.put("product", products);
            reply.put("identifier", requestId);
            reply.put("method", method);
            reply.put("result", result);
        } catch (JSONException e) {
            errorMessage = "invalid command: " + e.getMessage();
        }

        answer(callback, requestId, errorMessage, reply);

        return requestBundle(requestId);
    }

    /**
     * Opens the payment for the product and returns the request id; the buyer's answer follows
     * through the callback.
     */
    public String sendPaymentRequest(final RequestCallback callback, PaymentParams params) {
        final String requestId = newRequestId();
        String errorMessage = null;
        final JSONObject reply = new JSONObject();

        try {
            JSONObject result = new JSONObject();
            synchronized (sLock) {
                JSONObject product = sCatalogue.get(params.getProductId());
                if (product == null) {
                    errorMessage = "unknown product " + params.getProductId();
                } else if ("non-consumable".equals(product.optString("kind")) && sOwnedProductIds.contains(params.getProductId())) {
                    errorMessage = "already purchased " + params.getProductId();
                } else if (!sPayNext) {
                    result.put("code", CODE_USER_CANCELED);
                    result.put("message", "user canceled");
                } else {
                    sPayNext = false;
                    sOwnedProductIds.add(params.getProductId());

                    String txid = String.format(Locale.US, "TX_%s_%06d", params.getAppId(), sRequestCount);
                    JSONObject receipt = new JSONObject();
                    receipt.put("txid", txid);
                    receipt.put("appid", params.getAppId());
                    receipt.put("product_id", params.getProductId());
                    receipt.put("tid", params.getTid());
                    receipt.put("date", System.currentTimeMillis());

                    JSONArray products = new JSONArray();
                    products.put(product);
                    result.put("code", CODE_SUCCESS);
                    result.put("message", "success");
                    result.put("txid", txid);
                    // The receipt is only plain JSON in Base64; ONE store's receipt comes from its
                    // server and is checked through its receipt verification.
                    result.put("receipt", Base64.encodeToString(receipt.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
                    result.put("count", 1);
                    result.put("product", products);
                }
            }
            reply.put("identifier", requestId);
            reply.put("method", "purchase");
            reply.put("result", result);
        } catch (JSONException e) {
            errorMessage = "invalid payment: " + e.getMessage();
        }

        answer(callback, requestId, errorMessage, reply);

        return requestId;
    }

    /**
     * Releases the plugin. Nothing is kept per plugin, so there is nothing to release here.
     */
    public void exit() {
    }

    // ---- The store's side, driven by tests ----

    /**
     * Puts a product in the catalogue, or replaces it.
     *
     * @param kind "consumable" or "non-consumable"
     * @param price in won
     * @param validity days of use after purchase, 0 for none
     */
    public static void addProduct(String productId, String name, String kind, int price, int validity) {
        try {
            JSONObject product = new JSONObject();
            product.put("id", productId);
            product.put("name", name);
            product.put("type", "inapp");
            product.put("kind", kind);
            product.put("price", price);
            product.put("validity", validity);
            synchronized (sLock) {
                sCatalogue.put(productId, product);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The buyer pays the next payment request.
     */
    public static void payNextPurchase() {
        synchronized (sLock) {
            sPayNext = true;
        }
    }

    /**
     * Empties the catalogue and the purchases, and forgets the next answer.
     */
    public static void reset() {
        synchronized (sLock) {
            sCatalogue.clear();
            sOwnedProductIds.clear();
            sPayNext = false;
        }
    }

    private static String newRequestId() {
        synchronized (sLock) {
            sRequestCount++;
            return String.format(Locale.US, "REQ%08d", sRequestCount);
        }
    }

    private static Bundle requestBundle(String requestId) {
        Bundle bundle = new Bundle();
        bundle.putString("req.id", requestId);
        bundle.putInt("req.rescode", 0);
        bundle.putString("req.resmsg", "");
        return bundle;
    }

    /**
     * Answers the request on the main thread: the error when there is one, else the reply.
     */
    private static void answer(final RequestCallback callback, final String requestId, final String error, final JSONObject reply) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    callback.onError(requestId, ERROR_VALIDATION, error);
                } else {
                    callback.onResponse(new IapResponse(reply.toString()));
                }
            }
        });
    }

    private static void postToMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
