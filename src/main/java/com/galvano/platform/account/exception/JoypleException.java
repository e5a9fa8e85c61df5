/*
 * Checked exception carrying an optional JoypleAPIError. Built from a type, it takes the type text
 * as its message and a matching error; built from a message, it has no error until setAPIError
 * runs. toString and getErrorCode both read that error.
 */
package com.galvano.platform.account.exception;

import com.galvano.platform.account.exception.type.JoypleExceptionType;
import com.galvano.platform.account.model.common.JoypleAPIError;

/**
 * Account failure passed to status callbacks. Its code and type live in its JoypleAPIError: the
 * type-based constructor and the templates set one, and callers that build it from a message set
 * one with setAPIError before passing it on.
 */
public class JoypleException extends Exception {

    private JoypleAPIError apiError;

    /**
     * Leaves apiError null, so toString uses Throwable's form until setAPIError is called.
     */
    public JoypleException(String message) {
        super(message);
    }

    public JoypleException(JoypleExceptionType type) {
        // The type text serves as both the message and the error type.
        super(type.getErrorType());
        apiError = getApiErrorTemplateJoypleObject(type);
    }

    public static JoypleException getJoypleExceptionTemplate(JoypleExceptionType type) {
        return new JoypleException(type);
    }

    public static JoypleAPIError getApiErrorJoypleObject(int errorCode, String errorType) {
        // Builds an error for any code and type, not tied to an exception.
        return new JoypleAPIError(errorCode, errorType);
    }

    public static JoypleAPIError getApiErrorTemplateJoypleObject(JoypleExceptionType type) {
        return new JoypleAPIError(type.getErrorCode(), type.getErrorType());
    }

    public JoypleAPIError getAPIError() {
        return apiError;
    }

    public void setAPIError(JoypleAPIError apiError) {
        this.apiError = apiError;
    }

    public int getErrorCode() {
        // Reads from apiError, so it needs one to have been set.
        return apiError.getErrorCode();
    }

    @Override
    public String toString() {
        if (apiError == null) {
            return super.toString();
        }
        // E.g. for USER_LOGIN_CANCELED: " ErrorCode : -501  ,  ErrorType : User canceled log in."
        return " ErrorCode : " + apiError.getErrorCode() + "  ,  ErrorType : " + apiError.getErrorType();
    }
}
