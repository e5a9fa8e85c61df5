/*
 * Stand-in for ONE store IAP v4 (SK planet) com.skplanet.dodo.IapResponse: the reply body of a
 * command or payment request, JSON text.
 */
package com.skplanet.dodo;

import java.nio.charset.StandardCharsets;

public class IapResponse {
    private final String mContent;

    IapResponse(String content) {
        mContent = content;
    }

    /**
     * Length of the body in bytes.
     */
    public int getContentLength() {
        return mContent == null ? 0 : mContent.getBytes(StandardCharsets.UTF_8).length;
    }

    public String getContentToString() {
        return mContent;
    }
}
