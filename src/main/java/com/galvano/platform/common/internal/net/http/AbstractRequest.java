/*
 * Collects a request's URL, verb, body encoding and parameters in a Builder that subclasses keep
 * and read when they send. Defaults are GET, FORM and an empty JSON parameter set, and each
 * Builder call returns the same builder so calls can chain.
 */
package com.galvano.platform.common.internal.net.http;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request described by a mutable Builder. The builder is kept by reference, so parameters added
 * after the request object was made are still sent: they are read only when the request runs.
 */
public abstract class AbstractRequest {

    /**
     * Shared with whoever made the builder; subclasses in this package read its package-private
     * fields directly.
     */
    protected final Builder mBuilder;

    protected AbstractRequest(Builder builder) {
        mBuilder = builder;
    }

    public static class Builder {
        final String mUrl;
        HttpMethod mMethod = HttpMethod.GET;
        HttpContentType mContentType = HttpContentType.FORM;
        JSONObject mParams = new JSONObject();

        public Builder(String url) {
            mUrl = url;
        }

        public Builder method(HttpMethod method) {
            mMethod = method;
            return this;
        }

        public Builder contentType(HttpContentType contentType) {
            mContentType = contentType;
            return this;
        }

        /**
         * Adds one parameter; a later value under the same key replaces the earlier one. A null
         * value is kept as JSON null.
         */
        public Builder addParameters(String key, Object value) {
            try {
                mParams.put(key, value == null ? JSONObject.NULL : value);
            } catch (JSONException e) {
                // Only NaN or infinite numbers are refused; they are not sent.
            }
            return this;
        }

        /**
         * Replaces the whole parameter set with the given object.
         */
        public Builder params(JSONObject params) {
            // The given object is stored, not copied, so later changes to it are sent too; it must
            // not be null, since addParameters and the runner call methods on it.
            mParams = params;
            return this;
        }
    }
}
