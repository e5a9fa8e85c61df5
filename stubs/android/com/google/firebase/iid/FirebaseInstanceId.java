/*
 * Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId (firebase-iid). The instance
 * id and the token of each sender id are made once and kept in the stand-in's preferences, as
 * the library keeps them; a token made anew is also handed to the app's messaging service
 * (action com.google.firebase.messaging.NEW_TOKEN), as FCM does.
 */
package com.google.firebase.iid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.security.SecureRandom;
import java.util.List;

public class FirebaseInstanceId {

	private static final String PREFS = "com.google.android.gms.appid";
	private static final String KEY_ID = "|S|id";
	private static final String KEY_TOKEN_PREFIX = "|T|";

	private static FirebaseInstanceId sInstance;

	private final FirebaseApp mApp;
	private final SharedPreferences mPrefs;

	private FirebaseInstanceId(FirebaseApp app) {
		mApp = app;
		mPrefs = app.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * For the default app, which must be initialized.
	 */
	public static FirebaseInstanceId getInstance() {
		FirebaseApp app = FirebaseApp.getInstance();
		synchronized (FirebaseInstanceId.class) {
			if (sInstance == null || sInstance.mApp != app) {
				sInstance = new FirebaseInstanceId(app);
			}
			return sInstance;
		}
	}

	/**
	 * The instance id and the FCM token for the app's sender id. Fails when the app has no sender
	 * id.
	 */
	public Task<InstanceIdResult> getInstanceId() {
		TaskCompletionSource<InstanceIdResult> source = new TaskCompletionSource<>();
		String senderId = mApp.getOptions().getGcmSenderId();
		if (senderId == null || senderId.isEmpty()) {
			source.setException(new IllegalArgumentException("Sender id is empty"));
			return source.getTask();
		}

		String id;
		String token;
		boolean newToken = false;
		synchronized (this) {
			id = mPrefs.getString(KEY_ID, null);
			if (id == null) {
				id = randomString(8);
				mPrefs.edit().putString(KEY_ID, id).commit();
			}
			token = mPrefs.getString(KEY_TOKEN_PREFIX + senderId, null);
			if (token == null) {
				// Unlike the library, which gets the token from FCM's servers, the stub makes it
				// on the device from random bytes, and the task is already complete when it is
				// returned.
				token = id + ":APA91b" + randomString(102);
				mPrefs.edit().putString(KEY_TOKEN_PREFIX + senderId, token).commit();
				newToken = true;
			}
		}

		if (newToken) {
			sendNewToken(token);
		}
		source.setResult(new InstanceIdResult(id, token));
		return source.getTask();
	}

	private void sendNewToken(String token) {
		Context context = mApp.getApplicationContext();
		Intent query = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(context.getPackageName());
		List<ResolveInfo> services = context.getPackageManager().queryIntentServices(query, 0);
		if (services == null || services.isEmpty()) {
			return;
		}
		Intent intent = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN);
		intent.setComponent(new ComponentName(context.getPackageName(), services.get(0).serviceInfo.name));
		intent.putExtra(FirebaseMessagingService.EXTRA_TOKEN, token);
		try {
			context.startService(intent);
		} catch (IllegalStateException e) {
			// background start not allowed; the token is still returned by getInstanceId
		}
	}

	private static String randomString(int bytes) {
		byte[] b = new byte[bytes];
		new SecureRandom().nextBytes(b);
		return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
	}
}
