/*
 * Process-wide, lazily created store of the account's secret and tokens. Every field is volatile
 * and is read and written separately, so each getter returns the last value written from any
 * thread. expiresTokens clears only the session pair, and hasToken reports whether both are
 * present. The listener is simply held here for others to fetch and call.
 */
package com.galvano.platform.account.core;

import com.galvano.platform.common.utils.ObjectUtils;

/**
 * In-memory holder of the client secret, the session tokens and the push token. JoypleSession
 * copies the tokens here whenever it saves them to preferences, and the account requests read
 * them from here.
 */
public class TokenManager {

    /**
     * Receives tokens issued by the server. Joyple.initialize installs the listener that restores
     * the session from them.
     */
    public interface TokenListener {
        void onToken(String accessToken, String refreshToken);
    }

    private static final class TokenManagerHolder {
        static final TokenManager instance = new TokenManager();
    }

    public static TokenManager getInstance() {
        return TokenManagerHolder.instance;
    }

    /**
     * volatile so values written on the main thread are seen by the request threads.
     */
    private volatile String _accessToken;
    private volatile String _refreshToken;
    private volatile String _clientSecret;
    private volatile String _pushToken;
    /**
     * Stays null until set; callers of getTokenListener must handle that.
     */
    private volatile TokenListener _tokenListener;

    /**
     * Private, so the holder's single instance is the only one.
     */
    private TokenManager() {
    }

    public String getAccessToken() {
        return _accessToken;
    }

    public void setAccessToken(String accessToken) {
        _accessToken = accessToken;
    }

    public String getRefreshToken() {
        return _refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        _refreshToken = refreshToken;
    }

    public String getClientSecret() {
        return _clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        _clientSecret = clientSecret;
    }

    public String getPushToken() {
        return _pushToken;
    }

    public void setPushToken(String pushToken) {
        _pushToken = pushToken;
    }

    /**
     * True only when both session tokens are held.
     */
    public boolean hasToken() {
        // Both must be non-empty by ObjectUtils.isEmpty; an access token without a refresh token
        // counts as no token.
        return !ObjectUtils.isEmpty(_accessToken) && !ObjectUtils.isEmpty(_refreshToken);
    }

    /**
     * Drops the session tokens. The client secret and the push token belong to the app and the
     * device, so they are kept.
     */
    public void expiresTokens() {
        // Each field is cleared on its own, with no lock around the pair.
        _accessToken = null;
        _refreshToken = null;
    }

    public TokenListener getTokenListener() {
        return _tokenListener;
    }

    public void setTokenListener(TokenListener tokenListener) {
        _tokenListener = tokenListener;
    }
}
