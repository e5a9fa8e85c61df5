/*
 * Stand-in for the Facebook SDK's com.facebook.appevents.AppEventsLogger. The SDK sends app
 * events to Facebook; the stand-in writes each event to the log (tag "AppEvents").
 */
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookSdk;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {

	private static final String TAG = "AppEvents";

	private final String mApplicationId;

	private AppEventsLogger(String applicationId) {
		mApplicationId = applicationId;
	}

	public static void activateApp(Application application) {
		new AppEventsLogger(FacebookSdk.getApplicationId()).log("fb_mobile_activate_app", null, null);
	}

	public static AppEventsLogger newLogger(Context context) {
		return new AppEventsLogger(FacebookSdk.getApplicationId());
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
		Log.i(TAG, "app " + mApplicationId + " event " + eventName + " valueToSum " + valueToSum + " parameters " + parameters);
	}
}
