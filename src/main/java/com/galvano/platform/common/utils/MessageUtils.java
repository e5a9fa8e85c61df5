/*
 * Static helpers that show a toast or a one-button alert; each call builds its own view and keeps
 * nothing between calls.
 */
package com.galvano.platform.common.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.galvano.platform.common.JoypleThreadManager;

/**
 * Short messages to the user. Both may be called from any thread; the UI work is posted to the
 * main thread.
 */
public class MessageUtils {

    public static void toast(final Context context, final String message) {
        // Posting through the SDK's main-thread executor lets a worker thread call this, since
        // Toast needs a looper thread.
        JoypleThreadManager.getInstance().mainThread().execute(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * A dialog with the message and one OK button that closes it; onDismiss runs when it closes.
     */
    public static void alert(final Activity activity, final String message, final DialogInterface.OnDismissListener onDismiss) {
        // runOnUiThread runs the work at once when already on the UI thread and posts it
        // otherwise.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .setOnDismissListener(onDismiss)
                        .show();
            }
        });
    }
}
