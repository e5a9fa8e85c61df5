/*
 * Loads a Google helper class by name at run time and forwards sign-in, achievement, leaderboard
 * and recording calls to it through one shared instance. Each operation that takes a callback
 * first goes through init. init builds the helper on first use and keeps it only if the helper's
 * own init reports success. A failed attempt clears it, so the next call tries again. The getters
 * and the two callback-free methods never call init, so until some callback operation has set the
 * helper up they return empty or false, or do nothing.
 */
package com.galvano.platform.common.idp.google;

import android.app.Activity;

import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class JoypleGoogleService {
	/**
	 * Looked up with Class.forName and needs a public no-argument constructor; if the class cannot
	 * be loaded, init reports a failure result instead of throwing.
	 */
	private static final String GOOGLE_HELPER_PATH = "com.galvano.platform.idp.google.GoogleImpl";
	private static final String TAG = JoypleUtil.GetClassTagName(JoypleGoogleService.class);

	private IGoogleHelper mGoogleHelper;
	/**
	 * Passed to the helper only when init creates a new one, so it has to be set before the first
	 * successful init to take effect.
	 */
	private boolean mIgnoreGoogleUpdate = false;

	private JoypleGoogleService() {
	}

	/**
	 * A non-null helper is the only readiness test; the field is set before the helper's own init
	 * finishes and is reset to null on any failure.
	 */
	private boolean checkGoogleInit() {
		return mGoogleHelper != null;
	}

	private IGoogleHelper getGoogleHelper() throws ClassNotFoundException, IllegalAccessException,
			InstantiationException, NoSuchMethodException, InvocationTargetException {
		Class<?> helperClass = Class.forName(GOOGLE_HELPER_PATH);
		Constructor<?> helperConstructor = helperClass.getConstructor();
		return (IGoogleHelper) helperConstructor.newInstance();
	}

	public static JoypleGoogleService getInstance() {
		return JoypleGoogleHolder.instance;
	}

	public void expires() {
		if (checkGoogleInit()) {
			mGoogleHelper.expires();
		}
	}

	/**
	 * Returns "" rather than null when no helper exists; getUserId follows the same rule.
	 */
	public String getIdToken() {
		return checkGoogleInit() ? mGoogleHelper.getIdToken() : "";
	}

	public String getUserId() {
		return checkGoogleInit() ? mGoogleHelper.getUserId() : "";
	}

	/**
	 * Same shape as the other callback methods: a failed init result goes straight to the caller,
	 * and only on success is the helper called with the caller's own callback.
	 */
	public void googleAutoLogin(final Activity activity, final JoypleResultCallback<Void> callback) {
		init(activity, new JoypleResultCallback<Void>() {
			@Override
			public void onResult(JoypleResult<Void> result) {
				if (!result.isSuccess()) {
					callback.onResult(result);
					return;
				} else {
					mGoogleHelper.googleAutoLogin(activity, callback);
				}
			}
		});

	}

	public void goolgeLogin(final Activity activity, final JoypleResultCallback<Void> callback) {
		init(activity, new JoypleResultCallback<Void>() {
			@Override
			public void onResult(JoypleResult<Void> result) {
				if (!result.isSuccess()) {
					callback.onResult(result);
					return;
				} else {
					mGoogleHelper.goolgeLogIn(activity, callback);
				}
			}
		});
	}

	public void init(final Activity activity, final JoypleResultCallback<Void> callback) {
		// When a helper already exists, the callback runs synchronously, before init returns.
		if (checkGoogleInit()) {
			callback.onResult(JoypleResult.getSuccessResult());
		} else {
			try {
				// Assigned before the helper's init completes, so checkGoogleInit is already true
				// while that init is still pending.
				mGoogleHelper = getGoogleHelper();
				mGoogleHelper.init(activity, mIgnoreGoogleUpdate, new JoypleResultCallback<Void>() {
					@Override
					public void onResult(JoypleResult<Void> result) {
						if (!result.isSuccess()) {
							// Clearing the field lets a later call retry creation from scratch.
							mGoogleHelper = null;
							callback.onResult(result);
							return;
						} else {
							callback.onResult(JoypleResult.getSuccessResult());
						}
					}
				});
			} catch (Exception e) {
				// Also catches anything the helper's init throws synchronously; the caller gets
				// failure code -516 with the same message that is logged.
				mGoogleHelper = null;
				JoypleLogger.d(TAG + "Not Found JoypleGoogle.jar!");
				callback.onResult(JoypleResult.getFailResult(-516, "Not Found JoypleGoogle.jar!"));
			}
		}
	}

	public boolean isPlayGmaeLoginIn() {
		return checkGoogleInit() ? mGoogleHelper.isPlayGmaeLoginIn() : false;
	}

	public void playGameAutoLogin(final Activity activity, final JoypleResultCallback<Void> callback) {
		init(activity, new JoypleResultCallback<Void>() {
			@Override
			public void onResult(JoypleResult<Void> result) {
				// A null callback is accepted here: init still runs, but its result is dropped and
				// the helper is never called.
				if (callback != null) {
					if (!result.isSuccess()) {
						callback.onResult(result);
						return;
					} else {
						mGoogleHelper.playGameAutoLogin(activity, callback);
					}
				}
			}
		});
	}

	public void playGameLogIn(final Activity activity, final JoypleResultCallback<Void> callback) {
		init(activity, new JoypleResultCallback<Void>() {
			@Override
			public void onResult(JoypleResult<Void> result) {
				if (callback != null) {
					if (!result.isSuccess()) {
						callback.onResult(result);
						return;
					} else {
						mGoogleHelper.playGameLogIn(activity, callback);
					}
				}
			}
		});
	}

	public void playGameLogOut(final Activity activity, final JoypleResultCallback<Void> callback) {
		init(activity, new JoypleResultCallback<Void>() {
			@Override
			public void onResult(JoypleResult<Void> result) {
				if (!result.isSuccess()) {
					callback.onResult(result);
					return;
				} else {
					// The activity is used only to run init; the helper's log-out takes just the
					// callback.
					mGoogleHelper.playGameLogOut(callback);
				}
			}
		});
	}

	public void reportProgress(final Activity activity, final String achId, final double pValue,
			final JoypleResultCallback<Void> callback) {
		init(activity, new JoypleResultCallback<Void>() {
			@Override
			public void onResult(JoypleResult<Void> result) {
				if (!result.isSuccess()) {
					callback.onResult(result);
				} else {
					mGoogleHelper.reportProgress(activity, achId, pValue, callback);
				}
			}
		});
	}

	public void setIgnoreGoogleUpdate(boolean _ignoreGoogleUpdate) {
		mIgnoreGoogleUpdate = _ignoreGoogleUpdate;
	}

	public void showAchievements(final Activity activity, final JoypleResultCallback<Void> callback) {
		init(activity, new JoypleResultCallback<Void>() {
			@Override
			public void onResult(JoypleResult<Void> result) {
				if (!result.isSuccess()) {
					callback.onResult(result);
					return;
				} else {
					mGoogleHelper.showAchievements(activity, callback);
				}
			}
		});
	}

	public void showLeaderBoardById(final Activity activity, final String leaderBoardId, final JoypleResultCallback<Void> callback) {
		init(activity, new JoypleResultCallback<Void>() {
			@Override
			public void onResult(JoypleResult<Void> result) {
				if (!result.isSuccess()) {
					callback.onResult(result);
					return;
				} else {
					mGoogleHelper.showLeaderBoardById(activity, leaderBoardId, callback);
				}
			}
		});
	}

	/**
	 * Never calls init and has no callback, so the score is silently dropped if no helper has been
	 * created yet.
	 */
	public void submitScore(Activity activity, long score, String leaderBoardId) {
		if (checkGoogleInit()) {
			mGoogleHelper.submitScore(activity, score, leaderBoardId);
		}
	}

	public void videoRecording(final Activity activity, final JoypleResultCallback<Void> callback) {
		init(activity, new JoypleResultCallback<Void>() {
			@Override
			public void onResult(JoypleResult<Void> result) {
				if (!result.isSuccess()) {
					callback.onResult(result);
					return;
				} else {
					mGoogleHelper.videoRecording(activity, callback);
				}
			}
		});
	}

	/**
	 * getInstance first touching this class creates the instance, and JVM class initialisation
	 * makes that happen once.
	 */
	private static final class JoypleGoogleHolder {
		public static final JoypleGoogleService instance = new JoypleGoogleService();
	}
}
