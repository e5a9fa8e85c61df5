/*
 * Stand-in for the Facebook SDK's com.facebook.appevents.internal.ActivityLifecycleTracker: follows
 * the app's current activity for the app-event session; the stand-in writes the session start to
 * the log (tag "AppEvents").
 */
package com.facebook.appevents.internal;

import android.app.Activity;
import android.util.Log;

import java.lang.ref.WeakReference;

public class ActivityLifecycleTracker {

	private static final String TAG = "AppEvents";

	private static WeakReference<Activity> sCurrentActivity = new WeakReference<Activity>(null);
	private static long sSessionStart;

	public static synchronized void onActivityCreated(Activity activity) {
		// A session starts only once per process here; the SDK starts a new one after the app has
		// been in the background for a while.
		if (sSessionStart == 0) {
			sSessionStart = System.currentTimeMillis();
			Log.i(TAG, "session start " + sSessionStart);
		}
	}

	public static synchronized void onActivityResumed(Activity activity) {
		sCurrentActivity = new WeakReference<Activity>(activity);
		Log.i(TAG, "activity resumed " + activity.getClass().getName());
	}

	public static synchronized Activity getCurrentActivity() {
		return sCurrentActivity.get();
	}
}
