/*
 * Turns the plugin's reply text into a Response through one shared, stateless Converter. The
 * converter parses the reply and requires a result object with a code. It copies string and int
 * fields, using defaults for any that are missing, and collects each product entry into a list.
 * Callers get the converter from getConverter and treat null as not a reply.
 */
package com.galvano.platform.billing.pg.oneStore.helper;

import com.galvano.platform.billing.pg.oneStore.pdu.Response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the plugin's reply JSON into a Response.
 */
public class ConverterFactory {

    public interface Converter {
        /**
         * Returns null when the text is not a reply: not JSON, or without a result code.
         */
        Response fromJson(String json);
    }

    private static final Converter JSON_CONVERTER = new Converter() {
        @Override
        public Response fromJson(String json) {
            try {
                JSONObject reply = new JSONObject(json);
                JSONObject resultObject = reply.optJSONObject("result");
                // A result object without a code is rejected even if it has products. For example,
                // {"result":{}} gives null.
                if (resultObject == null || !resultObject.has("code")) {
                    return null;
                }

                Response response = new Response();
                // Missing text fields become empty strings through optString, and missing numbers
                // become 0 through optInt.
                response.identifier = reply.optString("identifier");

                Response.Result result = new Response.Result();
                // getString cannot fail for a missing key here, because has was checked first, and
                // a non-string code is turned into its text form.
                result.code = resultObject.getString("code");
                result.message = resultObject.optString("message");
                result.txid = resultObject.optString("txid");
                result.receipt = resultObject.optString("receipt");
                // The product list is always created, so callers get an empty list rather than
                // null when the reply has no products.
                result.product = new ArrayList<>();

                JSONArray products = resultObject.optJSONArray("product");
                if (products != null) {
                    for (int i = 0; i < products.length(); i++) {
                        // getJSONObject throws if an entry is not an object, which turns the whole
                        // reply into null instead of skipping that one entry.
                        JSONObject productObject = products.getJSONObject(i);
                        Response.Product product = new Response.Product();
                        product.id = productObject.optString("id");
                        product.name = productObject.optString("name");
                        product.type = productObject.optString("type");
                        product.kind = productObject.optString("kind");
                        product.price = productObject.optInt("price");
                        product.validity = productObject.optInt("validity");
                        result.product.add(product);
                    }
                }

                response.result = result;
                return response;
            } catch (JSONException e) {
                return null;
            }
        }
    };

    public static Converter getConverter() {
        return JSON_CONVERTER;
    }
}
