/*
 * Names eleven pairs of account outcomes, each success constant directly followed by its _FAILED
 * form, which a JoypleEventReceiver gets with either reply JSON or an error code.
 */
package com.galvano.platform.account.api;

/**
 * Events that the account requests report to a JoypleEventReceiver. Each request has a success
 * event and a matching _FAILED event.
 */
public enum JoypleEvent {
    PROFILE,
    PROFILE_FAILED,
    ADDITIONAL_CHANGE,
    ADDITIONAL_CHANGE_FAILED,
    UNIQUE_ACCOUNT,
    UNIQUE_ACCOUNT_FAILED,
    CHECK_PASSWORD,
    CHECK_PASSWORD_FAILED,
    EDIT_ACCOUNT,
    EDIT_ACCOUNT_FAILED,
    EDIT_PASSWORD,
    EDIT_PASSWORD_FAILED,
    ENROLL_ACCOUNT,
    ENROLL_ACCOUNT_FAILED,
    FIND_PASSWORD,
    FIND_PASSWORD_FAILED,
    GREETING_CHANGE,
    GREETING_CHANGE_FAILED,
    NICK_NAME_CHANGE,
    NICK_NAME_CHANGE_FAILED,
    SEND_AUTH_EMAIL,
    SEND_AUTH_EMAIL_FAILED
}
