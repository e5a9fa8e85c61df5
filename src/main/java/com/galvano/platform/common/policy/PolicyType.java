/*
 * Policy kinds; an unknown server type string makes valueOf throw IllegalArgumentException.
 */
package com.galvano.platform.common.policy;

/**
 * Policy kinds. The names are the server's "type" strings, since entries are read with valueOf.
 */
public enum PolicyType {
    PRIVACY,
    SERVICE,
    SERVICE_AD,
    NIGHT_PUSH
}
