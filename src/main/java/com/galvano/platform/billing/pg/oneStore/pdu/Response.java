/*
 * Plain data holder for one plugin reply, with a nested result and product list. All fields are
 * public and mutable, and the converter sets them.
 */
package com.galvano.platform.billing.pg.oneStore.pdu;

import java.util.List;

/**
 * One reply of the ONE store v4 plugin, to a command or a payment. Filled by
 * ConverterFactory.getConverter().fromJson.
 */
public class Response {
    /**
     * Request id of the plugin call this reply answers.
     */
    public String identifier;
    public Result result;

    public static class Result {
        /**
         * "0000" means success; any other text is the store's error code.
         */
        public String code;
        public String message;
        /**
         * Transaction id and signed receipt, set for a payment.
         */
        public String txid;
        public String receipt;
        /**
         * Never null when the converter builds it, and empty if the reply listed no products.
         */
        public List<Product> product;
    }

    public static class Product {
        public String id;
        public String name;
        public String type;
        /**
         * "consumable" or "non-consumable".
         */
        public String kind;
        /**
         * 0 when the reply left the value out, because the converter reads these with optInt.
         */
        public int price;
        public int validity;
    }
}
