/*
 * Stand-in for the platform's billing server: the {bill}/pay/* paths. It keeps each game's store settings per
 * market, the payment keys it issued and the receipts recorded against them, in memory.
 *
 * init answers the market's settings as market_info, the store credentials (appid, appsecret, api_version)
 * encrypted with the client secret (XOR, then hex). key issues a payment key to a user for an item (for MyCard it
 * also registers the trade with MyCard, as the merchant server's auth call does, and answers the auth code).
 * receipt records a purchase against a key issued to that user and not used before. fail/restore lists the keys
 * that never got a receipt. The subscription checks answer from the recorded purchases.
 */
package com.galvano.platform.server;

import com.galvano.platform.server.PlatformServer.ApiError;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tw.com.mycard.paymentsdk.MyCardSDK;

public class BillServer {
    private static final List<String> SECRET_FIELDS = Arrays.asList("appid", "appsecret", "api_version");
    private static final int MARKET_MYCARD = 21;
    private static final String KEY_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ0123456789";

    private final PlatformServer server;
    /** Plain store settings by client secret and market code. */
    private final Map<String, JSONObject> markets = new LinkedHashMap<>();
    /** Issued payment keys in issue order: client secret, user key, market code, extra data, and the receipt. */
    private final Map<String, JSONObject> payments = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private boolean databaseDown;

    BillServer(PlatformServer server) {
        this.server = server;
        server.route("/bill/pay/init", (params, exchange) -> init(params));
        server.route("/bill/pay/key", (params, exchange) -> key(params));
        server.route("/bill/pay/receipt", (params, exchange) -> receipt(params));
        server.route("/bill/pay/fail/restore", (params, exchange) -> failRestore(params));
        server.route("/bill/pay/subscription/check", (params, exchange) -> subscription(params, "order_id", params.get("transaction_id")));
        server.route("/bill/pay/subscription/check-expires", (params, exchange) -> subscription(params, "product_id", params.get("product_id")));
    }

    /** The game's settings for a store, as its console holds them (plain text). */
    public synchronized void setMarketInfo(String clientSecret, int marketCode, JSONObject info) {
        markets.put(clientSecret + "#" + marketCode, info);
    }

    /** While the database is down, receipts cannot be recorded and are answered -5. */
    public synchronized void setDatabaseDown(boolean down) {
        databaseDown = down;
    }

    /** The receipt recorded against a payment key, with the parameters it came with, or null. */
    public synchronized JSONObject receiptOf(String paymentKey) {
        JSONObject payment = payments.get(paymentKey);
        return payment == null ? null : payment.optJSONObject("receipt");
    }

    /** The payment keys issued to a user, oldest first. */
    public synchronized List<String> paymentKeys(String userKey) {
        List<String> keys = new ArrayList<>();
        for (Map.Entry<String, JSONObject> payment : payments.entrySet()) {
            if (payment.getValue().optString("userkey").equals(userKey)) {
                keys.add(payment.getKey());
            }
        }
        return keys;
    }

    private synchronized JSONObject init(Map<String, String> params) throws Exception {
        String secret = clientSecret(params);
        JSONObject info = markets.get(secret + "#" + params.get("market_code"));
        if (info == null) {
            throw new ApiError(-102, "NOT_EXISTS_MARKET");
        }
        JSONObject sent = new JSONObject();
        for (Iterator<String> it = info.keys(); it.hasNext(); ) {
            String name = it.next();
            sent.put(name, SECRET_FIELDS.contains(name) ? encrypt(info.getString(name), secret) : info.get(name));
        }
        return new JSONObject().put("market_info", sent);
    }

    private synchronized JSONObject key(Map<String, String> params) throws Exception {
        String secret = clientSecret(params);
        String userKey = user(params);
        JSONObject extra = new JSONObject(params.get("extra_data") == null || params.get("extra_data").isEmpty() ? "{}" : params.get("extra_data"));
        StringBuilder key = new StringBuilder();
        while (key.length() < 20) {
            key.append(KEY_LETTERS.charAt(random.nextInt(KEY_LETTERS.length())));
        }
        payments.put(key.toString(), new JSONObject().put("client_secret", secret).put("userkey", userKey)
                .put("market_code", params.get("market_code")).put("extra_data", extra));

        JSONObject result = new JSONObject().put("payment_key", key.toString());
        if (PlatformServer.parseInt(params.get("market_code")) == MARKET_MYCARD) {
            JSONObject mycard = markets.get(secret + "#" + MARKET_MYCARD);
            String authCode = "AUTH" + key;
            MyCardSDK.registerTrade(mycard != null && mycard.optString("weburl").contains("dev-mycard"), authCode, key.toString());
            result.put("auth_code", authCode);
        }
        return result;
    }

    private synchronized JSONObject receipt(Map<String, String> params) throws Exception {
        clientSecret(params);
        String userKey = user(params);
        JSONObject payment = payments.get(String.valueOf(params.get("payment_key")));
        if (payment == null) {
            throw new ApiError(-103, "NOT_EXISTS_PAYMENT_KEY");
        }
        if (!payment.getString("userkey").equals(userKey)) {
            throw new ApiError(-114, "INVALID_PAYMENT_KEY_OWNER");
        }
        boolean subscription = Boolean.parseBoolean(params.get("is_subscription"));
        if (payment.has("receipt")) {
            throw subscription ? new ApiError(-419, "SUBSCRIPTION_DUPLICATE_RECEIPT") : new ApiError(-115, "DUPLICATE_RECEIPT");
        }
        if (databaseDown) {
            throw new ApiError(-5, "SERVER_DB_ERROR");
        }
        payment.put("receipt", new JSONObject(params));
        return new JSONObject().put("payment_key", params.get("payment_key")).put("product_id", params.get("product_id"));
    }

    private synchronized JSONObject failRestore(Map<String, String> params) throws Exception {
        String secret = clientSecret(params);
        String userKey = user(params);
        JSONArray keys = new JSONArray();
        for (Map.Entry<String, JSONObject> payment : payments.entrySet()) {
            JSONObject value = payment.getValue();
            if (value.getString("client_secret").equals(secret) && value.getString("userkey").equals(userKey) && !value.has("receipt")) {
                keys.put(payment.getKey());
            }
        }
        if (keys.length() == 0) {
            throw new ApiError(-109, "NOT_RESTORE_PAY");
        }
        return new JSONObject().put("payment_key", keys.toString());
    }

    /** The user's latest recorded subscription whose receipt field has that value. */
    private synchronized JSONObject subscription(Map<String, String> params, String field, String value) throws Exception {
        clientSecret(params);
        String userKey = user(params);
        JSONObject found = null;
        for (JSONObject payment : payments.values()) {
            JSONObject receipt = payment.optJSONObject("receipt");
            if (payment.getString("userkey").equals(userKey) && receipt != null
                    && Boolean.parseBoolean(receipt.optString("is_subscription")) && receipt.optString(field).equals(value)) {
                found = receipt;
            }
        }
        if (found == null) {
            throw new ApiError(-111, "NOT_EXISTS_RECEIPT");
        }
        return new JSONObject().put("product_id", found.optString("product_id")).put("order_id", found.optString("order_id"))
                .put("payment_key", found.optString("payment_key"));
    }

    private String clientSecret(Map<String, String> params) throws ApiError {
        String secret = params.get("client_secret");
        if (!server.hasClientSecret(secret)) {
            throw new ApiError(-2, "BAD_CLIENT_SECRET");
        }
        return secret;
    }

    /** The user key of the call, which must be a logged-in user's. */
    private String user(Map<String, String> params) throws ApiError {
        String userKey = params.get("userkey");
        if (userKey == null || !server.accounts.hasSession(userKey)) {
            throw new ApiError(-100, "UNREGISTERED_USER");
        }
        return userKey;
    }

    /** What CryptoUtil.deCrypt undoes: each byte XOR the key's character at that place, in hex. */
    private static String encrypt(String text, String key) {
        StringBuilder hex = new StringBuilder();
        byte[] bytes = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            hex.append(String.format("%02x", (bytes[i] ^ key.charAt(i % key.length())) & 0xff));
        }
        return hex.toString();
    }
}
