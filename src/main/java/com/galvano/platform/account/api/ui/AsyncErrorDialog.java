/*
 * Shows one account error in a JoypleDialog from any thread. A message given to the constructor
 * wins; otherwise show(int) maps the error code to a localized text key, with
 * "ui_main_default_error" for unlisted codes. showDialog posts the build to the activity's UI
 * thread and skips it if the activity is finishing.
 */
package com.galvano.platform.account.api.ui;

import android.app.Activity;
import android.text.TextUtils;

import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.internal.JoypleDialog;

/**
 * Error dialog with a single confirm button, built on JoypleDialog. Callers create it from network
 * callbacks on any thread, so it shows itself on the activity's UI thread.
 */
public class AsyncErrorDialog {

    private final Activity mActivity;
    private final String mMessage;

    /**
     * The message comes from the error code given to show(int).
     */
    public AsyncErrorDialog(Activity activity) {
        this(activity, null);
    }

    public AsyncErrorDialog(Activity activity, String message) {
        mActivity = activity;
        mMessage = message;
    }

    /**
     * Shows the message given to the constructor.
     */
    public void show() {
        // No code line is shown, so the sub content is null.
        showDialog(mMessage, null);
    }

    /**
     * Shows the message given to the constructor, or else the text for the error code, with the
     * code beneath it.
     */
    public void show(int errorCode) {
        // An empty or null message falls back to the code's text; e.g. show(-115) with no message
        // shows the invalid email text with "(-115)" beneath it.
        String message = TextUtils.isEmpty(mMessage) ? getErrorMessage(errorCode) : mMessage;
        showDialog(message, "(" + errorCode + ")");
    }

    /**
     * The texts that the login and find password flows show for these codes; any other code gets
     * the default error text.
     */
    private static String getErrorMessage(int errorCode) {
        String key;
        switch (errorCode) {
            case -100: // no account for the email
                key = "errorui_findpw_notexist_label_title";
                break;
            case -115: // invalid email
                key = "errorui_common_invalidemail_label_title";
                break;
            case -127: // withdrawn account
                key = "errorui_findpw_withdraw_label_title";
                break;
            case -141: // dormant account not agreed
                key = "errorui_findpw_notcert_label_title";
                break;
            // -121 and -122 share one text.
            case -121:
            case -122: // already connected to another account
                key = "errorui_account_connected_label_title";
                break;
            default:
                key = "ui_main_default_error";
                break;
        }
        // The key is resolved at show time, so the text follows the currently loaded language
        // data.
        return LanguageDataAdapter.getInstance().getLocalizeString(key);
    }

    private void showDialog(final CharSequence mainContent, final CharSequence subContent) {
        // Posting keeps dialog creation on the UI thread whatever thread the network callback
        // used; on the UI thread it runs at once.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A screen that closed while the request ran gets no dialog.
                if (mActivity.isFinishing()) {
                    return;
                }
                new JoypleDialog.Builder(mActivity)
                        .setMainContent(mainContent)
                        .setSubContent(subContent)
                        .create()
                        .show();
            }
        });
    }
}
