/*
 * Stand-in for Amazon Device Messaging's com.amazon.device.messaging.ADM (the ADM client of Fire
 * devices). The stand-in plays the device's ADM service: startRegister makes a registration id
 * for the app once, keeps it in the stand-in's preferences, and broadcasts it to the app's ADM
 * receiver (action com.amazon.device.messaging.intent.REGISTRATION, category the package), as
 * the service does.
 */
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

public final class ADM {

	public static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
	public static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_ERROR = "error";
	/**
	 * Nothing in this stub sends this extra, because the stub has no startUnregister() as the real
	 * client does.
	 */
	public static final String EXTRA_UNREGISTERED = "unregistered";

	private static final String PREFS = "com.amazon.device.messaging.standin";
	private static final String KEY_REGISTRATION_ID = "registration_id";

	private final Context mContext;

	public ADM(Context context) {
		mContext = context.getApplicationContext();
	}

	/**
	 * The stand-in is the device's ADM service, so ADM is supported.
	 */
	public boolean isSupported() {
		// The real client returns false on devices without ADM; this stub always returns true.
		return true;
	}

	/**
	 * The app's registration id, or null before registration.
	 */
	public String getRegistrationId() {
		return prefs().getString(KEY_REGISTRATION_ID, null);
	}

	/**
	 * Registers the app; the id arrives at the app's ADM receiver.
	 */
	public void startRegister() {
		// Here registration never fails and always reuses the stored id; the real service may
		// instead answer with the error extra.
		String id;
		synchronized (ADM.class) {
			id = getRegistrationId();
			if (id == null) {
				byte[] b = new byte[96];
				new SecureRandom().nextBytes(b);
				id = "amzn1.adm-registration.v3." + Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
				prefs().edit().putString(KEY_REGISTRATION_ID, id).commit();
			}
		}

		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.addCategory(mContext.getPackageName());
		intent.setPackage(mContext.getPackageName());
		intent.putExtra(EXTRA_REGISTRATION_ID, id);
		mContext.sendBroadcast(intent);
	}

	private SharedPreferences prefs() {
		return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
