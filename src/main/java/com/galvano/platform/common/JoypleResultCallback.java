/*
 * Single-method callback that receives a JoypleResult of type T.
 */
package com.galvano.platform.common;

/**
 * Receives the outcome of an asynchronous call.
 */
public interface JoypleResultCallback<T> {
    void onResult(JoypleResult<T> result);
}
