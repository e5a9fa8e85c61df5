/*
 * Stand-in for Firebase's com.google.firebase.FirebaseApp (firebase-common), under the shrunk name
 * the code uses (com.google.firebase.b_2; renamed from the library's shrunk name
 * com.google.firebase.b, which clashes with the package com.google.firebase.b).
 * a(Context, c_2) is initializeApp(Context, FirebaseOptions) for the default app.
 */
package com.google.firebase;

import android.content.Context;

public final class b_2 {

	public static final String DEFAULT_APP_NAME = "[DEFAULT]";

	private static b_2 sDefaultApp;

	private final Context mApplicationContext;
	private final c_2 mOptions;

	private b_2(Context applicationContext, c_2 options) {
		mApplicationContext = applicationContext;
		mOptions = options;
	}

	/**
	 * FirebaseApp.initializeApp(Context, FirebaseOptions): makes the default app; throws
	 * IllegalStateException when it already exists.
	 */
	public static b_2 a(Context context, c_2 options) {
		synchronized (b_2.class) {
			if (sDefaultApp != null) {
				throw new IllegalStateException("FirebaseApp name " + DEFAULT_APP_NAME + " already exists!");
			}
			sDefaultApp = new b_2(context.getApplicationContext(), options);
			return sDefaultApp;
		}
	}

	/**
	 * FirebaseApp.getInstance(): the default app; throws IllegalStateException before
	 * initializeApp.
	 */
	public static b_2 getInstance() {
		synchronized (b_2.class) {
			if (sDefaultApp == null) {
				throw new IllegalStateException("Default FirebaseApp is not initialized in this process. Make sure to call FirebaseApp.initializeApp(Context) first.");
			}
			return sDefaultApp;
		}
	}

	public Context getApplicationContext() {
		return mApplicationContext;
	}

	public c_2 getOptions() {
		return mOptions;
	}
}
