/*
 * Names the events a GalvanoEventReceiver is told about, each as a success and failure pair.
 */
package com.galvano.platform.common;

/**
 * Events that the SDK reports to a GalvanoEventReceiver.
 */
public enum GalvanoEvent {
    GLOBAL_ACCESS_BRANCH,
    GLOBAL_ACCESS_BRANCH_FAILED,
    KEY_INFO_SUCCESS,
    KEY_INFO_FAILED,
    VERIFY_SEARCH_ACCOUNT_SUCCESS,
    VERIFY_SEARCH_ACCOUNT_FAILED,
    MERGE_ACCOUNT_SUCCESS,
    MERGE_ACCOUNT_FAILED
}
