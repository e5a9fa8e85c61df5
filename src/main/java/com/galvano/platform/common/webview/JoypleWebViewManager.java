/*
 * Opens the web view activity for either a plain page or Apple sign-in, and turns its activity
 * result into a JoypleWebViewInfo for the caller. Both public entry points pack their options into
 * a Bundle and share one launch path. That path loads the activity class by name, starts it
 * through ActivityResultHelper and maps the returned result code to an event. A single shared
 * instance is reached through getInstance.
 */
package com.galvano.platform.common.webview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galvano.platform.common.ActivityResultHelper;
import com.galvano.platform.common.AuthType;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.utils.JoypleUtil;

public class JoypleWebViewManager {
    private static final String TAG = JoypleUtil.GetClassTagName(JoypleWebViewManager.class);
    /**
     * The fully qualified name is passed to Class.forName, so it must match the activity's package
     * and class name exactly or every launch fails.
     */
    private static final String JOYPLE_WEBVIEW_ACTIVITY = "com.galvano.platform.common.webview.JoypleWebViewActivity";

    /**
     * The extra keys are package-private so the web view activity in the same package can read the
     * values put here.
     */
    static final String JOYPLE_WEBVIEW_ENABLE_LOADING_BAR_PARAM_KEY = "joyple_webview_enable_loading_bar";
    static final String JOYPLE_WEBVIEW_URL_PARAM_KEY = "joyple_webview_url";
    static final String JOYPLE_WEBVIEW_TITLE_PARAM_KEY = "joyple_webview_title";
    static final String JOYPLE_WEBVIEW_APPLE_LOGIN = "joyple_webview_apple_login";

    /**
     * The holder class is loaded on the first getInstance call, so the instance is created lazily
     * and the JVM's class initialization creates it only once.
     */
    private static final class JoypleWebViewHolder {
        public static final JoypleWebViewManager INSTANCE = new JoypleWebViewManager();
    }

    public static JoypleWebViewManager getInstance() {
        return JoypleWebViewHolder.INSTANCE;
    }

    /**
     * Only this plain page path sets the title and loading-bar flag; the Apple path sets neither.
     */
    public void showWebView(final Activity activity, boolean enableLoadingBar, String url, String title, final JoypleResultCallback<JoypleWebViewInfo> callback)
    {
        final Bundle bundle = new Bundle();
        bundle.putBoolean(JOYPLE_WEBVIEW_ENABLE_LOADING_BAR_PARAM_KEY, enableLoadingBar);
        bundle.putString(JOYPLE_WEBVIEW_URL_PARAM_KEY, url);
        bundle.putString(JOYPLE_WEBVIEW_TITLE_PARAM_KEY, title);

        showWebViewWithBundle(activity, bundle, callback);
    }
    public void showWebViewByAppleLogin(final Activity activity, String url, final JoypleResultCallback<JoypleWebViewInfo> callback)
    {
        final Bundle bundle = new Bundle();
        bundle.putString(JOYPLE_WEBVIEW_URL_PARAM_KEY, url);
        // The Apple login flag marks this launch for the sign-in flow; the title and loading-bar
        // keys are left out of the bundle.
        bundle.putBoolean(JOYPLE_WEBVIEW_APPLE_LOGIN, true);

        showWebViewWithBundle(activity, bundle, callback);
    }
    private void showWebViewWithBundle(final Activity activity, final Bundle bundle, final JoypleResultCallback<JoypleWebViewInfo> callback) {
        try {
            // The activity is loaded by name at runtime. If it cannot be found, the catch below
            // prints the trace and the callback gets a failure.
            Intent webViewIntent = new Intent(activity, Class.forName(JOYPLE_WEBVIEW_ACTIVITY));
            webViewIntent.putExtras(bundle);

            // 15013 is the request code handed to ActivityResultHelper; the listener receives the
            // result code and data of this launch.
            ActivityResultHelper.startActivityForResult(activity, 15013, webViewIntent, new ActivityResultHelper.ActivityResultListener() {
                @Override
                public void onActivityResult(int resultCode, Intent data) {
                    JoypleWebViewInfo webViewInfo = new JoypleWebViewInfo();
                    // A result code equal to the Apple login type means the activity returned a
                    // sign-in token. Every other code, a cancel included, is reported as the view
                    // being closed with null data.
                    if(resultCode == AuthType.APPLE.getLoginType()){
                        webViewInfo.event = JoypleWebViewInfo.eWebViewEvent.APPLE_LOGIN;
                        String appleToken = data.getStringExtra(JoypleWebViewActivity.APPLE_LOGIN_TOKEN_EXTRA);
                        // A missing token becomes an empty string, so an APPLE_LOGIN event always
                        // carries non-null data.
                        if(appleToken != null){
                            webViewInfo.data = appleToken;
                        } else {
                            webViewInfo.data = "";
                        }
                    } else {
                        webViewInfo.event = JoypleWebViewInfo.eWebViewEvent.CLOSE_VIEW;
                        webViewInfo.data = null;
                    }

                    if(callback != null) {
                        // Both events are delivered as success results; a failure result comes
                        // only from the class lookup below.
                        callback.onResult(JoypleResult.<JoypleWebViewInfo>getSuccessResult(webViewInfo));
                    }
                }
            });
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            if(callback != null) {
                callback.onResult(JoypleResult.<JoypleWebViewInfo>getFailResult(-500, "ClassNotFoundException error"));
            }
        }
    }
}
