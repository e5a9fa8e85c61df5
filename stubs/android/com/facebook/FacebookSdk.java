/*
 * Stand-in for the Facebook SDK's com.facebook.FacebookSdk: the app id, initialization (which
 * loads the cached access token) and the debug / logging switches.
 */
package com.facebook;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public final class FacebookSdk {

	public interface InitializeCallback {
		void onInitialized();
	}

	private static volatile String sApplicationId;
	private static volatile Context sApplicationContext;
	private static volatile boolean sInitialized;
	private static volatile boolean sDebugEnabled;
	private static final Set<LoggingBehavior> sLoggingBehaviors = new HashSet<>();

	private FacebookSdk() {
	}

	public static void setApplicationId(String applicationId) {
		sApplicationId = applicationId;
	}

	public static String getApplicationId() {
		return sApplicationId;
	}

	public static Context getApplicationContext() {
		return sApplicationContext;
	}

	public static void sdkInitialize(Context context) {
		sdkInitialize(context, null);
	}

	/**
	 * Initializes once per process; the callback runs when the SDK is initialized (at once when
	 * it already was).
	 */
	public static void sdkInitialize(Context context, InitializeCallback callback) {
		// Unlike the SDK, this never reads the application id from the app's manifest metadata, so
		// getApplicationId stays null until setApplicationId is called, and the callback always
		// runs on the calling thread before this returns.
		synchronized (FacebookSdk.class) {
			if (!sInitialized) {
				sApplicationContext = context.getApplicationContext();
				AccessToken.loadCurrentAccessToken(sApplicationContext);
				sInitialized = true;
			}
		}
		if (callback != null) {
			callback.onInitialized();
		}
	}

	public static boolean isInitialized() {
		return sInitialized;
	}

	public static void setIsDebugEnabled(boolean enabled) {
		sDebugEnabled = enabled;
	}

	public static boolean isDebugEnabled() {
		return sDebugEnabled;
	}

	public static void addLoggingBehavior(LoggingBehavior behavior) {
		synchronized (sLoggingBehaviors) {
			sLoggingBehaviors.add(behavior);
		}
	}

	public static void removeLoggingBehavior(LoggingBehavior behavior) {
		synchronized (sLoggingBehaviors) {
			sLoggingBehaviors.remove(behavior);
		}
	}

	/**
	 * Debug logging of a kind happens only with debug enabled and that kind added.
	 */
	public static boolean isLoggingBehaviorEnabled(LoggingBehavior behavior) {
		synchronized (sLoggingBehaviors) {
			return sDebugEnabled && sLoggingBehaviors.contains(behavior);
		}
	}
}
