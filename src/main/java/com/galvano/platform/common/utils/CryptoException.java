/*
 * A checked exception that carries only a message, so every throw site must catch or declare it.
 */
package com.galvano.platform.common.utils;

/**
 * Thrown by CryptoUtil when it cannot encode or decode a value.
 */
public class CryptoException extends Exception {
    public CryptoException(String message) {
        super(message);
    }
}
