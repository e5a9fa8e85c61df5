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
                JSONObject o = new JSONObject(json);
                JSONObject resultObject = o.optJSONObject("result");
                if (resultObject == null || !resultObject.has("code")) {
                    return null;
                }

                Response response = new Response();
                response.identifier = o.optString("identifier");

                Response.Result result = new Response.Result();
                result.code = resultObject.getString("code");
                result.message = resultObject.optString("message");
                result.txid = resultObject.optString("txid");
                result.receipt = resultObject.optString("receipt");
                result.product = new ArrayList<>();

                JSONArray products = resultObject.optJSONArray("product");
                if (products != null) {
                    for (int i = 0; i < products.length(); i++) {
                        JSONObject p = products.getJSONObject(i);
                        Response.Product product = new Response.Product();
                        product.id = p.optString("id");
                        product.name = p.optString("name");
                        product.type = p.optString("type");
                        product.kind = p.optString("kind");
                        product.price = p.optInt("price");
                        product.validity = p.optInt("validity");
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
