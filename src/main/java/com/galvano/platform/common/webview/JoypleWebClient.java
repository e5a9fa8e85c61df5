/*
 * Passes WebView page events to a listener and routes links by scheme: http, https and scheme-less
 * addresses load in place, and anything else becomes an ACTION_VIEW intent started from the held
 * activity. Every callback is forwarded only when a listener was given, so with a null listener
 * this class only routes links.
 */
package com.galvano.platform.common.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

/**
 * WebViewClient of the SDK's web screens: hands the page events to a WebEventListener, keeps
 * http(s) pages in the WebView and gives other links (mailto:, tel:, market: ...) to the system.
 */
public class JoypleWebClient extends WebViewClient {
    private static final String TAG = JoypleUtil.GetClassTagName(JoypleWebClient.class);

    public interface WebEventListener {
        void onPageStarted(WebView view, String url, Bitmap favicon);

        void onPageFinished(WebView view, String url);

        void onReceivedError(WebView view, int errorCode, String description, String failingUrl);

        void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error);

        void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse);
    }

    /**
     * Starting from the activity keeps the external app in the activity's task without extra
     * intent flags.
     */
    private final Activity mActivity;
    private final WebEventListener mListener;

    public JoypleWebClient(Activity activity, WebEventListener listener) {
        mActivity = activity;
        mListener = listener;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // Returning false lets the WebView load the address itself. The scheme comparison ignores
        // case, so "HTTPS:" also stays in the WebView.
        if (scheme == null || "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return false;
        }
        try {
            // Example: "tel:123" becomes ACTION_VIEW on that Uri, and the dialer or another
            // handler opens.
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            JoypleLogger.d(TAG + "no app for %s", url);
        }
        // Returns true even when no app accepted the link, so the WebView never tries to load an
        // unknown scheme; the tap is only logged.
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (mListener != null) {
            mListener.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (mListener != null) {
            mListener.onPageFinished(view, url);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // The base method is not called; only the listener sees the error.
        if (mListener != null) {
            mListener.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    /**
     * Not passed to super, whose default would call the 4-argument form a second time.
     */
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (mListener != null) {
            mListener.onReceivedError(view, request, error);
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // HTTP errors, such as a 404 page, arrive here, apart from the network-level errors above.
        if (mListener != null) {
            mListener.onReceivedHttpError(view, request, errorResponse);
        }
    }
}
