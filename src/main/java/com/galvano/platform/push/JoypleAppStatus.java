/*
 * Keeps the most recently resumed activity in a static weak reference. The resume and pause
 * callbacks replace that reference, and isForeground and getForegroundActivity read it, all under
 * the class lock. Because the reference is weak, this class never keeps a tracked activity in
 * memory on its own.
 */
package com.galvano.platform.push;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Activity lifecycle callbacks that follow whether the game is in the foreground: it is while one
 * of its activities is resumed. The resumed activity is kept (weakly) so a push can be shown on it
 * as a dialog. Registered once per process by JoyplePushService.initialize, so activities resumed
 * before that are seen from their next resume on.
 */
public class JoypleAppStatus implements Application.ActivityLifecycleCallbacks {

	/**
	 * Static, so every registered instance shares one value. It starts empty, which reads as
	 * background until the first resume is seen.
	 */
	private static WeakReference<Activity> sResumedActivity = new WeakReference<Activity>(null);

	public JoypleAppStatus() {
	}

	public boolean isForeground() {
		return getForegroundActivity() != null;
	}

	/**
	 * The resumed activity of the game, or null when the game is in the background.
	 */
	public static synchronized Activity getForegroundActivity() {
		return sResumedActivity.get();
	}

	@Override
	public void onActivityResumed(Activity activity) {
		synchronized (JoypleAppStatus.class) {
			sResumedActivity = new WeakReference<Activity>(activity);
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
		synchronized (JoypleAppStatus.class) {
			// Clears only when the pausing activity is the one being tracked. A pause that arrives
			// after another activity's resume therefore leaves the newer activity in place.
			if (sResumedActivity.get() == activity) {
				sResumedActivity = new WeakReference<Activity>(null);
			}
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
