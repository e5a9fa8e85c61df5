/*
 * Maps each POST body encoding to the MIME type the runner writes into Content-Type, with a UTF-8
 * charset appended.
 */
package com.galvano.platform.common.internal.net.http;

/**
 * Body encoding of a POST. FORM is the default; JSON sends the parameter set as one JSON object.
 */
public enum HttpContentType {
    FORM("application/x-www-form-urlencoded"),
    JSON("application/json");

    private final String mMimeType;

    HttpContentType(String mimeType) {
        mMimeType = mimeType;
    }

    public String getMimeType() {
        return mMimeType;
    }
}
