/*
 * Holds the paths of the profile-editing and client-log endpoints and turns any account path into
 * a request URL by prefixing the account server URL current at the time of the call.
 */
package com.galvano.platform.account.net;

import com.galvano.platform.common.server.JoypleServer;

/**
 * Paths of the profile editing and client-log endpoints, and the URL rule of all account paths.
 */
public class JoypleApp {
    public static final String ADDITIONAL_INFO_CHANGE_URI = "/v1/app/profile/additional";
    public static final String EMAIL_CHANGE_URI = "/v1/app/profile/email";
    public static final String GREETING_CHANGE_URI = "/v1/app/profile/greeting";
    public static final String NICKNAME_CHANGE_URI = "/v1/app/profile/nickname";
    public static final String PROFILE_IMG_CHANGE_URI = "/v1/app/profile/image";
    public static final String BILLING_SERVER_LOG_URI = "/v1/app/billing/log";

    /**
     * The URL rule of the account layer: the constants here and in JoypleAccountAPI are paths on
     * the account server, resolved by this method when a request is sent, against JoypleServer's
     * account URL of that moment (filled by the branch reply). No URL is fixed at class load. A full
     * URL ("http…") is returned as it is. Code that hands such a path to a WebView resolves it here
     * first.
     */
    public static String getUrl(String uri) {
        if (uri == null || uri.startsWith("http://") || uri.startsWith("https://")) {
            return uri;
        }
        // Plain concatenation: with a server URL B, NICKNAME_CHANGE_URI becomes B +
        // "/v1/app/profile/nickname".
        return JoypleServer.getInstance().getAccountServerUrl() + uri;
    }
}
