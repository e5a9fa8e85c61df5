/*
 * The runner sends name() as the HTTP method string.
 */
package com.galvano.platform.common.internal.net.http;

/**
 * HTTP verbs the SDK sends. GET carries the parameters in the query, POST in the body.
 */
public enum HttpMethod {
    GET,
    POST
}
