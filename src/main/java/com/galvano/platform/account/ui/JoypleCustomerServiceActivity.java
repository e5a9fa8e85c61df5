/*
 * Shows the customer-service web page in a WebView, loading it with a POST whose form parameters
 * come from the launching Intent's extras. A JoypleWebClient listener shows the loading dialog
 * when a page starts and hides it when the page finishes or fails. It also clears history on
 * finish, so back never navigates inside the page and instead closes the activity. File requests
 * from the page open the system picker through ActivityResultHelper with request code 15003. The
 * pick comes back through onActivityResult and the helper's listener into startFileUpload, which
 * hands the chosen image to the WebView callback. onDestroy tears down the WebView and any dialog
 * that is still showing.
 */
package com.galvano.platform.account.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.platform.account.JoypleAccountAPI;
import com.galvano.platform.account.net.JoypleApp;
import com.galvano.platform.common.ActivityResultHelper;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JR;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.internal.JoypleLoadingManager;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.CodecUtils;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.utils.MessageUtils;
import com.galvano.platform.common.webview.JoypleWebClient;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class JoypleCustomerServiceActivity extends FragmentActivity {
	private static String TAG = JoypleUtil.GetClassTagName(JoypleCustomerServiceActivity.class);

	private View mDecorView;
	private int mUiOption;

	private RelativeLayout mBtnClose;

	private WebView mHelpDeskWebView;
	private JoypleLoadingManager.JoypleLoadingDialog mJoypleLoadingDialog;

	/**
	 * Called from onCreate only after mBtnClose and mHelpDeskWebView have been bound.
	 */
	private void init() {

		// Loading is stopped before finishing so the WebView does no further work while the
		// activity closes.
		mBtnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mHelpDeskWebView != null) {
					mHelpDeskWebView.stopLoading();
				}
				finish();
			}
		});

		// Each expected extra falls back to an empty string when absent. When the Intent has no
		// extras at all, the map stays empty.
		Map<String, Object> map = new HashMap<String, Object>();

		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {
			map.put("client_secret", bundle.getString("client_secret", ""));
			map.put("uid", bundle.getString("uid", ""));
			map.put("lan", bundle.getString("lan", ""));
			map.put("mcc", bundle.getString("mcc", ""));
			map.put("nickname", bundle.getString("nickname", ""));
			map.put("server", bundle.getString("server", ""));
			map.put("user_fields", bundle.getString("user_fields", ""));
		}

		// postParams starts as "" so that, if encoding throws, the page is still posted with an
		// empty body instead of failing.
		String postParams = "";
		try {
			postParams = CodecUtils.encodeURLParameters(map);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		JoypleLogger.d(TAG + "url : %s", JoypleApp.getUrl(JoypleAccountAPI.JOYPLE_CUSTOMER_WEB_URL));

		mHelpDeskWebView.postUrl(JoypleApp.getUrl(JoypleAccountAPI.JOYPLE_CUSTOMER_WEB_URL), postParams.getBytes());
		mHelpDeskWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// Only ACTION_DOWN of the back key is acted on, so one press finishes the activity once.
		// Returning true consumes the key so the WebView does not also handle it.
		mHelpDeskWebView.setOnKeyListener(new View.OnKeyListener() {

			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
					if (mHelpDeskWebView != null) {
						mHelpDeskWebView.stopLoading();
					}
					finish();
					return true;
				}
				return false;
			}
		});

		WebSettings settings = mHelpDeskWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(false);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(true);
		// Caching is disabled, so each open of this screen fetches the page anew instead of
		// reusing stored content.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setAppCacheEnabled(false);

		mHelpDeskWebView.setWebViewClient(new JoypleWebClient(this, new JoypleWebClient.WebEventListener() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				showProgress();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// History is cleared after every load, which keeps the WebView with nothing to go
				// back to.
				hideProgress();
				JoypleLogger.w(TAG + "clearHistory");
				view.clearHistory();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Both onReceivedError signatures are overridden because WebView reports errors
				// through the older one on older platform versions and the request-based one on
				// newer versions. Each hides the dialog so it cannot stay up after a failed load.
				hideProgress();
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				hideProgress();
			}

			@Override
			public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
				hideProgress();
			}

		}));

		mHelpDeskWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

				// The picker is limited to openable content of any image type and is wrapped in a
				// chooser titled "Galvano".
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("image/*");

				ActivityResultHelper.startActivityForResult(JoypleCustomerServiceActivity.this,
						15003,
						Intent.createChooser(intent, "Galvano"),
						new ActivityResultHelper.ActivityResultListener() {
							@Override
							public void onActivityResult(int resultCode, Intent intent) {
								startFileUpload(resultCode, intent, null, filePathCallback);
							}
						});

				// Returning true tells the WebView that the app will answer filePathCallback.
				// startFileUpload answers it on every result, including cancellation, so the page
				// is never left waiting.
				return true;
			}

			// File chooser entry points used by older WebView versions
			public void openFileChooser(final ValueCallback<Uri> uploadMsg) {

				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("image/*");

				ActivityResultHelper.startActivityForResult(JoypleCustomerServiceActivity.this,
						15003,
						Intent.createChooser(intent, "Galvano"),
						new ActivityResultHelper.ActivityResultListener() {
							@Override
							public void onActivityResult(int resultCode, Intent intent) {
								startFileUpload(resultCode, intent, uploadMsg, null);
							}
						});
			}

			// The accept type and capture hints are ignored, and every variant opens the same
			// image picker.
			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
				openFileChooser(uploadMsg);
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
				openFileChooser(uploadMsg);
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

				// Returning true tells the WebView that this dialog stands for the alert; the page
				// resumes when it closes.
				MessageUtils.alert(JoypleCustomerServiceActivity.this, message, new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						result.confirm();
					}
				});

				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
				// Confirm dialogs keep WebChromeClient's default handling, unlike alerts.
				return super.onJsConfirm(view, url, message, result);
			}

		});
	}

	/**
	 * A new dialog is created only when none is showing, so repeated onPageStarted calls, as with
	 * redirects, do not stack dialogs. None is created while the activity is finishing.
	 */
	private void showProgress() {
		if (mJoypleLoadingDialog == null || !mJoypleLoadingDialog.isShowing()) {
			if (!isFinishing()) {
				mJoypleLoadingDialog = JoypleLoadingManager.getInstance().createJoypleLoadingDialog(this, false);
				mJoypleLoadingDialog.show();
			}
		}
	}

	/**
	 * Any exception from dismiss is logged and swallowed, so a failed dismiss never breaks the
	 * WebView callbacks that call this method.
	 */
	private void hideProgress() {
		JoypleLogger.d(TAG + " hideProgress");
		if (mJoypleLoadingDialog != null) {
			try {
				if (mJoypleLoadingDialog.isShowing()) {
					mJoypleLoadingDialog.dismiss();
				}
			} catch (Exception e) {
				JoypleLogger.d(TAG + " dismiss error : " + e);
			}
		}
	}

	/**
	 * Exactly one of the two callbacks is non-null, depending on which chooser entry point started
	 * the pick. A cancelled pick or a missing Intent delivers null, which the WebView reads as no
	 * file chosen. A RESULT_OK Intent yields its data URI, wrapped in a one-element array for the
	 * newer callback.
	 */
	private void startFileUpload(int result, Intent intent, ValueCallback<Uri> uploadMsg, ValueCallback<Uri[]> filePathCallback) {
		Uri[] results = null;

		if (uploadMsg != null) {
			uploadMsg.onReceiveValue(intent == null || result != Activity.RESULT_OK ? null : intent.getData());
		} else if (filePathCallback != null) {
			if (intent != null && result == Activity.RESULT_OK) {
				results = new Uri[] { Uri.parse(intent.getDataString()) };
			}
			filePathCallback.onReceiveValue(results);
		}
	}

	/**
	 * Forwarding to ActivityResultHelper is what reaches the listener registered when the chooser
	 * started. Without it, the file callbacks would never be answered.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		ActivityResultHelper.handleOnActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (GameInfoManager.GetInstance().GetMainContext() == null) {

			Log.d(TAG, "Galvano.getStaticContext() is null");
			finish();

		} else {

			mDecorView = getWindow().getDecorView();
			mUiOption = getWindow().getDecorView().getSystemUiVisibility();
			JoypleUtil.hideSoftHomeKey(mDecorView, mUiOption);

			setContentView(JR.layout("joyple_customer_service"));

			// On API level 26 the orientation is forced to follow the sensor. On every other level
			// the orientation configured for the help-desk WebView is used.
			if (Build.VERSION.SDK_INT == 26) {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			} else {
				this.setRequestedOrientation(GameInfoManager.GetInstance().GetHelpdeskWebviewOrientation().getAndroidScreenValue());
			}


			TextView tv_title = (TextView) findViewById(JR.id("joyple_customer_service_top_title_tv"));
			tv_title.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_customer_title"));

			mBtnClose = (RelativeLayout) findViewById(JR.id("joyple_customer_service_close_btn"));

			mHelpDeskWebView = (WebView) findViewById(JR.id("joyple_customer_service_wv"));

			init();

		}

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			JoypleUtil.hideSoftHomeKey(mDecorView, mUiOption);
		}
	}

	/**
	 * The WebView is destroyed and its field set to null, so the null checks in the close and back
	 * listeners skip it afterwards. A dialog still showing is dismissed before super.onDestroy so
	 * its window is not leaked.
	 */
	@Override
	protected void onDestroy() {
		JoypleLogger.d(TAG + " destroyWebView");
		if ((mHelpDeskWebView != null)) {
			mHelpDeskWebView.removeAllViews();
			mHelpDeskWebView.clearHistory();
			mHelpDeskWebView.clearCache(true);
			mHelpDeskWebView.destroyDrawingCache();
			mHelpDeskWebView.destroy();
			mHelpDeskWebView = null;
		}

		if (mJoypleLoadingDialog != null && mJoypleLoadingDialog.isShowing()) {
			mJoypleLoadingDialog.dismiss();
			mJoypleLoadingDialog = null;
		}

		super.onDestroy();
	}

}
