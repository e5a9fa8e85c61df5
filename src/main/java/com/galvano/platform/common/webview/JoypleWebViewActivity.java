/*
 * Hosts one web page in a WebView and turns the way it ends into an activity result for the
 * caller. onCreate reads the extras, presets a cancel result, wires the close button and a
 * JoypleWebClient subclass, then loads the URL. Page events only toggle the optional spinner,
 * except that both the link override and the page-start event pass every address to
 * finishAppleLogin, which replaces the preset result with the token and finishes. Back walks the
 * page history before leaving, and onDestroy tears the WebView down.
 */
package com.galvano.platform.common.webview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.galvano.platform.common.AuthType;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JR;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

/**
 * Full-screen web page started by JoypleWebViewManager (request 15013) with the extras
 * joyple_webview_url, joyple_webview_title, joyple_webview_enable_loading_bar (spinner while a page
 * loads) and joyple_webview_apple_login. Layout "joyple_webview".
 *
 * It always finishes with an Intent: RESULT_CANCELED (read as CLOSE_VIEW) when the user closes it,
 * or, for the Apple login, result code 31 (AuthType.APPLE) with the extra "Token".
 *
 * Apple login contract with the server page (APPLE_LOGIN_URI): when the Apple sign-in is over, the
 * page sends the browser (HTTP redirect or location.href) to
 *     joyple://apple_login?token=<JWT>:<snsKey>
 * with the token URL-encoded as a query value. The WebView never loads that address: the activity
 * catches it and returns the token parameter as it is in "Token" ("" when the parameter is missing,
 * which AuthClientApple reports as a login error).
 */
public class JoypleWebViewActivity extends Activity {
    private static final String TAG = JoypleUtil.GetClassTagName(JoypleWebViewActivity.class);

    /**
     * These four names form the callback contract with the login page and with whoever reads the
     * result; changing one breaks the other side.
     */
    static final String APPLE_LOGIN_CALLBACK_SCHEME = "joyple";
    static final String APPLE_LOGIN_CALLBACK_HOST = "apple_login";
    static final String APPLE_LOGIN_TOKEN_PARAM = "token";
    static final String APPLE_LOGIN_TOKEN_EXTRA = "Token";

    private WebView mWebView;
    private View mLoadingBar;
    private boolean mEnableLoadingBar;
    private boolean mAppleLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Orientation is set before the layout is inflated, so the screen opens in the game's
        // web-view orientation.
        setRequestedOrientation(GameInfoManager.GetInstance().GetWebviewOrientation().getAndroidScreenValue());
        setContentView(JR.layout("joyple_webview"));

        Intent intent = getIntent();
        String url = intent.getStringExtra(JoypleWebViewManager.JOYPLE_WEBVIEW_URL_PARAM_KEY);
        String title = intent.getStringExtra(JoypleWebViewManager.JOYPLE_WEBVIEW_TITLE_PARAM_KEY);
        mEnableLoadingBar = intent.getBooleanExtra(JoypleWebViewManager.JOYPLE_WEBVIEW_ENABLE_LOADING_BAR_PARAM_KEY, false);
        mAppleLogin = intent.getBooleanExtra(JoypleWebViewManager.JOYPLE_WEBVIEW_APPLE_LOGIN, false);

        // Until a page ends it otherwise, leaving the screen means CLOSE_VIEW.
        setResult(RESULT_CANCELED, new Intent());

        ((TextView) findViewById(JR.id("joyple_webview_title_text"))).setText(title == null ? "" : title);
        findViewById(JR.id("joyple_webview_close_btn")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mLoadingBar = findViewById(JR.id("joyple_webview_loading_bar"));

        mWebView = (WebView) findViewById(JR.id("joyple_webview_wv"));
        WebSettings settings = mWebView.getSettings();
        // JavaScript lets the login page redirect with location.href; DOM storage serves pages
        // that keep data in localStorage.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        mWebView.setWebViewClient(new JoypleWebClient(this, new JoypleWebClient.WebEventListener() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A callback address that reaches page start finishes the screen here, and no
                // spinner is shown for it.
                if (!finishAppleLogin(url)) {
                    showLoadingBar(true);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                showLoadingBar(false);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                showLoadingBar(false);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                showLoadingBar(false);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                showLoadingBar(false);
            }
        }) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The check comes before super, which would otherwise hand the joyple: address to
                // the system as an ACTION_VIEW intent; any other address is routed as usual.
                return finishAppleLogin(url) || super.shouldOverrideUrlLoading(view, url);
            }
        });

        JoypleLogger.d(TAG + "load %s", url);
        // A null URL leaves a blank page, and closing it still returns RESULT_CANCELED.
        if (url != null) {
            mWebView.loadUrl(url);
        }
    }

    /**
     * Finishes with the Apple token when url is the Apple login callback address. Returns true then.
     */
    boolean finishAppleLogin(String url) {
        // Plain web views never intercept, so joyple: links there go to the system like any other
        // non-web scheme.
        if (!mAppleLogin || url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        if (!APPLE_LOGIN_CALLBACK_SCHEME.equals(uri.getScheme()) || !APPLE_LOGIN_CALLBACK_HOST.equals(uri.getHost())) {
            return false;
        }
        // Both events can report the same address. isFinishing keeps the result from being set
        // twice, while true is still returned so the WebView does not load the address.
        if (!isFinishing()) {
            // getQueryParameter decodes the value: "token=abc%3Axyz" gives "abc:xyz".
            String token = uri.getQueryParameter(APPLE_LOGIN_TOKEN_PARAM);
            Intent data = new Intent();
            data.putExtra(APPLE_LOGIN_TOKEN_EXTRA, token == null ? "" : token);
            setResult(AuthType.APPLE.getLoginType(), data);
            finish();
        }
        return true;
    }

    private void showLoadingBar(boolean show) {
        if (mEnableLoadingBar && mLoadingBar != null) {
            mLoadingBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the page history; only on the first page does it close the
        // screen with the current result.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            // Loading stops before destroy, and the field is nulled so the null checks here and in
            // onBackPressed skip the destroyed view.
            mWebView.stopLoading();
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }
}
