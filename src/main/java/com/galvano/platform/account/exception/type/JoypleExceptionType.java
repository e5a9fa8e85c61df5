/*
 * Fixed account error kinds. Each constant pairs a negative code with a type text, and
 * JoypleException uses that text as both its message and its JoypleAPIError type.
 */
package com.galvano.platform.account.exception.type;

/**
 * SDK-side account errors, each with a fixed code and type text. Server errors keep their own
 * codes (-1xx); these use the SDK range (-4xx, -5xx, -6xx) so callers can tell them apart.
 */
public enum JoypleExceptionType {
    /** A request failed without an error body from the server. */
    BAD_REQUEST(-400, "Not found API resource path."),
    /** The user closed the login screen or the sign-in service. */
    USER_LOGIN_CANCELED(-501, "User canceled log in."),
    /** Auto login was asked for, but no stored tokens exist. */
    CLIENT_AUTO_LOGIN_FAIL(-520, "CLIENT_AUTO_LOGIN_FAIL"),
    /** Same code as JoyplePermissionException's USER_DENIED. */
    PERMISSION_USER_DENIED(-604, "The user denied android permission");

    private final int errorCode;
    private final String errorType;

    /**
     * Values are fixed per constant and never change, so codes can be compared directly.
     */
    JoypleExceptionType(int errorCode, String errorType) {
        this.errorCode = errorCode;
        this.errorType = errorType;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * This text becomes the exception message as well as the error type.
     */
    public String getErrorType() {
        return errorType;
    }
}
