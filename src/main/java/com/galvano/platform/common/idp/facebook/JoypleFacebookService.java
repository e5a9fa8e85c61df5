/*
 * Wraps an optional Facebook implementation that is loaded by reflection from a fixed class name,
 * so the SDK still runs when that class is absent. init() loads the helper once and keeps it in
 * _facebookHelper; login and autoLogin go through init first. Every other method forwards only
 * when the helper exists, and otherwise does nothing or returns an empty string, so calls made
 * before a successful init are dropped. A failed init clears the helper, so a later init tries the
 * load again.
 */
package com.galvano.platform.common.idp.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.Currency;

public class JoypleFacebookService {
	private final static String TAG = JoypleUtil.GetClassTagName(JoypleFacebookService.class);

	/**
	 * The class named here must have a public no-argument constructor and implement
	 * IFacebookHelper.
	 */
	private static final String FACEBOOK_HELPER_PATH = "com.galvano.platform.idp.facebook.FacebookImpl";

	/**
	 * Non-null means the helper has been loaded; it is set before the helper's own init reports
	 * back.
	 */
	private IFacebookHelper _facebookHelper;

	private JoypleFacebookService() {
	}

	public static JoypleFacebookService getInstance() {
		return JoypleFacebookHolder.instance;
	}

	private static final class JoypleFacebookHolder {
		public static final JoypleFacebookService instance = new JoypleFacebookService();
	}

	private boolean checkFacebookInit() {
		if (_facebookHelper != null) {
			return true;
		}

		return false;
	}

	/**
	 * Throws when the class is absent or has no public no-argument constructor; a class that does
	 * not implement IFacebookHelper fails the cast instead.
	 */
	private IFacebookHelper getFacebookHelper() throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
		Class<?> helperInProject = Class.forName(FACEBOOK_HELPER_PATH);
		Constructor<?> cons = helperInProject.getConstructor();
		return (IFacebookHelper) cons.newInstance();
	}

	/**
	 * Every public logEventWithType overload ends here; a null valueToSum or parameters means none
	 * was given.
	 */
	private void logEventWithType(Activity activity, String eventType, Double valueToSum, Bundle parameters) {
		if (checkFacebookInit()) {
			_facebookHelper.logEventWithType(activity, eventType, valueToSum, parameters);
		}
	}

	public void activateApp(Activity activity, String appID) {
		if (checkFacebookInit()) {
			_facebookHelper.activateApp(activity, appID);
		}
	}

	public void autoLogin(final Activity activity, final JoypleResultCallback<Void> callback) {
		init(activity, new JoypleResultCallback<Void>() {
			@Override
			public void onResult(JoypleResult<Void> joypleResult) {
				if (!joypleResult.isSuccess()) {
					callback.onResult(joypleResult);
				} else {
					_facebookHelper.autoLogin(activity, callback);
				}
			}
		});
	}

	public void expires() {
		if (checkFacebookInit()) {
			_facebookHelper.expires();
		}
	}

	public String getFacebookAccessToken() {
		if (checkFacebookInit()) {
			return _facebookHelper.getFacebookAccessToken();
		}

		return "";
	}

	public String getFacebookEmail() {
		if (checkFacebookInit()) {
			return _facebookHelper.getFacebookEmail();
		}

		return "";
	}

	public String getfacebookUserID() {
		if (checkFacebookInit()) {
			return _facebookHelper.getfacebookUserID();
		}

		return "";
	}

	public void init(final Activity activity, final JoypleResultCallback<Void> callback) {
		if (checkFacebookInit()) {
			// Already loaded, so the helper's init is not run again and success is reported at
			// once.
			callback.onResult(JoypleResult.getSuccessResult());
		} else {
			try {
				// Assigned before the helper's init finishes, so forwarding methods called in the
				// meantime already reach the helper.
				_facebookHelper = getFacebookHelper();

				_facebookHelper.init(activity, new JoypleResultCallback<Void>() {
					@Override
					public void onResult(JoypleResult<Void> joypleResult) {
						if (!joypleResult.isSuccess()) {
							// Cleared so that the next init loads and initializes the helper
							// afresh.
							_facebookHelper = null;
							callback.onResult(joypleResult);
						} else {
							// The helper's own result is replaced with a fresh success result.
							callback.onResult(JoypleResult.getSuccessResult());
						}
					}
				});
			} catch (Exception e) {
				// Reached when reflection fails or the helper's init throws synchronously; either
				// way the caller gets code -515.
				_facebookHelper = null;

				JoypleLogger.d(TAG + "Not Found JoypleFacebook.jar!");
				callback.onResult(JoypleResult.getFailResult(-515, "Not Found JoypleFacebook.jar!"));
			}
		}
	}

	public void logEventWithType(Activity activity, String eventType) {
		logEventWithType(activity, eventType, null, null);
	}

	public void logEventWithType(Activity activity, String eventType, double valueToSum) {
		logEventWithType(activity, eventType, Double.valueOf(valueToSum), null);
	}

	public void logEventWithType(Activity activity, String eventType, double valueToSum, Bundle parameters) {
		// Boxing selects the private Double overload; passing the primitive double would resolve
		// back to this public method and recurse.
		logEventWithType(activity, eventType, Double.valueOf(valueToSum), parameters);
	}

	public void logEventWithType(Activity activity, String eventType, Bundle parameters) {
		logEventWithType(activity, eventType, null, parameters);
	}

	public void logPurchaseWithType(Activity activity, BigDecimal amount, Currency currency) {
		// Forwarded with null parameters, meaning only the amount and currency are logged.
		logPurchaseWithType(activity, amount, currency, null);
	}

	public void logPurchaseWithType(Activity activity, BigDecimal amount, Currency currency, Bundle parameters) {
		if (checkFacebookInit()) {
			_facebookHelper.logPurchaseWithType(activity, amount, currency, parameters);
		}
	}

	public void login(final Activity activity, final JoypleResultCallback<Void> callback) {
		init(activity, new JoypleResultCallback<Void>() {
			@Override
			public void onResult(JoypleResult<Void> joypleResult) {
				if (!joypleResult.isSuccess()) {
					callback.onResult(joypleResult);
				} else {
					_facebookHelper.login(activity, callback);
				}
			}
		});
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// Activity results are dropped until the helper is loaded.
		if (checkFacebookInit()) {
			_facebookHelper.onActivityResult(activity, requestCode, resultCode, data);
		}
	}

	public void setIsDebugEnabled(boolean enabled) {
		if (checkFacebookInit()) {
			_facebookHelper.setIsDebugEnabled(enabled);
		}
	}
}
