/*
 * Stand-in for Firebase's com.google.firebase.FirebaseApp (firebase-common): the default app only.
 */
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {

	public static final String DEFAULT_APP_NAME = "[DEFAULT]";

	/**
	 * Only the default app exists here, unlike Firebase, which also keeps apps under other names.
	 */
	private static FirebaseApp sDefaultApp;

	private final Context mApplicationContext;
	private final FirebaseOptions mOptions;

	private FirebaseApp(Context applicationContext, FirebaseOptions options) {
		mApplicationContext = applicationContext;
		mOptions = options;
	}

	/**
	 * Makes the default app; throws IllegalStateException when it already exists.
	 */
	public static FirebaseApp initializeApp(Context context, FirebaseOptions options) {
		synchronized (FirebaseApp.class) {
			if (sDefaultApp != null) {
				throw new IllegalStateException("FirebaseApp name " + DEFAULT_APP_NAME + " already exists!");
			}
			sDefaultApp = new FirebaseApp(context.getApplicationContext(), options);
			return sDefaultApp;
		}
	}

	/**
	 * The default app; throws IllegalStateException before initializeApp.
	 */
	public static FirebaseApp getInstance() {
		synchronized (FirebaseApp.class) {
			if (sDefaultApp == null) {
				throw new IllegalStateException("Default FirebaseApp is not initialized in this process. Make sure to call FirebaseApp.initializeApp(Context) first.");
			}
			return sDefaultApp;
		}
	}

	public Context getApplicationContext() {
		return mApplicationContext;
	}

	public FirebaseOptions getOptions() {
		return mOptions;
	}
}
