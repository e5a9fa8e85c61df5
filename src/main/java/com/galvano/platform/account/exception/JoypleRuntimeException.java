/*
 * Unchecked exception with only a message, so callers need not declare or catch it.
 */
package com.galvano.platform.account.exception;

/**
 * Thrown for misuse of the SDK (missing secret, missing callback, unknown login type).
 */
public class JoypleRuntimeException extends RuntimeException {
    public JoypleRuntimeException(String message) {
        super(message);
    }
}
