/*
 * Stand-in for the Facebook SDK's com.facebook.appevents.AppEventsLogger. The SDK keeps app events
 * and sends them to Facebook; the stand-in keeps each event in this process (getLoggedEvents) and
 * writes it to the log (tag "AppEvents").
 */
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookSdk;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger {

	private static final String TAG = "AppEvents";

	private static final List<Bundle> sEvents = new ArrayList<>();

	private final String mApplicationId;

	private AppEventsLogger(String applicationId) {
		mApplicationId = applicationId;
	}

	/**
	 * Only logs fb_mobile_activate_app here and ignores application; the SDK's
	 * activateApp(Application) also starts tracking the app's activity lifecycle from it.
	 */
	public static void activateApp(Application application) {
		new AppEventsLogger(FacebookSdk.getApplicationId()).log("fb_mobile_activate_app", null, null);
	}

	/**
	 * context is ignored here and the id always comes from FacebookSdk; the SDK's logger also
	 * reads context, for example for the activity name.
	 */
	public static AppEventsLogger newLogger(Context context) {
		return new AppEventsLogger(FacebookSdk.getApplicationId());
	}

	/**
	 * The events kept so far, oldest first: each one's parameters with its name under
	 * "_eventName", its value (if any) under "_valueToSum" and its app id under "_appId".
	 */
	public static List<Bundle> getLoggedEvents() {
		synchronized (sEvents) {
			return new ArrayList<>(sEvents);
		}
	}

	public void logEvent(String eventName, Bundle parameters) {
		log(eventName, null, parameters);
	}

	public void logEvent(String eventName, double valueToSum, Bundle parameters) {
		log(eventName, valueToSum, parameters);
	}

	public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
		Bundle params = (parameters != null) ? new Bundle(parameters) : new Bundle();
		params.putString("fb_currency", currency.getCurrencyCode());
		log("fb_mobile_purchase", purchaseAmount.doubleValue(), params);
	}

	private void log(String eventName, Double valueToSum, Bundle parameters) {
		Bundle event = (parameters != null) ? new Bundle(parameters) : new Bundle();
		event.putString("_eventName", eventName);
		event.putString("_appId", mApplicationId);
		if (valueToSum != null) {
			event.putDouble("_valueToSum", valueToSum);
		}
		synchronized (sEvents) {
			sEvents.add(event);
		}
		Log.i(TAG, "app " + mApplicationId + " event " + eventName + " valueToSum " + valueToSum + " parameters " + parameters);
	}
}
