/*
 * Typed result of an account request: either the parsed model with its response, or just the
 * response on error.
 */
package com.galvano.platform.account.core;

import com.galvano.platform.account.net.Response;

/**
 * Result of a request built by JoypleAccountAPI. onComplete gets the reply parsed into the model
 * type; both methods run on the main thread.
 */
public interface ObjectCallback<T> {
    void onComplete(T object, Response response);

    void onError(Response response);
}
