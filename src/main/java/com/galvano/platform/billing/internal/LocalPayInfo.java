/*
 * Read-only pair of a payment key and order id that getLocalPayInfo builds from one stored JSON
 * entry.
 */
package com.galvano.platform.billing.internal;

public class LocalPayInfo {
    private String paymentKey;
    private String orderId;

    public LocalPayInfo(String paymentKey, String orderId) {
        this.paymentKey = paymentKey;
        this.orderId = orderId;
    }

    public String getOrderId(){
        return orderId;
    }
    public String getPaymentKey(){
        return paymentKey;
    }

}
