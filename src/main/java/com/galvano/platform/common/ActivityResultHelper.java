/*
 * Routes activity results back to per-request listeners kept in a static map shared by all
 * activities. startActivityForResult stores the listener before it starts the activity, so the
 * result cannot arrive first. handleOnActivityResult takes the listener out under the same lock
 * and calls it outside the lock.
 */
package com.galvano.platform.common;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;

/**
 * Starts an activity for a result and keeps its listener under the request code, until the
 * result that JoypleActivityHelper.onActivityResult hands on reaches it.
 */
public class ActivityResultHelper {

    public interface ActivityResultListener {
        void onActivityResult(int resultCode, Intent data);
    }

    private static final SparseArray<ActivityResultListener> sListeners = new SparseArray<>();

    public static void startActivityForResult(Activity activity, int requestCode, Intent intent, ActivityResultListener listener) {
        synchronized (sListeners) {
            // A second start with the same request code replaces the earlier listener, which will
            // then never be called.
            sListeners.put(requestCode, listener);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Returns true when a listener waited for this request code; the listener is dropped then.
     */
    public static boolean handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityResultListener listener;
        synchronized (sListeners) {
            int index = sListeners.indexOfKey(requestCode);
            if (index < 0) {
                return false;
            }
            listener = sListeners.valueAt(index);
            sListeners.removeAt(index);
        }
        // A stored null listener still counts as handled, so the result is consumed without any
        // callback.
        if (listener != null) {
            listener.onActivityResult(resultCode, data);
        }
        return true;
    }
}
