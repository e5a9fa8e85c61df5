/*
 * Lists the plugin commands that CommandBuilder sends. method returns the constant's name, so
 * renaming a constant changes the text sent.
 */
package com.galvano.platform.billing.pg.oneStore.pdu;

/**
 * The commands sent to the ONE store v4 plugin through sendCommandRequest. The constant name is
 * the "method" value of the command JSON.
 */
public enum Command {
    request_product_info,
    request_purchase_history,
    check_purchasability,
    change_product_properties;

    public String method() {
        return name();
    }
}
