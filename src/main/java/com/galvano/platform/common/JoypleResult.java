/*
 * Wraps the outcome of an operation as a status flag plus either content or an error code and
 * message. Instances are created only through the nested Builder, whose fields the private
 * constructor copies. The static factories preset the status and fill in either the content or the
 * error. isSuccess compares the status against API_SUCCESS.
 */
package com.galvano.platform.common;

public class JoypleResult<T> {
    public final static int API_SUCCESS = 1;
    public final static int API_FAILED = 0;

    private int mStatus;
    private T mContent;

    private int mErrorCode;
    private String mErrorMessage;

    private JoypleResult(Builder<T> builder) {
        mStatus = builder.mStatus;
        mContent = builder.mContent;

        mErrorCode = builder.mErrorCode;
        mErrorMessage = builder.mErrorMessage;
    }


    static public <T> JoypleResult<T> getFailResult(int errorCode, String errorMessage) {
        return new Builder<T>().status(API_FAILED)
                            .error(errorCode, errorMessage)
                            .build();
    }

    /**
     * Turns a failure of one content type into a failure of another by copying only the error code
     * and message, so the content is dropped. Status is forced to API_FAILED even if the copied
     * result had succeeded.
     */
    static public <V, T> JoypleResult<T> getFailResult(JoypleResult<V> copy) {
        return new Builder<T>().status(API_FAILED)
                .error(copy.getErrorCode(), copy.getErrorMessage())
                .build();
    }

    /**
     * A success result carries no error, so getErrorCode returns 0 and getErrorMessage returns
     * null.
     */
    static public JoypleResult<Void> getSuccessResult() {
        return new Builder<Void>().status(API_SUCCESS)
                .build();
    }

    static public <T> JoypleResult<T> getSuccessResult(T content) {
        return new Builder<T>().status(API_SUCCESS)
                            .content(content)
                            .build();
    }


    public T getContent() {
        return mContent;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public int getStatus() {
        return mStatus;
    }

    public boolean isSuccess() {
        return mStatus == API_SUCCESS;
    }


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[ JoypleResult Info ]\n")
                .append("status : ").append(mStatus).append("\n")
                .append("ErrorCode : ").append(mErrorCode).append("\n")
                .append("ErrorMsg : ").append(mErrorMessage).append("\n");
        // The content line is left out when content is null, so a failure prints only its status,
        // code and message.
        if (mContent != null) {
            builder.append("content : ").append(mContent.toString());
        }
        return builder.toString();
    }

    public static class Builder<T> {
        /**
         * Defaults to 0, which equals API_FAILED, so building without calling status() gives a
         * failed result.
         */
        private int mStatus;
        private T mContent;

        private int mErrorCode;
        private String mErrorMessage;

        public Builder(){
        }

        public JoypleResult<T> build(){
            return new JoypleResult<>(this);
        }

        public Builder<T> content(T content) {
            mContent = content;
            return this;
        }

        public Builder<T> error(int errorCode, String errMsg) {
            mErrorCode = errorCode;
            mErrorMessage = errMsg;
            return this;
        }

        public Builder<T> status(int status) {
            mStatus = status;
            return this;
        }
    }
}
