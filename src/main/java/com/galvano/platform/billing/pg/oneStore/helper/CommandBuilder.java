/*
 * Produces the JSON command strings for the plugin's command request, with one public method per
 * Command. Each method passes its arguments to build, which fills a param object, wraps it with
 * the command's method name and serializes it. Optional parts are left out when they are null. The
 * builder keeps no state, so one instance can serve any number of calls.
 */
package com.galvano.platform.billing.pg.oneStore.helper;

import com.galvano.platform.billing.pg.oneStore.pdu.Command;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the command JSON for IapPlugin.sendCommandRequest:
 * {"method":"...","param":{"appid":"...","product_id":[...],"action":"..."}}.
 */
public class CommandBuilder {

    public CommandBuilder() {
    }

    /**
     * Every product registered for the application.
     */
    public String requestProductInfo(String appId) {
        // Passes no product ids, so the param object carries only the app id.
        return build(Command.request_product_info, appId, null, null);
    }

    public String requestPurchaseHistory(String appId, String[] productIds) {
        return build(Command.request_purchase_history, appId, null, productIds);
    }

    public String checkPurchasability(String appId, String[] productIds) {
        return build(Command.check_purchasability, appId, null, productIds);
    }

    /**
     * @param action for example "subtract_points" or "cancel_subscription"
     */
    public String chnageProductProperties(String appId, String action, String[] productIds) {
        return build(Command.change_product_properties, appId, action, productIds);
    }

    /**
     * Returns null if the JSON cannot be built.
     */
    private String build(Command command, String appId, String action, String[] productIds) {
        try {
            JSONObject param = new JSONObject();
            param.put("appid", appId);
            // A null action or null product ids leave their keys out entirely rather than writing
            // a JSON null, while an empty array still writes an empty product_id list.
            if (action != null) {
                param.put("action", action);
            }
            if (productIds != null) {
                JSONArray ids = new JSONArray();
                for (String productId : productIds) {
                    ids.put(productId);
                }
                param.put("product_id", ids);
            }

            JSONObject json = new JSONObject();
            json.put("method", command.method());
            json.put("param", param);
            return json.toString();
        } catch (JSONException e) {
            return null;
        }
    }
}
